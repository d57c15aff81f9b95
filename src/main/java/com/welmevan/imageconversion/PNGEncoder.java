/*
 * Saves a java.awt.Image as a PNG file through PNGSupport, as a FunctionBean whose computeFunction
 * does the write. The image and the file name are bean properties set by setImage and setFilename.
 * Each setter fires a property change, but only setFilename can start the action itself, and only
 * when getAutoAction is true. preCondition reports a null file name as an error. Encoding
 * listeners hear encodingStarted before the write and encodingOver after a successful one, while a
 * failure goes back to the caller as an EncodingErrorEvent value.
 */
package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.EncodingErrorEvent;
import com.welmevan.imageconversion.event.EncodingErrorListener;
import com.welmevan.imageconversion.event.EncodingEvent;
import com.welmevan.imageconversion.event.EncodingListener;
import com.welmevan.imageconversion.event.FetchArgumentsEvent;
import com.welmevan.imageconversion.event.FetchArgumentsListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.AWTEventMulticaster;
import java.awt.Image;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class PNGEncoder extends FunctionBean {
	/**
	 * Starts as an empty string rather than null, so preCondition passes until setFilename stores
	 * null.
	 */
	private String fieldFilename = new String();
	private transient FileInputStream fis;
	private int width;
	private int height;
	private transient Image oldResult;
	private static final boolean DEBUG = false;
	private int totalFileLength;
	private int totalDataBytes;
	private Image fieldInputImage;
	private transient FileOutputStream fos;
	/**
	 * Created on the first add, so null means no listener was ever added, and each fire method
	 * then returns at once.
	 */
	protected transient Vector aEncodingListener;
	protected transient Vector aEncodingErrorListener;
	boolean NOTIFY_USER = true;
	private EncodingErrorSupport pes;
	private boolean loadImage = false;
	protected transient FocusListener aFocusListener;

	public PNGEncoder() {
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice per event.
	 * Vector.removeElement in removeEncodingErrorListener drops only the first copy.
	 */
	public void addEncodingErrorListener(EncodingErrorListener l) {
		if (aEncodingErrorListener == null) {
			aEncodingErrorListener = new Vector();
		}
		aEncodingErrorListener.addElement(l);
	}

	public void addEncodingListener(EncodingListener l) {
		if (aEncodingListener == null) {
			aEncodingListener = new Vector();
		}
		aEncodingListener.addElement(l);
	}

	/**
	 * AWTEventMulticaster chains any number of focus listeners in one field, and adding null
	 * leaves the chain unchanged.
	 */
	public void addFocusListener(FocusListener newListener) {
		aFocusListener = AWTEventMulticaster.add(aFocusListener, newListener);
	}

	/**
	 * Runs one write of the image and file name held at call time. The caller gets the exception
	 * wrapped in an EncodingErrorEvent, and nothing is fired to the error listeners here.
	 */
	protected ActionErrorEvent computeFunction() {
		fireEncodingStarted(new EncodingEvent(this));
		// Encodes whatever image and filename are set at call time. If writePNG fails, its error
		// is returned and encodingOver is never fired, so listeners see a start without an end.
		try {
			new PNGSupport().writePNG(fieldInputImage, fieldFilename);
		} catch (java.io.FileNotFoundException e) {
			return new EncodingErrorEvent(this, 4, e);
		} catch (java.io.IOException e) {
			return new EncodingErrorEvent(this, 2, e);
		}
		fireEncodingOver(new EncodingEvent(this));
		// Null means success.
		return null;
	}

	protected void fireActionErrorCalled(ActionErrorEvent e) {
		if (aActionErrorListener == null)
			return;
		// A copy, so that a listener can remove itself while it is called
		Vector listeners = (Vector) aActionErrorListener.clone();
		int count = listeners.size();
		for (int i = 0; i < count; ++i) {
			ActionErrorListener l = (ActionErrorListener) listeners
					.elementAt(i);
			if (l != null) {
				l.actionErrorCalled(e);
			}
		}
	}

	protected void fireEncodingErrorCalled(EncodingErrorEvent e) {
		if (aEncodingErrorListener == null)
			return;
		int count = aEncodingErrorListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingErrorListener l = (EncodingErrorListener) aEncodingErrorListener
					.elementAt(i);
			if (l != null) {
				l.encodingErrorCalled(e);
			}
		}
	}

	/**
	 * The fire methods share one loop: return when no vector exists, then call each non-null
	 * listener in the order it was added, with the count read once before the loop.
	 */
	protected void fireEncodingOver(EncodingEvent e) {
		if (aEncodingListener == null)
			return;
		int count = aEncodingListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingListener l = (EncodingListener) aEncodingListener
					.elementAt(i);
			if (l != null) {
				l.encodingOver(e);
			}
		}
	}

	protected void fireEncodingStarted(EncodingEvent e) {
		if (aEncodingListener == null)
			return;
		int count = aEncodingListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingListener l = (EncodingListener) aEncodingListener
					.elementAt(i);
			if (l != null) {
				l.encodingStarted(e);
			}
		}
	}

	protected void fireFetchArgumentscalled(FetchArgumentsEvent e) {
		if (aFetchArgumentsListener == null)
			return;
		int count = aFetchArgumentsListener.size();
		for (int i = 0; i < count; ++i) {
			FetchArgumentsListener l = (FetchArgumentsListener) aFetchArgumentsListener
					.elementAt(i);
			if (l != null) {
				l.fetchArgumentscalled(e);
			}
		}
	}

	/**
	 * The multicaster forwards to every chained listener, so this one call reaches them all.
	 */
	protected void fireFocusGained(FocusEvent e) {
		if (aFocusListener == null)
			return;
		aFocusListener.focusGained(e);
	}

	protected void fireFocusLost(FocusEvent e) {
		if (aFocusListener == null)
			return;
		aFocusListener.focusLost(e);
	}

	/**
	 * Routes to imageLoadError. fireInvalidFilename and fireOutputFileError below use the same
	 * loop for their own callbacks.
	 */
	protected void fireImageLoadError(EncodingErrorEvent e) {
		if (aEncodingErrorListener == null)
			return;
		int count = aEncodingErrorListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingErrorListener l = (EncodingErrorListener) aEncodingErrorListener
					.elementAt(i);
			if (l != null) {
				l.imageLoadError(e);
			}
		}
	}

	protected void fireInvalidFilename(EncodingErrorEvent e) {
		if (aEncodingErrorListener == null)
			return;
		int count = aEncodingErrorListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingErrorListener l = (EncodingErrorListener) aEncodingErrorListener
					.elementAt(i);
			if (l != null) {
				l.invalidFilename(e);
			}
		}
	}

	protected void fireOutputFileError(EncodingErrorEvent e) {
		if (aEncodingErrorListener == null)
			return;
		int count = aEncodingErrorListener.size();
		for (int i = 0; i < count; ++i) {
			EncodingErrorListener l = (EncodingErrorListener) aEncodingErrorListener
					.elementAt(i);
			if (l != null) {
				l.outputFileError(e);
			}
		}
	}

	protected void fireTriggerNextActioncalled(TriggerNextActionEvent e) {
		if (aTriggerNextActionListener == null)
			return;
		int count = aTriggerNextActionListener.size();
		for (int i = 0; i < count; ++i) {
			TriggerNextActionListener l = (TriggerNextActionListener) aTriggerNextActionListener
					.elementAt(i);
			if (l != null) {
				l.triggerNextActioncalled(e);
			}
		}
	}

	protected void postCondition() {
	}

	protected ActionErrorEvent preCondition() {
		// A null filename, which setFilename lets through, names no file to write.
		if (fieldFilename == null)
			return new EncodingErrorEvent(this, 4,
				new java.io.FileNotFoundException("No file name is set"));
		return null;
	}

	public void removeEncodingErrorListener(EncodingErrorListener l) {
		if (aEncodingErrorListener != null) {
			aEncodingErrorListener.removeElement(l);
		}
	}

	public void removeEncodingListener(EncodingListener l) {
		if (aEncodingListener != null) {
			aEncodingListener.removeElement(l);
		}
	}

	public void removeFocusListener(FocusListener removeListener) {
		aFocusListener = AWTEventMulticaster.remove(aFocusListener,
				removeListener);
	}

	public void setFilename(String filename) {
		String oldValue = fieldFilename;
		// The check trims and lowercases, but the untrimmed string is stored. For example, "
		// Out.PNG " passes and is stored with its spaces, while "out.jpg" returns here with no
		// property change and no action. Null passes this check and is then caught by
		// preCondition.
		if (filename != null && 
				!filename.trim().toLowerCase().endsWith(".png"))
			return;
		fieldFilename = filename;
		firePropertyChange("filename", oldValue, filename);
		// Storing the file name is what starts auto encoding, so the image must be set before the
		// file name for that run to use it.
		if (getAutoAction()) {
			triggerAction();
		}

	}

	/**
	 * Accepts any image, null included, with no check and no action. The stored value goes
	 * unchanged to writePNG on the next run.
	 */
	public void setImage(Image inputImage) {
		Image oldValue = fieldInputImage;
		fieldInputImage = inputImage;
		firePropertyChange("image", oldValue, inputImage);
	}

}
