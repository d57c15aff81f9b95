/*
 * Turns a .jpg file name into an AWT Image as a function bean. setFilename stores an accepted name
 * and, when auto action is on, calls triggerAction. computeFunction then builds the Image through
 * the default Toolkit, between decodingStarted and decodingOver notifications, and preCondition
 * turns a null name into an error event. Decoding and decoding-error listeners sit in Vectors
 * created on first use, and focus listeners in an AWTEventMulticaster chain. The action-error,
 * fetch-arguments and trigger-next-action lists are inherited and are only dispatched here.
 */
package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.DecodingErrorEvent;
import com.welmevan.imageconversion.event.DecodingErrorListener;
import com.welmevan.imageconversion.event.DecodingEvent;
import com.welmevan.imageconversion.event.DecodingListener;
import com.welmevan.imageconversion.event.FetchArgumentsEvent;
import com.welmevan.imageconversion.event.FetchArgumentsListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.AWTEventMulticaster;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

public class JPGDecoder extends FunctionBean {
	/**
	 * Starts as a non-null string, so preCondition, which rejects only null, passes until
	 * setFilename is given null.
	 */
	private String fieldFilename = new String();
	/** Holds value of property result. */
	private java.awt.Image fieldResult;
	//Input jpg file stream
	private transient FileInputStream fis;
	
	private File file,outFile; 
	private int width, height, padding, dataOffset;
	private int[] colorTableValues;
	private int noOfBitsPerPixel;
	
	private int[] oldPixels,pixels;
	
	/** Holds value of property oldResult. */
	private transient Image oldResult;

  private static final boolean DEBUG = false;

	/** Holds value of property infoString. */
	private String fieldInfoString = new String();
	

	/**
	 * These Vectors stay null until the first add call, and being transient they are null again
	 * after deserialization, which is why every fire and remove method checks for null first.
	 */
	protected transient java.util.Vector aDecodingListener;
	protected transient java.util.Vector aDecodingErrorListener;
	/**
	 * Holds either one listener or an AWTEventMulticaster chain, and goes back to null once the
	 * last listener is removed.
	 */
	protected transient java.awt.event.FocusListener aFocusListener;

	/* Adds a Decoding Error event listener */
	public void addDecodingErrorListener(DecodingErrorListener listener) {
		if (aDecodingErrorListener == null) { 
			aDecodingErrorListener = new Vector();
		}
		aDecodingErrorListener.addElement(listener);
	}

	/* Adds a Decoding event listener */
	public void addDecodingListener(DecodingListener listener) {
		if (aDecodingListener == null) { 
			aDecodingListener = new Vector();
		}
		aDecodingListener.addElement(listener);
	}

	

	/* Adds a Focus event listener */
	public void addFocusListener(java.awt.event.FocusListener listener ) {
		// AWTEventMulticaster.add returns the other argument when one is null, so the first
		// listener is stored as is and later ones build a chain.
		aFocusListener = AWTEventMulticaster.add(aFocusListener, listener);
	}

	protected ActionErrorEvent computeFunction(){
		// decodingStarted is heard before the name is read and decodingOver after getImage
		// returns; getImage does not wait for pixel data, so decodingOver does not mean the image
		// is loaded.
		fireDecodingStarted(new DecodingEvent(this ));
	
		file = new File(fieldFilename);
		// Toolkit.getImage returns at once with an Image that loads on demand and throws nothing
		// for a missing or unreadable file, so this method returns null, not an error event, in
		// that case too; the Toolkit may also return a cached Image for a repeated file name.
		fieldResult = Toolkit.getDefaultToolkit().getImage(fieldFilename);
		
		fireDecodingOver(new DecodingEvent(this));
		return null;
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

	protected void fireDecodingCalled(DecodingEvent event) {
		if (aDecodingListener == null) {
			return;
		}
		// The size is read once before the loop and null entries are skipped; unlike
		// fireActionErrorCalled this walks the live Vector, not a copy.
		int listenerNum = aDecodingListener.size() ;
		DecodingListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingListener)aDecodingListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.decodingCalled(event) ;
			}
		}
	}

	protected void fireDecodingErrorCalled(DecodingErrorEvent event) {
		if (aDecodingErrorListener == null) {
			return;
		}
		int listenerNum = aDecodingErrorListener.size() ;
		DecodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingErrorListener)aDecodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.decodingErrorCalled(event) ;
			}
		}
	}

	protected void fireDecodingOver(DecodingEvent event) {
		if (aDecodingListener == null) {
			return;
		}
		int listenerNum = aDecodingListener.size() ;
		DecodingListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingListener)aDecodingListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.decodingOver(event) ;
			}
		}
	}

	protected void fireDecodingStarted(DecodingEvent event) {
		if (aDecodingListener == null) {
			return;
		}
		int listenerNum = aDecodingListener.size() ;
		DecodingListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingListener)aDecodingListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.decodingStarted(event) ;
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

	protected void fireFocusGained(java.awt.event.FocusEvent event) {
		if (aFocusListener == null) {
			return;
		}
		// A multicaster passes the event to each listener in its chain, so one call reaches all
		// focus listeners.
		aFocusListener.focusGained(event) ;
	}

	protected void fireFocusLost(java.awt.event.FocusEvent event) {
		if (aFocusListener == null) {
			return;
		}
		aFocusListener.focusLost(event) ;
	}

	/**
	 * inputFileError, invalidFileFormat and invalidFilename share one listener list with
	 * decodingErrorCalled; only the fire method used decides which callback runs.
	 */
	protected void fireInputFileError(DecodingErrorEvent event) {
		if (aDecodingErrorListener == null) {
			return;
		}
		int listenerNum = aDecodingErrorListener.size() ;
		DecodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingErrorListener)aDecodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.inputFileError(event) ;
			}
		}
	}

	protected void fireInvalidFileFormat(DecodingErrorEvent event) {
		if (aDecodingErrorListener == null) {
			return;
		}
		int listenerNum = aDecodingErrorListener.size() ;
		DecodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingErrorListener)aDecodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.invalidFileFormat(event) ;
			}
		}
	}

	protected void fireInvalidFilename(DecodingErrorEvent event) {
		if (aDecodingErrorListener == null) {
			return;
		}
		int listenerNum = aDecodingErrorListener.size() ;
		DecodingErrorListener listenerObject = null;
		for (int i = 0 ; i < listenerNum ; i++) {
			listenerObject = (DecodingErrorListener)aDecodingErrorListener.elementAt(i) ;
			if (listenerObject != null) {
				listenerObject.invalidFilename(event) ;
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

	/** Getter for property infoString.
	* Returns the string bean would display while holding during the processing
	
		* @return Value of property infoString.
		*
			*/
			public String getInfoString() {

			return this.fieldInfoString;
			}

			/** Getter for property result.
			* Returns the conversion result holding by the bean
			*
				* @return Value of property result.
				*
					*/
					public java.awt.Image getImage() {

					return this.fieldResult;
					}

					protected void postCondition(){
					}

					/**
					 * A null file name, which setFilename lets through, names no file to
					 * open, so it is reported before computeFunction.
					 */
					protected ActionErrorEvent preCondition(){
					if (fieldFilename == null) {
					// Code 4 with a FileNotFoundException is the same pairing JPGEncoder uses when
					// it has no file to write.
					return new DecodingErrorEvent(this, 4,
						new java.io.FileNotFoundException("No file name is set"));
					}
					return null;
					}

					/* Removes Decoding Error event listener */
					public void removeDecodingErrorListener(DecodingErrorListener listener) {
					if (aDecodingErrorListener != null) {
					aDecodingErrorListener.removeElement(listener);
					}
					}

					/* Removes Decoding Event event listener */
					public void removeDecodingListener(DecodingListener listener) {
					if (aDecodingListener != null) {
					aDecodingListener.removeElement(listener);
					}
					}

					/* Removes Focus event listener */
					public void removeFocusListener(java.awt.event.FocusListener listener ) {
					aFocusListener = AWTEventMulticaster.remove(aFocusListener, listener);
					}

					/** The jpg file name for the converting operation.
					*
						* @param newFilename
						*/
						public void setFilename(String newFilename) {
							String oldFilename = fieldFilename;
							// Only null or a name ending in .jpg after trimming and lower-casing
							// is taken: " Photo.JPG " is accepted and stored untrimmed, while
							// "photo.jpeg" is dropped with no property change and no action.
							if (newFilename ==null || newFilename.trim().toLowerCase().endsWith(".jpg"))
							 {
									fieldFilename = newFilename;
									// The change event carries both names; the info string then
									// shows the new name, and becomes null when the name is null.
									firePropertyChange("filename", oldFilename, newFilename);
									fieldInfoString = fieldFilename;
									// With auto action on, each accepted name at once starts a new
									// run through triggerAction.
									if (getAutoAction()){
										triggerAction();	
									}
							}
					}

}
