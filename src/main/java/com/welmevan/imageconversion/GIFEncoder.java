/*
 * Writes an AWT Image to a GIF file, as one action of a FunctionBean. setImage stores the image
 * and setFilename the target, which must be null or end in .gif; an accepted filename calls
 * triggerAction when auto action is on, so the image has to be set first or the run writes the
 * previous one. preCondition rejects a null filename; computeFunction opens the file, has
 * GIFSupport write the image through a buffered stream, and returns an EncodingErrorEvent on
 * failure instead of firing it. The encoding, encoding-error and focus lists live here; the other
 * listener lists come from FunctionBean.
 */
package com.welmevan.imageconversion;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;

public class GIFEncoder extends  FunctionBean {

  /**
   * Starts as an empty string rather than null, so preCondition passes until setFilename(null) is
   * called.
   */
  private String fieldFilename = new String();
  private transient java.io.FileInputStream fis;
  private int width;
  private int height;

  private transient Image oldResult;

  private final static boolean DEBUG = false;
  /**
   * Null until setImage is called; handed to GIFSupport as is.
   */
  private Image fieldInputImage;
  /**
   * Kept as a field so the finally block in computeFunction can reach it; it holds the stream of
   * the latest run between runs.
   */
  private transient java.io.FileOutputStream fos;
  /**
   * Both Vectors stay null until their first add; every fire method checks for that first.
   */
  protected transient java.util.Vector aEncodingListener;
  protected transient java.util.Vector aEncodingErrorListener;
 
  boolean NOTIFY_USER = true;
  private EncodingErrorSupport pes ;  
	private	boolean loadImage = false;
  /**
   * A single listener or an AWTEventMulticaster chain; null when none is registered.
   */
  protected transient java.awt.event.FocusListener aFocusListener;

  /**
   * Duplicates and null are accepted; a duplicate hears each event twice, and null entries are
   * skipped when firing.
   */
  public void addEncodingErrorListener(com.welmevan.imageconversion.event.EncodingErrorListener newListener) {
    if(aEncodingErrorListener == null) {
      aEncodingErrorListener = new java.util.Vector();
    }

    aEncodingErrorListener.addElement(newListener);
  }

  public void addEncodingListener(com.welmevan.imageconversion.event.EncodingListener newListener) {
    if(aEncodingListener == null) {
      aEncodingListener = new java.util.Vector();
    }

    aEncodingListener.addElement(newListener);
  }

  public void addFocusListener(java.awt.event.FocusListener newListener) {
    // AWTEventMulticaster.add returns the other argument when one side is null, so the first add
    // stores the listener itself.
    aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, newListener);
  }

  /**
   * Errors are returned as an EncodingErrorEvent rather than fired. encodingOver fires only after
   * a successful write, so a failed run fires encodingStarted alone. A null filename is turned
   * away by preCondition before this runs.
   */
  protected com.welmevan.imageconversion.event.ActionErrorEvent computeFunction() {


    // Fired before the file is opened, so listeners hear encodingStarted even when opening fails.
    fireEncodingStarted (new com.welmevan.imageconversion.event.EncodingEvent(this));

    try {
      // Creates the file or truncates an existing one; it throws FileNotFoundException when the
      // path cannot be opened for writing, such as a directory.
      fos = new java.io.FileOutputStream(fieldFilename);
      GIFSupport gif = new GIFSupport(this.fieldInputImage);
      // GIFSupport writes into the buffered wrapper, not into fos directly.
      gif.Write(new java.io.BufferedOutputStream(fos));
      fos.close ();
      fireEncodingOver (new com.welmevan.imageconversion.event.EncodingEvent(this));
      return null;

    }
    catch (FileNotFoundException e) {
      	// FileNotFoundException extends IOException, so it must be caught first or this clause
      	// would be unreachable and fail to compile; code 4 matches preCondition's missing-name
      	// case.
      	return new com.welmevan.imageconversion.event.EncodingErrorEvent(this, 4, e);
      } 
      catch (IOException e) {
      	// Any other I/O failure while writing or closing is reported with code 2.
      	return new com.welmevan.imageconversion.event.EncodingErrorEvent(this, 2, e);
      } 
      finally {
		// Also closes the file when writing failed
		closeQuietly(fos);
      }
  }

  protected void fireActionErrorCalled(com.welmevan.imageconversion.event.ActionErrorEvent event)  {
    if (aActionErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.ActionErrorListener tmp;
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
   * Walks the live Vector rather than a copy, with the size read once before the loop.
   */
  protected void fireEncodingErrorCalled(com.welmevan.imageconversion.event.EncodingErrorEvent event) {
    if (aEncodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingErrorListener tmp;
    max = aEncodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingErrorListener)aEncodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.encodingErrorCalled(event);
      }
    }
  }

  protected void fireEncodingOver(com.welmevan.imageconversion.event.EncodingEvent event) {
    if (aEncodingListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingListener tmp;
    max = aEncodingListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingListener)aEncodingListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.encodingOver(event);
      }
    }
  }

  /**
   * Reached before the output file is opened; see computeFunction.
   */
  protected void fireEncodingStarted(com.welmevan.imageconversion.event.EncodingEvent event) {
    if (aEncodingListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingListener tmp;
    max = aEncodingListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingListener)aEncodingListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.encodingStarted(event);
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
   * This method, fireInvalidFilename and fireOutputFileError share one list and differ only in the
   * EncodingErrorListener method they call.
   */
  protected void fireImageLoadError(com.welmevan.imageconversion.event.EncodingErrorEvent event) {
    if (aEncodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingErrorListener tmp;
    max = aEncodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingErrorListener)aEncodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.imageLoadError(event);
      }
    }
  }

  protected void fireInvalidFilename(com.welmevan.imageconversion.event.EncodingErrorEvent event) {
    if (aEncodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingErrorListener tmp;
    max = aEncodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingErrorListener)aEncodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.invalidFilename(event);
      }
    }
  }

  protected void fireOutputFileError(com.welmevan.imageconversion.event.EncodingErrorEvent event) {
    if (aEncodingErrorListener == null) {
      return;
    };
    int cnt, max;
    com.welmevan.imageconversion.event.EncodingErrorListener tmp;
    max = aEncodingErrorListener.size();

    for (cnt = 0; cnt < max; cnt++) {
      tmp = (com.welmevan.imageconversion.event.EncodingErrorListener)aEncodingErrorListener.elementAt(cnt);
      if(tmp!=null) {
        tmp.outputFileError(event);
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
   * Empty: nothing is checked after a run.
   */
  protected void postCondition(){
  }

  /**
   * A null filename, which setFilename lets through, names no file to write.
   */
  protected com.welmevan.imageconversion.event.ActionErrorEvent preCondition() {
    if (fieldFilename == null) {
      // Returned rather than fired, with the same code 4 computeFunction uses when the file cannot
      // be opened.
      return new com.welmevan.imageconversion.event.EncodingErrorEvent(this, 4,
        new FileNotFoundException("No file name is set"));
    }
    return null;
  }

  /**
   * Vector.removeElement drops only the first match, so a listener added twice must be removed
   * twice.
   */
  public void removeEncodingErrorListener(com.welmevan.imageconversion.event.EncodingErrorListener oldListener) {
    if (aEncodingErrorListener != null) {
      aEncodingErrorListener.removeElement(oldListener);
    }
  }

  public void removeEncodingListener(com.welmevan.imageconversion.event.EncodingListener oldListener) {
    if (aEncodingListener != null) {
      aEncodingListener.removeElement(oldListener);
    }
  }

  public void removeFocusListener(java.awt.event.FocusListener oldListener) {
    // AWTEventMulticaster.remove returns null once the last listener is gone, which the fireFocus
    // null checks rely on.
    aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, oldListener);
  }

  public void setFilename(String newFilename) {
    String oldFilename = fieldFilename;

    // Only a trimmed, lower-cased copy is tested: "out.GIF " is accepted and stored untrimmed,
    // while "out.png" returns here with no change and no property event.
    if ((newFilename != null) && (! newFilename.trim().toLowerCase().endsWith(".gif"))) {
      return;	
    }

    fieldFilename = newFilename;
    // Unlike the decoder, no info string is kept; only the property event reports the change.
    firePropertyChange("filename", oldFilename,newFilename);
    // The run writes whatever fieldInputImage holds now, so setImage must come before setFilename.
    if (getAutoAction())
      triggerAction();
  }


  /**
   * Takes any image, null included, and fires "image" but never calls triggerAction, so a new
   * image is written only on the next run.
   */
  public void setImage(Image newImage) {
    Image oldImage = fieldInputImage;
    fieldInputImage = newImage;
    firePropertyChange("image", oldImage,newImage);
  }

}
