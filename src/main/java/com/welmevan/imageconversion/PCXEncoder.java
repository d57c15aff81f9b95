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
import java.awt.image.PixelGrabber;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bean that writes the input image to the file named by the filename property as a PCX file. The
 * mode property picks greyscale (0), palette (1) or 24-bit planar (2) output.
 */
public class PCXEncoder extends FunctionBean 
{
    private String fieldFilename = new String();  
    private transient FileInputStream fis;
    private int width;
    private int height;
    private transient Image oldResult;

	private static final boolean DEBUG = false;

	private int totalFileLength;
	private int totalDataBytes;
	private static final int DATA_OFFSET = 54;
	private Image fieldInputImage;
   private transient FileOutputStream fos;
	protected transient java.util.Vector aEncodingListener;
	protected transient java.util.Vector aEncodingErrorListener;
	
	boolean NOTIFY_USER = true;
	private EncodingErrorSupport pes;
	private boolean loadImage = false;
	private int fieldMode = 2;
	
	public void addEncodingErrorListener(EncodingErrorListener l) {
		if (aEncodingErrorListener == null)
			aEncodingErrorListener = new java.util.Vector();
		aEncodingErrorListener.addElement(l);
	}
	public void addEncodingListener(EncodingListener l) {
		if (aEncodingListener == null)
			aEncodingListener = new java.util.Vector();
		aEncodingListener.addElement(l);
	}
	protected transient java.awt.event.FocusListener aFocusListener;
	public void addFocusListener(java.awt.event.FocusListener newListener) {
		// AWTEventMulticaster.add returns the other argument when one is null, so the first
		// listener is stored as is and later ones are chained onto it.
		aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, newListener);
	}
/**
 * Runs one encoding pass after encodingStarted. An IOException from write is returned as the
 * error, code 4 when the file cannot be opened, and encodingOver is then not fired.
 */
protected ActionErrorEvent computeFunction () {
		fireEncodingStarted(new EncodingEvent(this));
		try {
			write(fieldMode);
		} catch (java.io.FileNotFoundException e) {
			return new EncodingErrorEvent(this, 4, e);
		} catch (IOException e) {
			return new EncodingErrorEvent(this, 2, e);
		}
		fireEncodingOver(new EncodingEvent(this));	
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

    // The count is read once before dispatch, so a listener added during dispatch is not called
    // this time. Null entries are skipped.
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
	protected void fireEncodingErrorCalled(EncodingErrorEvent event) {
		int cnt, i;
		EncodingErrorListener target;
		if (aEncodingErrorListener == null)
		return;

	cnt = aEncodingErrorListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
		target = (EncodingErrorListener) aEncodingErrorListener.elementAt(i);
		if (target != null) {
	target.encodingErrorCalled(event);
		}
	}
	}

	protected void fireEncodingOver(EncodingEvent event) {
		int cnt, i;
		EncodingListener target;
		if (aEncodingListener == null)
		return;

	cnt = aEncodingListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
		target = (EncodingListener) aEncodingListener.elementAt(i);
		if (target != null)
			target.encodingOver(event);		
		}
	}

	protected void fireEncodingStarted(EncodingEvent event) {
		int cnt, i;
		EncodingListener target;
		if (aEncodingListener == null)
		return;

	cnt = aEncodingListener.size();
	target = null;
	for (i = 0; i < cnt; i++) {
		target = (EncodingListener) aEncodingListener.elementAt(i);
		if (target != null) 
			target.encodingStarted(event);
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
	protected void fireImageLoadError(EncodingErrorEvent event) {
		int cnt, i;
		EncodingErrorListener target;
		if (aEncodingErrorListener == null)
		return;
	
		cnt = aEncodingErrorListener.size();
		target = null;
		for (i = 0; i < cnt; i++) {
			target = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
			if (target != null) {
			target.imageLoadError(event);
			}
		}
	} // end fireImageLoadError()
	protected void fireInvalidFilename(EncodingErrorEvent event) {
		int cnt, i;
		EncodingErrorListener target;
		if (aEncodingErrorListener == null)
		return;
	
		cnt = aEncodingErrorListener.size();
		target = null;
		for (i = 0; i < cnt; i++) {
			target = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
			if (target != null) {
			target.invalidFilename(event);
			}
		}
	}
	protected void fireOutputFileError(EncodingErrorEvent event) {
		int cnt, i;
		EncodingErrorListener target;
		if (aEncodingErrorListener == null)
		return;
	
		cnt = aEncodingErrorListener.size();
		target = null;
		for (i = 0; i < cnt; i++) {
			target = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
			if (target != null) {
			target.outputFileError(event);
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
		protected void postCondition(){}
	protected ActionErrorEvent preCondition(){
		// A null filename, which setFilename lets through, names no file to write.
		if (fieldFilename == null)
			return new EncodingErrorEvent(this, 4,
				new java.io.FileNotFoundException("No file name is set"));
		return null;
	}
/** Removes the specified listener from the list
	 * @param l  EncodingErrorListener
	 */
	public void removeEncodingErrorListener (EncodingErrorListener l) {
		if (aEncodingErrorListener != null)
       aEncodingErrorListener.removeElement(l);
	}
	public void removeEncodingListener(EncodingListener l) {
		if (aEncodingListener != null)
     aEncodingListener.removeElement(l);
	}
	public void removeFocusListener(java.awt.event.FocusListener oldListener) {
		aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, oldListener);
	}
	/**
	 * Only null or names ending in ".pcx" are stored; the check ignores case and surrounding
	 * spaces. Any other name is dropped without a property change event.
	 */
	public void setFilename(String newfilename) {
		String oldValue = fieldFilename;
		if (newfilename != null && !(newfilename.trim().toLowerCase().endsWith(".pcx"))) {
				return; 
			}
		fieldFilename = newfilename;
		firePropertyChange("filename", oldValue, newfilename);

	} // end setFilename()
	
	public void setImage(Image image) {
			Image lastImage = fieldInputImage;
			this.fieldInputImage = image;
			firePropertyChange("image", lastImage, image);
	}
	/**
	 * Unlike setImage, changing the mode re-runs the encoder at once when auto action is on.
	 */
	public void setMode(int value) {
		int oldValue = fieldMode;
		fieldMode = value;
		firePropertyChange("mode", new Integer(oldValue), new Integer(fieldMode));
		if (getAutoAction())
			triggerAction();
	}
	/**
	 * Writes a 128-byte header followed by run-length encoded pixel data. An IOException is passed
	 * on to the caller.
	 */
	public void write(int mode) throws IOException {
		boolean quiet = false;
		OutputStream Out = null;
		try {
			Out = new FileOutputStream(fieldFilename);
			// getWidth(null) and getHeight(null) return -1 while the image is still loading, so
			// wait until it has loaded.
			if (!new IndexColorTable().handleImage(fieldInputImage))
				throw new IOException("The image could not be loaded");
			int h = fieldInputImage.getHeight(null);
			int w = fieldInputImage.getWidth (null);
			int[] Data = new int[w*h]; // RGB image pixel data
			PixelGrabber pg = new PixelGrabber(fieldInputImage, 0, 0, w, h, Data, 0, w);
			try { 
			pg.grabPixels(); 
			} catch (InterruptedException e) {
				// After an interruption the pixel array may be only partly filled, so no pixels
				// are written from it.
				Thread.currentThread().interrupt();
				throw new java.io.InterruptedIOException("Interrupted while grabbing the pixels");
			}

			Out.write(0x0a);               // 0:   Manufacturer Code (always 10)
			Out.write(0x05);               // 1:   Version Info (0-5 scale)
			Out.write(0x01);               // 2:   Encoding method
			Out.write(0x08);               // 3:   Number of bits per plane
			Out.write(0x00);               // 4:   Left image margin (going right)
			Out.write(0x00); 
			Out.write(0x00);               // 6:   Upper image margin (going down)
			Out.write(0x00); 
			// Coordinates are inclusive and stored low byte first: for w = 640, w-1 = 639 =
			// 0x027F, written as 0x7F then 0x02.
			Out.write((w-1) & 0xff);       // 8:   Right image margin (going left)
			Out.write(((w-1)>>8) & 0xff); 
			Out.write((h-1) & 0xff);       // 10:  Lower image margin (going up)
			Out.write(((h-1)>>8) & 0xff); 
			// 0x60 is 96 dpi, low byte first.
			Out.write(0x60);               // 12:  Horizontal resolution
			Out.write(0x00); 
			Out.write(0x60);               // 14:  vertical resolution
			Out.write(0x00); 

			byte[] buf = new byte[48];
			for (int i = 0; i < 48; i++) buf[i] = 0;
			Out.write(buf);                // 16:  EGA palette info
			
			Out.write(0x00);               // 64:  Reserved  

			// Greyscale and palette images use one plane. 24-bit output uses three planes of w
			// bytes each per scan line.
			if (mode == 0 || mode == 1) // greyscale or palette
			   Out.write(0x01);            // 65:  Number of color planes
			else                           // other modes
			   Out.write(0x03);            // 65:  Number of color planes

			Out.write(w & 0xff);           // 66:  Bytes to use per color plane
			Out.write((w>>8) & 0xff); 

			if (mode == 0) Out.write(0x02);// 68:  Color plane interpretation
			else           Out.write(0x01);  

			Out.write(0x00);  //69: 0
			Out.write(0x00);  //70: 0
			Out.write(0x00);  //71: 0
			Out.write(0x00);  //72: 0
			Out.write(0x00);  //73: 0

			// 74 header bytes have been written so far, so these 54 zeros bring the pixel data to
			// offset 128.
			buf = new byte[54];               // 74: padding up to offset 128
			for (int i = 0; i < 54; i++) buf[i] = 0;
			Out.write(buf);

			if (mode == 4) {
			   for (int i = 0; i < w*h*3; i++) Out.write(100); 
			}

		// write data
			int dataIndex = 0;
			int index = 0;

		// 24 bit writing mode
			//
			if (mode == 2) {                  // 24 bit truecolor mode
			  int[] R = new int[w];
			  int[] G = new int[w];
			  int[] B = new int[w];
			  int[] source = new int[w*h*3];
			  for (int y = 0; y < h; y++) {
				 for (int x = 0; x < w; x++) {
					// PixelGrabber fills the array with packed default RGB pixels, so red, green
					// and blue sit in bits 23-16, 15-8 and 7-0.
					R[x] = (Data[dataIndex] >> 16) & 0xff;
					G[x] = (Data[dataIndex] >>  8) & 0xff;
					B[x] =  Data[dataIndex]        & 0xff;
					dataIndex++;
				 }
				 // Each scan line is stored as its full red row, then its green row, then its blue
				 // row.
				 for (int x = 0; x < w; x++) source[index++] = R[x];
				 for (int x = 0; x < w; x++) source[index++] = G[x];
				 for (int x = 0; x < w; x++) source[index++] = B[x];
			  }
			// do RLE compression (run length)
				for (int lx = 0; lx < index; lx++) {
				  int data = source[lx];
				  int count = 1;
				  // A run holds at most 63 bytes because the count shares its byte with the two
				  // high marker bits, and it ends with its plane's part of the scan line.
				  while (lx < index-1 && data == source[lx+1] && count < 0x3f && (lx+1) % w != 0) {
					 count++;
					 lx++;
				  }
				// A literal with both top bits set would be read as a run count, so it is written
				// as a run of one. For example, 0xC5 alone becomes C1 C5, and five bytes of 0x20
				// become C5 20.
				if (((data & 0xc0) == 0xc0) && (count == 1)) Out.write(0xc1);
					 if (count > 1)                                 Out.write(0xc0 | (count & 0xff));
					 Out.write(data);
					}
			} // end if mode == 2

		// 8 bit palette writing mode
			//
			if (mode == 1) {                   // 8 bit RLE writing mode (palette)
				int data;
				int count = 1;
				int value = 1;
				int[] Source = new int[h*w];
				int[][] palette = new int[256][3];
				for (int z = 0; z < 256; z++) {
					palette[z][0] = 0x00; palette[z][1] = 0x00; palette[z][2] = 0x00;
				}

				// Palette entries are matched by linear search. Black pixels match index 0, and
				// each new colour takes the next index from 1 upwards, in order of first
				// appearance.
				for (int cx = 0; cx < h*w; cx++) {
					boolean found = false;
					int cy = 0;
					while (cy < 256 && found == false) {
						if ((((Data[cx] >> 16) & 0xff) == palette[cy][0]) && (((Data[cx] >> 8) & 0xff) == palette[cy][1]) && (((Data[cx]) & 0xff) == palette[cy][2]))  found = true;
						cy++;
					}
					// cy has already moved one past the matching entry. When nothing matched, this
					// value is replaced below.
					Source[cx] = cy-1;
					if (found == false) {
						// Index 0 is black, so 255 other colours fill the palette.
						if (value > 255)
							throw new IOException("The image has more colours than the palette");
						Source[cx] = value;
						palette[value][0] = (Data[cx] >> 16) & 0xff;
						palette[value][1] = (Data[cx] >>  8) & 0xff;
						palette[value++][2] = (Data[cx]) & 0xff;
					}
				}// end for 
				for (int bx = 0; bx < h*w; bx++) {
					data = Source[bx];
					count = 1;
					// Runs in palette mode stop at 62 pixels and at the end of a scan line.
					while (bx < h*w-1 && data == Source[bx+1] && count < 0x3e && (bx+1) % w != 0) {
						count++;
						bx++;
					} 
					if (((data & 0xc0) == 0xc0) && (count == 1)) Out.write(0xc1);
					if (count > 1)                    Out.write(0xc0 | (count & 0xff));
					Out.write(data);
				}
				for (int i = 0; i < 10; i++) Out.write(0);
					// PCX readers find the 256-colour palette as a 0x0C byte followed by 768 RGB
					// bytes at the very end of the file, so this block must be the last thing
					// written.
					Out.write(0x0c);  // write new color map to colormap data location
				for (int ix = 0; ix < 256; ix++) {
					Out.write(palette[ix][0]);
					Out.write(palette[ix][1]);
					Out.write(palette[ix][2]);
			   } 
			} // end if mode == 1 (palette mode

		// write an 8 bit grayscale image
			//
			if (mode == 0) {                              // 8-bit RLE writing mode (grayscale)
				int data;
				int count = 1;
				for (int by = 0; by < h*w; by++) {
					int R = (Data[by] >> 16) & 0xff;
					int G = (Data[by] >>  8) & 0xff;
					int B =  Data[by]        & 0xff;
					if  (R != G || R != B || G != B) {
						if (quiet == false) {
							quiet = true;
						}
					}
				}
		for (int dy = 0; dy < h*w; dy++) {
					count = 1;
					// The blue byte is taken as the grey level; for grey input R, G and B are
					// equal.
					data  = Data[dy] & 0xff;
					// A run ends with its scan line.
					while (dy < h*w-1 && data == (Data[dy+1] & 0xff) && count < 0x3f && (dy+1) % w != 0) {
						count++;
						dy++ ;
					}
					if (((data & 0xc0) == 0xc0) && (count == 1)) Out.write(0xc1);
					if (count > 1)              Out.write(0xc0 | (count & 0xff));
					Out.write(data);
				}
				// Grey ramp palette after its 0x0C marker: entry i is (i, i, i).
				Out.write(0x0c);
				for (int i = 0; i < 256; i++) {
					Out.write(i);
					Out.write(i);
					Out.write(i);
				}
			} // end if mode == 0

			Out.close();
		} finally {
			// Also closes the file when writing failed
			closeQuietly(Out);
		}
	} // end write()
}
