/*
 * Loads a PNG file into an AWT Image as one step of a function-bean chain. setFilename accepts a
 * name only when it is null or ends in ".png" after trimming and lower-casing, and it may start a
 * run at once when auto action is on. computeFunction fires decodingStarted, calls loadImage,
 * which opens the file and hands the stream to a PNGImageProducer that Toolkit turns into an
 * Image, stores that Image for getImage, and then fires decodingOver. preCondition rejects a null
 * name with error code 4 before a run.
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

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PNGDecoder extends FunctionBean 
{
    /**
     * Name of the file loadImage opens; it becomes null only through setFilename(null), which
     * preCondition then rejects.
     */
    private String fieldFilename = new String();  
    /**
     * Result of the last computeFunction run; null before any run or when the file could not be
     * opened.
     */
    private Image fieldResult;
    private transient FileInputStream fis;
    private int width;
    private int height;
    private transient Image oldResult;
	private static final boolean DEBUG = false;
	GridBagLayout gridbag;
	GridBagConstraints constraints;
	public String filename;

	/**
	 * Both listener vectors are created on the first add, so every fire method checks for null
	 * before dispatch.
	 */
	protected transient java.util.Vector aDecodingListener;
	protected transient java.util.Vector aDecodingErrorListener;
	protected transient java.awt.event.FocusListener aFocusListener;
	private String fieldInfoString = new String();

/**
 * addElement does not check for duplicates, so a listener added twice is called twice per event.
 */
public void addDecodingErrorListener (DecodingErrorListener l) {
	if (aDecodingErrorListener == null)
	aDecodingErrorListener = new java.util.Vector();
	aDecodingErrorListener.addElement(l);
	}
public void addDecodingListener(DecodingListener l) {
	if (aDecodingListener == null)
	aDecodingListener = new java.util.Vector();
	aDecodingListener.addElement(l);
	}
public void addFocusListener(java.awt.event.FocusListener newListener) {
	aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, newListener);
	}
/**
 * Returns null in every case, so a file that cannot be opened shows only as a null getImage
 * result, after decodingOver has still been fired.
 */
protected ActionErrorEvent computeFunction () {
	fireDecodingStarted(new DecodingEvent(this));
	fieldResult = loadImage();
	fireDecodingOver(new DecodingEvent(this));
	return null;
}
/** Notifies all registered listeners that the event is occurring
   * @param event ActionErrorEvent
   */
  protected void fireActionErrorCalled(ActionErrorEvent event) {
    int cnt, i;
    ActionErrorListener target;
    if (aActionErrorListener == null)
      return;

    // A copy, so that a listener can remove itself while it is called
    java.util.Vector listeners = (java.util.Vector) aActionErrorListener.clone();
    cnt = listeners.size();
    target = null;
    for (i = 0; i < cnt; i++) {
      target =(ActionErrorListener)listeners.elementAt(i);
      if (target != null) {
        target.actionErrorCalled(event);
      }
    }
  }
/** Notifies all registered listeners that the event is occurring
   * @param event DecodingEvent
   */
protected void fireDecodingCalled(DecodingEvent event) {
int cnt, i;
	DecodingListener target;
	if (aDecodingListener == null)
	return;
// The live vector is walked here, unlike fireActionErrorCalled, which walks a copy.
cnt = aDecodingListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingListener)aDecodingListener.elementAt(i);
	if (target != null) {
	target.decodingCalled(event);
	}
	}
}

/** Notifies all registered listeners that the event is occurring
   * @param event DecodingErrorEvent
   */
protected void fireDecodingErrorCalled(DecodingErrorEvent event) {
	int cnt, i;
	DecodingErrorListener target;
	if (aDecodingErrorListener == null)
	return;

cnt = aDecodingErrorListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
	if (target != null) {
	target.decodingErrorCalled(event);
	}
	}
	} // end fireDecodingErrorCalled()

protected void fireDecodingOver(DecodingEvent event) {
	int cnt, i;
	DecodingListener target;
	if (aDecodingListener == null)
	return;

cnt = aDecodingListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingListener)aDecodingListener.elementAt(i);
	if (target != null) {
	target.decodingOver(event);
	}
	}
	}

protected void fireDecodingStarted(DecodingEvent event) {
	int cnt, i;
	DecodingListener target;
	if (aDecodingListener == null)
	return;

cnt = aDecodingListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingListener)aDecodingListener.elementAt(i);
	if (target != null) {
	target.decodingStarted(event);
	}
	}
	}

   /** Notifies all registered listeners that the event is occurring
   * @param event FetchArgumentsEvent
   */
  protected void fireFetchArgumentscalled(FetchArgumentsEvent event) {
    int cnt, i;
    FetchArgumentsListener target;
    if (aFetchArgumentsListener == null)
      return;

    cnt = aFetchArgumentsListener.size();
    target = null;
    for (i = 0; i < cnt; i++) {
      target =(FetchArgumentsListener)aFetchArgumentsListener.elementAt(i);
      if (target != null) {
        target.fetchArgumentscalled(event);
      }
    }
  }

protected void fireFocusGained(java.awt.event.FocusEvent event) {
	if (aFocusListener == null)
	return;
aFocusListener.focusGained(event);
	}

protected void fireFocusLost(java.awt.event.FocusEvent event) {
	if (aFocusListener == null)
	return;
aFocusListener.focusLost(event);
	}

protected void fireInputFileError(DecodingErrorEvent event) {
	int cnt, i;
	DecodingErrorListener target;
	if (aDecodingErrorListener == null)
	return;

cnt = aDecodingErrorListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
	if (target != null) {
	target.inputFileError(event);
	}
	}

	}
protected void fireInvalidFileFormat(DecodingErrorEvent event) {
	int cnt, i;
	DecodingErrorListener target;
	if (aDecodingErrorListener == null)
	return;

cnt = aDecodingErrorListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
	if (target != null) {
	target.invalidFileFormat(event);
	}
	}
	}

protected void fireInvalidFilename(DecodingErrorEvent event) {
	int cnt, i;
	DecodingErrorListener target;
	if (aDecodingErrorListener == null)
	return;

cnt = aDecodingErrorListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
	target = (DecodingErrorListener)aDecodingErrorListener.elementAt(i);
	if (target != null) {
	target.invalidFilename(event);
	}
	}
	}

/** Notifies all registered listeners that the event is occurring
   * @param event TriggerNextActionEvent
   */
  protected void fireTriggerNextActioncalled(TriggerNextActionEvent event) {
    int cnt, i;
    TriggerNextActionListener target;
    if (aTriggerNextActionListener == null)
      return;

    cnt = aTriggerNextActionListener.size();
    target = null;
    for (i = 0; i < cnt; i++) {
      target =(TriggerNextActionListener)aTriggerNextActionListener.elementAt(i);
      if (target != null) {
        target.triggerNextActioncalled(event);
      }
    }
  }

	/**
	 * Returns the Image from the last run; null before the first run or after a file that could
	 * not be opened.
	 */
	public Image getImage(){
		return fieldResult;
		}

  protected void postCondition(){}

	/** Performs pre-condition code
   * @return ActionErrorEvent for a null filename, which names no file to open; else null
   */
  protected ActionErrorEvent preCondition(){
	if (fieldFilename == null)
		return new DecodingErrorEvent(this, 4, new FileNotFoundException("No file name is set"));
	return null;
  }

  /**
   * Opens the stream and builds the Image from it; returns null when FileInputStream reports the
   * file missing or unopenable.
   */
  private Image loadImage() {
	FileInputStream fis1;
	PNGImageProducer pip;

	try {
		fis1 = new FileInputStream(fieldFilename);
	} catch (FileNotFoundException fnfe) {
		return null;
	}

	// The producer owns the stream from here on; Toolkit.createImage only wraps the producer, so
	// the PNG data is read when the Image's pixels are requested, not necessarily before this
	// method returns.
	pip = new PNGImageProducer(fis1);
	return Toolkit.getDefaultToolkit().createImage(pip);

	} // end loadImage()

/**
 * removeElement drops only the first matching entry, so a listener added twice must be removed
 * twice.
 */
public void removeDecodingErrorListener(DecodingErrorListener l) {
	if (aDecodingErrorListener != null)
    aDecodingErrorListener.removeElement(l);
	}
public void removeDecodingListener(DecodingListener l) {
	if (aDecodingListener != null)
    aDecodingListener.removeElement(l);
	}
public void removeFocusListener(java.awt.event.FocusListener oldListener) {
	aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, oldListener);
	}

/**
 * Example: " Photo.PNG" trims and lower-cases to "photo.png" and is accepted but stored untrimmed;
 * "image.jpg" returns early with no change and no property event.
 */
public void setFilename(String newfilename) {
	String oldValue = fieldFilename;
	if (newfilename != null && !(newfilename.trim().toLowerCase().endsWith(".png"))) {
		return; 
	}
	fieldFilename = newfilename;
	// The property event is fired even when the new name equals the old one; whether listeners see
	// it depends on firePropertyChange.
	firePropertyChange("filename", oldValue, newfilename);
	// The info string follows each accepted name and is left as it was when a name is rejected.
	fieldInfoString = fieldFilename;

	// With auto action on, a run starts right after the name is accepted, so listeners receive the
	// filename property event before any decoding events.
	if (getAutoAction())
	  triggerAction();
	}	// end setFilename()

	public String getInfoString() {
		return fieldInfoString;
	}

}
