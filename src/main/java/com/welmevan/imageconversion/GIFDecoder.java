/*
 * Loads a GIF file named by a filename property into an AWT Image, as one action of a
 * FunctionBean. setFilename accepts only null or a name ending in .gif, copies it into the info
 * string, and calls triggerAction when auto action is on. preCondition rejects a null name, and
 * computeFunction gives the name to the default Toolkit, firing decodingStarted before and
 * decodingOver after; getImage then returns the result. The decoding, decoding-error and focus
 * listener lists live here and are created on first add, while the action-error, fetch-arguments
 * and trigger-next-action lists come from FunctionBean.
 */
package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.DecodingEvent;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

public class GIFDecoder extends FunctionBean{
  /**
   * Starts as an empty string rather than null, so preCondition lets a run through before
   * setFilename is ever called; only an explicit setFilename(null) makes it null.
   */
  private String fieldFilename = new String();
  /**
   * Null until the first computeFunction, then replaced on each run by a new Toolkit image.
   */
  private Image fieldResult;
  private transient java.io.FileInputStream fis;
  private File file;
  private File outFile;
  private int width;
  private int height;
  private int padding;
  private int dataOffset;
  private int[] colorTableValues; // hold color table
  private int noOfBitsPerPixel;
  private int[] oldPixels; // temporary pixel array
  private int[] pixels; // our pixel array
  
  private transient Image oldResult;

  private final static boolean DEBUG = false;
  
  /**
   * Mirrors the last filename accepted by setFilename, exactly as given, so it is null after
   * setFilename(null).
   */
  private String fieldInfoString = new String();
  /**
   * Each Vector stays null until its first add, and every fire method returns early on null.
   */
  protected transient java.util.Vector aDecodingListener;
  protected transient java.util.Vector aDecodingErrorListener;
  /**
   * Holds a single listener or an AWTEventMulticaster chain of them; null when none is registered.
   */
  protected transient java.awt.event.FocusListener aFocusListener;
  /**
   * Neither a null nor a duplicate is checked for: a listener added twice receives each event
   * twice, and null entries are skipped by the fire loops.
   */
  public void addDecodingErrorListener(com.welmevan.imageconversion.event.DecodingErrorListener newListener) {
    if(aDecodingErrorListener == null) {
      aDecodingErrorListener = new java.util.Vector();
    }

    aDecodingErrorListener.addElement(newListener);
  }

  public void addDecodingListener(com.welmevan.imageconversion.event.DecodingListener newListener) {
    if(aDecodingListener == null) {
      aDecodingListener = new java.util.Vector();
    }

    aDecodingListener.addElement(newListener);
  }

  public void addFocusListener(java.awt.event.FocusListener newListener) {
    // AWTEventMulticaster.add returns the other argument when one side is null, so the first add
    // stores the listener itself and adding null leaves the chain unchanged.
    aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, newListener);
  }

  /**
   * Toolkit.getImage returns at once and loads pixel data later, on demand; it does not throw for
   * a missing or unreadable file, so this method returns null on every run and decodingOver fires
   * before the pixels are necessarily loaded. Load problems show up only through an ImageObserver
   * watching the returned image.
   */
  protected com.welmevan.imageconversion.event.ActionErrorEvent computeFunction()  {
    
    fireDecodingStarted(new com.welmevan.imageconversion.event.DecodingEvent(this));
    
    // preCondition has already turned a null filename away.
    file = new File(fieldFilename);
    // The String overload of Toolkit.getImage may hand back a cached image for a filename it has
    // loaded before.
    fieldResult = Toolkit.getDefaultToolkit().getImage(fieldFilename);
      
    fireDecodingOver(new DecodingEvent(this));
    return null;
  }
  protected void fireActionErrorCalled(com.welmevan.imageconversion.event.ActionErrorEvent event)  {
    if (aActionErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.ActionErrorListener tmp;
    // The size is read once before the loop, so a listener added during dispatch is not called in
    // this round.
    // A copy, so that a listener can remove itself while it is called
    java.util.Vector listeners = (java.util.Vector) aActionErrorListener.clone();
    max = listeners.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.ActionErrorListener)listeners.elementAt(cnt);
      if(tmp!=null) {
        tmp.actionErrorCalled(event);
      }
    }
  }

  /**
   * Walks the live Vector rather than a copy as fireActionErrorCalled does, with the size read
   * once before the loop.
   */
  protected void fireDecodingCalled(com.welmevan.imageconversion.event.DecodingEvent event) {
    if (aDecodingListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingListener tmp;
    max = aDecodingListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingListener)aDecodingListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.decodingCalled(event);
      }
    }
  }

  protected void fireDecodingErrorCalled(com.welmevan.imageconversion.event.DecodingErrorEvent event) {
    if (aDecodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingErrorListener tmp;
    max = aDecodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingErrorListener)aDecodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.decodingErrorCalled(event);
      }
    }
  }

  /**
   * Called at the end of computeFunction, after fieldResult has been set, so a listener can read
   * getImage here.
   */
  protected void fireDecodingOver(com.welmevan.imageconversion.event.DecodingEvent event) {
    if (aDecodingListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingListener tmp;
    max = aDecodingListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingListener)aDecodingListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.decodingOver(event);
      }
    }
  }

  protected void fireDecodingStarted(com.welmevan.imageconversion.event.DecodingEvent event) {
    if (aDecodingListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingListener tmp;
    max = aDecodingListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingListener)aDecodingListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.decodingStarted(event);
      }
    }
  }

  protected void fireFetchArgumentscalled(com.welmevan.imageconversion.event.FetchArgumentsEvent event) {
    if (aFetchArgumentsListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.FetchArgumentsListener tmp;
    max = aFetchArgumentsListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.FetchArgumentsListener)aFetchArgumentsListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.fetchArgumentscalled(event);
      }
    }
  }

  /**
   * The multicaster passes the event on to every chained listener, so one call reaches all of
   * them.
   */
  protected void fireFocusGained(java.awt.event.FocusEvent event) {
    if(aFocusListener==null) {
     return;
    };
    aFocusListener.focusGained(event);
  }

  protected void fireFocusLost(java.awt.event.FocusEvent event) {
    if(aFocusListener==null) {
     return;
    };
    aFocusListener.focusLost(event);
  }

  /**
   * This method, fireInvalidFileFormat and fireInvalidFilename share one list and differ only in
   * the DecodingErrorListener method they call, so one registration receives all three kinds.
   */
  protected void fireInputFileError(com.welmevan.imageconversion.event.DecodingErrorEvent event) {
    if (aDecodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingErrorListener tmp;
    max = aDecodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingErrorListener)aDecodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.inputFileError(event);
      }
    }
  }

  protected void fireInvalidFileFormat(com.welmevan.imageconversion.event.DecodingErrorEvent event) {
    if (aDecodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingErrorListener tmp;
    max = aDecodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingErrorListener)aDecodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.invalidFileFormat(event);
      }
    }
  }

  protected void fireInvalidFilename(com.welmevan.imageconversion.event.DecodingErrorEvent event) {
    if (aDecodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.DecodingErrorListener tmp;
    max = aDecodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.DecodingErrorListener)aDecodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.invalidFilename(event);
      }
    }
  }

  /**
   * Same pattern over FunctionBean's trigger-next-action list, walked live with the size fixed
   * first.
   */
  protected void fireTriggerNextActioncalled(com.welmevan.imageconversion.event.TriggerNextActionEvent event) {
    if (aTriggerNextActionListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.TriggerNextActionListener tmp;
    max = aTriggerNextActionListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.TriggerNextActionListener)aTriggerNextActionListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.triggerNextActioncalled(event);
      }
    }
  }

  /**
   * Holds whatever setFilename last stored, so it can be null.
   */
  public String getInfoString() {
    return fieldInfoString;
  }

  public Image getImage() {
    return fieldResult;
  }

  /**
   * Empty: a decoding run leaves nothing to check.
   */
  protected void postCondition(){
  }

  /**
   * A null filename, which setFilename lets through, names no file to open.
   */
  protected com.welmevan.imageconversion.event.ActionErrorEvent preCondition() {
    if (fieldFilename == null) {
      // The error is returned, not fired, and code 4 with a FileNotFoundException matches the
      // encoder's missing-file case.
      return new com.welmevan.imageconversion.event.DecodingErrorEvent(this, 4,
        new java.io.FileNotFoundException("No file name is set"));
    }
    return null;
  }

  /**
   * Vector.removeElement drops only the first match, so a listener added twice must be removed
   * twice.
   */
  public void removeDecodingErrorListener(com.welmevan.imageconversion.event.DecodingErrorListener oldListener) {
    if (aDecodingErrorListener != null) {
      aDecodingErrorListener.removeElement(oldListener);
    }
  }

  public void removeDecodingListener(com.welmevan.imageconversion.event.DecodingListener oldListener) {
    if (aDecodingListener != null) {
      aDecodingListener.removeElement(oldListener);
    }
  }

  public void removeFocusListener(java.awt.event.FocusListener oldListener) {
    // AWTEventMulticaster.remove returns null once the last listener is gone, which the null
    // checks in fireFocusGained and fireFocusLost rely on.
    aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, oldListener);
  }

  public void setFilename(String newFilename) {
    String oldFilename = fieldFilename;
    // The test trims and lower-cases only a copy: " Photo.GIF " passes as "photo.gif" but is
    // stored untrimmed, while "photo.png" returns here with no field change and no property event.
    if(newFilename!=null && !newFilename.trim().toLowerCase().endsWith(".gif")){
      return;
    }
    fieldFilename = newFilename;
    // Reached only for accepted names, so rejected ones send no "filename" event.
    firePropertyChange("filename", oldFilename,newFilename);
    fieldInfoString = fieldFilename;
    // Every accepted name, including null, starts a run at once when auto action is on.
    if (getAutoAction())
      triggerAction();
  }
}
