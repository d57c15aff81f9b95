/*
 * Writes the image given to setImage as a JPEG file. computeFunction opens a FileOutputStream on
 * the stored name, hands the image, quality and stream to JpegSupport, runs Compress, then closes
 * the stream. Failures are returned as an EncodingErrorEvent rather than thrown: code 4 when the
 * file cannot be opened and code 2 for other I/O errors. Each setter fires a property change, but
 * only setQuality calls triggerAction when auto action is on, so a new file name or image alone
 * starts no encode. Encoding listeners live in Vectors created on first use.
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

import java.awt.Image;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/** Encodes JPG files
 *
*/
public class JPGEncoder extends FunctionBean {
	/**
	 * Starts non-null, so preCondition, which rejects only null, passes until setFilename(null) is
	 * called.
	 */
	private String fieldFilename = new String();

  boolean NOTIFY_USER = true;
	/** Holds value of property fis. */
	private transient FileInputStream fis;
		/** Holds value of property width. */
	private int width;

	/** Holds value of property height. */
	private int height;

	/** Holds value of property oldResult. */
	private transient Image oldResult;

  /** The flag of verbose output information */
  private static final boolean DEBUG = false;



	/** Holds value of property fos. */
	private transient FileOutputStream fos;

	/** Holds value of property pes. */
	private EncodingErrorSupport pes;

  private boolean loadImage = false;

  /** for the JPEG compression */
  JpegSupport jpg;

  int i;
	/** Holds value of property quality. */
	private int fieldQuality ;

	/** Holds value of property EncodingListener. */
	protected transient Vector aEncodingListener;

	/** Holds value of property EncodingErrorListener. */
	protected transient Vector aEncodingErrorListener;

	/* Adds a Encoding Error event listener */
	public void addEncodingErrorListener(EncodingErrorListener listener) {
		if (aEncodingErrorListener == null) { 
			aEncodingErrorListener = new Vector();
		}
		aEncodingErrorListener.addElement(listener);
	}

	/* Adds a Encoding event listener */
	public void addEncodingListener(EncodingListener listener) {
		if (aEncodingListener == null) { 
			aEncodingListener = new Vector();
		}
		aEncodingListener.addElement(listener);
	}

  	protected ActionErrorEvent computeFunction(){
    // encodingStarted fires before the file is opened, so listeners hear it even when the run then
    // fails; encodingOver is reached only after Compress and close succeed.
    fireEncodingStarted(new EncodingEvent(this));
	    try {
	      // Opening creates or truncates the file at once, so a failed compression can leave an
	      // empty or partial file behind.
	      fos = new FileOutputStream(fieldFilename);
	      // The quality value is passed on exactly as setQuality stored it, with no range check on
	      // this side.
	      jpg = new JpegSupport(fieldInputImage, fieldQuality, fos);

        jpg.Compress();
	      
	      // Closing here lets an error while flushing come back as code 2 before encodingOver
	      // fires.
	      fos.close();
	      
	      fireEncodingOver(new EncodingEvent(this));
	      
        // Null means success; exceptions that are not IOExceptions are not caught here and
        // propagate once the finally block has run.
        return null;
      }catch (FileNotFoundException fnfe) {
			    return new EncodingErrorEvent(this, 4, fnfe);
      }
      catch (IOException ioe) {
			    return new EncodingErrorEvent(this, 2, ioe);
      }
      finally {
			    // Also closes the file when writing failed
			    closeQuietly(fos);
      }
  }

	protected void fireActionErrorCalled(ActionErrorEvent event) {
		if (aActionErrorListener == null) {
			return;
		}
		// A copy, so that a listener can remove itself while it is called
		Vector listeners = (Vector) aActionErrorListener.clone();
		int listenerNum = listeners.size() ;
		ActionErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (ActionErrorListener)listeners.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.actionErrorCalled(event) ;
			}
		}
	}

	protected void fireEncodingErrorCalled(EncodingErrorEvent event) {
		if (aEncodingErrorListener == null) {
			return;
		}
		// The size is read once and the live Vector is walked, skipping null entries; only
		// fireActionErrorCalled works on a copy.
		int listenerNum = aEncodingErrorListener.size() ;
		EncodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingErrorListener)aEncodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.encodingErrorCalled(event) ;
			}
		}
	}

	protected void fireEncodingOver(EncodingEvent event) {
		if (aEncodingListener == null) {
			return;
		}
		int listenerNum = aEncodingListener.size() ;
		EncodingListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingListener)aEncodingListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.encodingOver(event) ;
			}
		}
	}

	protected void fireEncodingStarted(EncodingEvent event) {
		if (aEncodingListener == null) {
			return;
		}
		int listenerNum = aEncodingListener.size() ;
		EncodingListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingListener)aEncodingListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.encodingStarted(event) ;
			}
		}
	}

	protected void fireFetchArgumentscalled(FetchArgumentsEvent event) {
		if (aFetchArgumentsListener == null) {
			return;
		}
		int listenerNum = aFetchArgumentsListener.size() ;
		FetchArgumentsListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (FetchArgumentsListener)aFetchArgumentsListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.fetchArgumentscalled(event) ;
			}
		}
	}

	/**
	 * imageLoadError, invalidFilename and outputFileError go to the same listeners as
	 * encodingErrorCalled; the fire method chosen picks the callback.
	 */
	protected void fireImageLoadError(EncodingErrorEvent event) {
		if (aEncodingErrorListener == null) {
			return;
		}
		int listenerNum = aEncodingErrorListener.size() ;
		EncodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingErrorListener)aEncodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.imageLoadError(event) ;
			}
		}
	}

	protected void fireInvalidFilename(EncodingErrorEvent event) {
		if (aEncodingErrorListener == null) {
			return;
		}
		int listenerNum = aEncodingErrorListener.size() ;
		EncodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingErrorListener)aEncodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.invalidFilename(event) ;
			}
		}
	}

	protected void fireOutputFileError(EncodingErrorEvent event) {
		if (aEncodingErrorListener == null) {
			return;
		}
		int listenerNum = aEncodingErrorListener.size() ;
		EncodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (EncodingErrorListener)aEncodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.outputFileError(event) ;
			}
		}
	}

	protected void fireTriggerNextActioncalled(TriggerNextActionEvent event) {
		if (aTriggerNextActionListener == null) {
			return;
		}
		int listenerNum = aTriggerNextActionListener.size() ;
		TriggerNextActionListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (TriggerNextActionListener)aTriggerNextActionListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.triggerNextActioncalled(event) ;
			}
		}
	}

	protected void postCondition(){
	}

	/**
	 * A null file name, which setFilename lets through, names no file to write, so it is
	 * reported before computeFunction.
	 */
	protected ActionErrorEvent preCondition(){
    if (fieldFilename == null) {
      // Code 4 with a FileNotFoundException matches what computeFunction returns when the file
      // cannot be opened, so listeners see one kind of error for both cases.
      return new EncodingErrorEvent(this, 4, new FileNotFoundException("No file name is set"));
    }
    return null;
  }

	/* Removes Encoding Error event listener */
	public void removeEncodingErrorListener(EncodingErrorListener listener) {
		if (aEncodingErrorListener != null) {
			aEncodingErrorListener.removeElement(listener);
		}
	}

	/* Removes Encoding Event event listener */
	public void removeEncodingListener(EncodingListener listener) {
		if (aEncodingListener != null) {
			aEncodingListener.removeElement(listener);
		}
	}

	/** The jpg file name for the converting operation.
	*
  	* @param newFilename
	  */
	public void setFilename(String newFilename) {
         String oldFilename = fieldFilename;
         // Accepts null or a name ending in .jpg after trimming and lower-casing, stored
         // untrimmed; any other name is dropped with no property change. Unlike the decoder, an
         // accepted name triggers no action.
         if (newFilename ==null || newFilename.trim().toLowerCase().endsWith(".jpg"))
		     {
						fieldFilename = newFilename;
						firePropertyChange("filename", oldFilename, newFilename);
	    	}
	  }

	/** Holds value of property inputImage. */
	private Image fieldInputImage;

	/** The Image for the encoding operation.
	*
  	* @param newImage
	  */
	public void setImage(Image newImage) {
      Image oldImage = fieldInputImage;
		  // No action is triggered here; the new image is read only by the next computeFunction
		  // run.
		  fieldInputImage = newImage;
	  	firePropertyChange("image", oldImage, newImage);
	}

	/** Setter for property quality.
  	* @param newQuality The quality to be used for the encoding operation.
	  */
	public void setQuality(int newQuality) {
      int oldQuality = fieldQuality;
		  fieldQuality = newQuality;
		  // The old and new values are boxed as Integer for the change event, and the new quality
		  // is stored before any auto-triggered run reads it.
		  firePropertyChange("quality", new Integer(oldQuality), new Integer(newQuality));
	    if (getAutoAction()){
		    triggerAction();
	    }
	  }
}
