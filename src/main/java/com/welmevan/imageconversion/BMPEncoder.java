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

/**
 * This class encodes pixel information into an BMP file.
 */
public class BMPEncoder extends FunctionBean {
  private String fieldFilename = new String();
  private transient java.io.FileInputStream fis;
  private int width;
  private int height;
  private int padding;
  private int dataOffset;
  private int colorTableValues[];
  private int noOfBitsPerPixel;
  private int[] oldPixels;
  private int[] pixels;
  private transient java.awt.Image oldResult;
  private int totalFileLength;
  private int totalDataBytes;
  /**
   * 14-byte file header plus 40-byte info header; each color table entry adds 4 more bytes before
   * the pixel data.
   */
  private static final int DATA_OFFSET = 54;
  private int noOfColorTableEntries;
  private IndexColorTable ict;
  private transient java.awt.Image fieldInputImage;
  private transient java.io.FileOutputStream fos;
  protected transient java.util.Vector aEncodingListener;
  boolean NOTIFY_USER = true;
  private EncodingErrorSupport pes;
  private boolean loadImage = false;
  private transient java.util.ResourceBundle res;

  private static final boolean DEBUG = false;
  protected transient java.util.Vector aEncodingErrorListener;
  protected transient java.awt.event.FocusListener aFocusListener;

  public void addEncodingErrorListener(EncodingErrorListener newListener) {
    if (aEncodingErrorListener == null) {
      aEncodingErrorListener = new java.util.Vector();
    }
    aEncodingErrorListener.addElement(newListener);
  }	// end addEncodingErrorListener

  public void addEncodingListener(EncodingListener newListener) {
    if (aEncodingListener == null) {
      aEncodingListener = new java.util.Vector();
    }
    aEncodingListener.addElement(newListener);
  }	// end addEncodingListener

  public void addFocusListener(java.awt.event.FocusListener newListener) {
    aFocusListener = java.awt.AWTEventMulticaster.add(aFocusListener, newListener);
  }	// end addFocusListener

//-------------------------------------------------------------------------
  /**
   * When creating an BMP file, the data is padded to 32 bits if needed.
   * Calculate the padding here.
   */
  private void calculatePadding() {
    // BMP rows must fill a multiple of 4 bytes (32 bits), and padding is the count of zero bytes
    // added to each row.
    int paddBits;

    if (noOfBitsPerPixel == 24) {
      paddBits = (width * 3 * 8) % 32;
      if (paddBits != 0) {
	padding = (32 - paddBits)/8;
      }
    }
    else {
      if (noOfBitsPerPixel == 8) {
	paddBits = (width * 8) % 32;
	if (paddBits != 0) {
	  padding = (32 - paddBits)/8;
	}
      }
      else {
        if (noOfBitsPerPixel == 4) {
          // Round the row up to whole bytes, since an odd width leaves the last byte half used.
          paddBits = width * 4;
          if ((paddBits % 8) != 0) {
            paddBits += 4;
          }
          paddBits = paddBits % 32;
	  if (paddBits != 0) {
	    padding = (32 - paddBits)/8;
	  }	
        }
      }
    }
  } // end calculatePadding

//-------------------------------------------------------------------------
  	private void calculatePaddingAndFileLength() {
		int paddBits;
		
		// padding may still hold the value of a previous image
		padding = 0;
		
		// Example at width 5: 120 bits leaves 24 over a multiple of 32, so padding is 1 and each
		// row takes 16 bytes.
		if (noOfBitsPerPixel == 24) {
			paddBits = (width * 3 * 8) % 32;
			if (paddBits != 0) {
				padding = (32 - paddBits)/8;
			}
			totalDataBytes = (width*3 + padding ) * height;
			totalFileLength = dataOffset + totalDataBytes;
		}
		else {
			// Example at width 5: 40 bits leaves 8, so padding is 3 and each row takes 8 bytes.
			if (noOfBitsPerPixel == 8) {
				paddBits = (width * 8) % 32;
				if (paddBits != 0) {
					padding = (32 - paddBits)/8;
				}
				totalDataBytes = (width + padding) * height;
				totalFileLength = dataOffset + totalDataBytes;
			}
			else {
				if(noOfBitsPerPixel == 4){
					// Example at width 5: 20 bits round up to 24, giving 3 data bytes plus 1
					// padding byte, so each row takes 4 bytes.
					paddBits = (width * 4);
					if ((paddBits % 8) != 0) {
						paddBits += 4;
					}
					int bytesPerRow = paddBits / 8;
					paddBits = paddBits % 32;
					if (paddBits != 0) {
					   padding = (32 - paddBits)/8;
					}
					// totalDataBytes covers pixel rows only; totalFileLength adds headers and
					// color table through dataOffset.
					totalDataBytes = (bytesPerRow + padding ) * height;
					totalFileLength = dataOffset + totalDataBytes;						
				}	
			}
		}
		
	} // end calculatePaddingAndFileLength

//-------------------------------------------------------------------------
  private boolean compareImages(int[] imageOne, int[] imageTwo) {
    // Two null arrays count as equal, one null never does, otherwise every element must match.
    boolean returnValue = true;
    
    if (imageOne == null &&
      imageTwo == null)
      return true;
    
    if (imageOne != null &&
      imageTwo != null) {
      if (imageOne.length == imageTwo.length) {
	for(int i = 0; i < imageTwo.length; i++)
	  if (imageOne[i] != imageTwo[i])
	    return false;
      }
      else  // size mismatch
	returnValue = false;
    }
    else   // one image might be non-null and the other may be NULL
      returnValue = false;
    
    return returnValue;
    
  } // end compareImages

//-------------------------------------------------------------------------
  /**
   * Encode the set pixels into an BMP file and return an ActionErrorEvent.
   * If successful, the ActionErrorEvent is null.
   */
  protected ActionErrorEvent computeFunction() {
  	
	ict = new IndexColorTable();
  	
	fireEncodingStarted(new EncodingEvent(this));
	
	// Get number of bits needed to hold bits per pixel and number of colors
	try {
		
		// Create the index color table for this image
		// and calculate the number of colors in that table
  		if (!ict.loadPixels(fieldInputImage))
			return new EncodingErrorEvent(this, 2,
				new java.io.IOException("The image could not be loaded"));
		// The table must be built before bitsPerPixel is read.
		ict.createIndexColorTable();

		// Indexed output is written only as 4 or 8 bits per pixel; the color table size below
		// follows ict.bitsPerPixel. Example: 16 entries give dataOffset 54 + 64 = 118.
		if (ict.bitsPerPixel <= 4) {
			noOfBitsPerPixel = 4;
		}
		else if (ict.bitsPerPixel <= 8) {
			noOfBitsPerPixel = 8;
		}
		
		// All possible 4 bit and 8 bit colors in the color table from the ict
		noOfColorTableEntries = (1 << ict.bitsPerPixel);	
	
		// Calculate data offset for the case of 4 bits and 8 bits per pixel
		dataOffset = DATA_OFFSET + (4 * noOfColorTableEntries);	
		
	}
	catch (IndexOutOfBoundsException iobe) {
		// If the index color table cannot be built, use 24 bits per pixel
		noOfBitsPerPixel = 24;
		// No color table at 24 bits, so pixel data starts right after the headers.
		dataOffset = DATA_OFFSET;
	}

    try {
		// Image dimensions
		width = ict.width;
		// Taken from ict on both paths, including the 24-bit fallback.
		height = ict.height;
		
		// Must run before the header is written, because the header stores totalFileLength and
		// totalDataBytes.
		calculatePaddingAndFileLength();
		
		// An existing file of that name is overwritten.
		fos = new java.io.FileOutputStream(fieldFilename);
		
		//==================================================================
		//*****************Write Image Header**********************************
		//==================================================================
		
		// Two byte signature
		fos.write((byte)'B');
		// Field order below is fixed by the BMP layout; multi-byte values are little-endian.
		fos.write((byte)'M');
		
		// 4 byte total length of BMP file in bytes
		writeDoubleWord(totalFileLength);
		
		// 4 byte reserved space = 0
		writeDoubleWord(0);
		
		// 4 byte offset for image data
		writeDoubleWord(dataOffset);
		
		// 4 byte header size
		writeDoubleWord(40);
		
		// 4 byte image width
		writeDoubleWord(width);
		
		// 4 byte image height
		writeDoubleWord(height);
		  
		// 2 byte color planes in the target device
		fos.write(1);
		// The 2-byte value 1, low byte first.
		fos.write(0);
		  
		// 2 byte bits per pixel of this data
		fos.write((byte)noOfBitsPerPixel);
		// High byte of the 2-byte bit count.
		fos.write(0);
		
		// 4 byte compression - 0 = no compression
		writeDoubleWord(0);
		  
		// 4 byte size of image data, padded to proper length
		writeDoubleWord(totalDataBytes);
		  
		// 4 byte horizontal resolution, pixels/meter - not applicable -->0
		writeDoubleWord(0);
		  
		// 4 byte vertical resolution, pixels/meter - not applicable -->0
		writeDoubleWord(0);
		
		// 4 byte number of colors used
		writeNoOfColorsUsed();
		  
		// 4 byte number of important colors
		writeNoOfColorsUsed();
		
		// The color table sits between headers and pixel data, where dataOffset already counted
		// it.
		if (noOfBitsPerPixel != 24) {
			writeColorTable();
		}
		
		//====================================================================
		//****************Write Color Data********************************
		//====================================================================
		
		writeColorData();
		
		// Listeners hear encodingOver only after the stream is closed without error.
		fos.close();
		
		fireEncodingOver(new EncodingEvent(this));
	      
    } // end try
    catch(java.io.FileNotFoundException e) {
		// FileNotFoundException is a subclass of IOException, so it has to be caught first.
		return new EncodingErrorEvent(this, 4, e);
    }
    catch (java.io.IOException e) {
		return new EncodingErrorEvent(this, 2, e);
    }   
    finally {
		// Also closes the file when writing failed
		closeQuietly(fos);
    }
    
    // A null result means success.
    return null;
	
  } // end computeFunction

//-------------------------------------------------------------------------
  protected void fireActionErrorCalled(ActionErrorEvent event) {
    if (aActionErrorListener == null)
      return;

    // The size is read once, so listeners added during dispatch wait for the next event, and null
    // entries are skipped.
    // A copy, so that a listener can remove itself while it is called
    java.util.Vector listeners = (java.util.Vector) aActionErrorListener.clone();
    int siz = listeners.size();
    ActionErrorListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (ActionErrorListener)listeners.elementAt(i);
      if (l != null)
      	l.actionErrorCalled(event);
    }
  } // end fireActionErrorCalled

//-------------------------------------------------------------------------
  protected void fireEncodingErrorCalled(EncodingErrorEvent event) {
    if (aEncodingErrorListener == null)
      return;

    int siz = aEncodingErrorListener.size();
    EncodingErrorListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
      if (l != null)
      	l.encodingErrorCalled(event);
    }
  } // end fireEncodingErrorCalled

//-------------------------------------------------------------------------
  protected void fireEncodingOver(EncodingEvent event) {
    if (aEncodingListener == null)
      return;

    int siz = aEncodingListener.size();
    EncodingListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingListener)aEncodingListener.elementAt(i);
      if (l != null)
      	l.encodingOver(event);
    }
  } // end fireEncodingOver

//-------------------------------------------------------------------------
  protected void fireEncodingStarted(EncodingEvent event) {
    if (aEncodingListener == null)
      return;

    int siz = aEncodingListener.size();
    EncodingListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingListener)aEncodingListener.elementAt(i);
      if (l != null)
      	l.encodingStarted(event);
    }
  } // end fireEncodingStarted

//-------------------------------------------------------------------------
  protected void fireFetchArgumentscalled(FetchArgumentsEvent event) {
    if (aFetchArgumentsListener == null)
      return;

    int siz = aFetchArgumentsListener.size();
    FetchArgumentsListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (FetchArgumentsListener)aFetchArgumentsListener.elementAt(i);
      if (l != null)
      	l.fetchArgumentscalled(event);
    }
  } // end fireFetchArgumentscalled

//-------------------------------------------------------------------------
  protected void fireFocusGained(java.awt.event.FocusEvent event) {
    if (aFocusListener == null)
      return;

    // The multicaster forwards the event to every registered focus listener.
    aFocusListener.focusGained(event);
  } // end fireFocusGained

//-------------------------------------------------------------------------
  protected void fireFocusLost(java.awt.event.FocusEvent event) {
    if (aFocusListener == null)
      return;

    aFocusListener.focusLost(event);
  } // end fireFocusLost

//-------------------------------------------------------------------------
  protected void fireImageLoadError(EncodingErrorEvent event) {
    if (aEncodingErrorListener == null)
      return;

    int siz = aEncodingErrorListener.size();
    EncodingErrorListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
      if (l != null)
      	l.imageLoadError(event);
    }
  } // end fireImageLoadError

//-------------------------------------------------------------------------
  protected void fireInvalidFilename(EncodingErrorEvent event) {
    if (aEncodingErrorListener == null)
      return;

    int siz = aEncodingErrorListener.size();
    EncodingErrorListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
      if (l != null)
      	l.invalidFilename(event);
    }
  } // end fireInvalidFilename

//-------------------------------------------------------------------------
  protected void fireOutputFileError(EncodingErrorEvent event) {
    if (aEncodingErrorListener == null)
      return;

    int siz = aEncodingErrorListener.size();
    EncodingErrorListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (EncodingErrorListener)aEncodingErrorListener.elementAt(i);
      if (l != null)
      	l.outputFileError(event);
    }
  } // end fireOutputFileError

//-------------------------------------------------------------------------
  protected void fireTriggerNextActioncalled(TriggerNextActionEvent event) {
    if (aTriggerNextActionListener == null)
      return;

    int siz = aTriggerNextActionListener.size();
    TriggerNextActionListener l = null;

    for (int i = 0; i < siz; i++) {
      l = (TriggerNextActionListener)aTriggerNextActionListener.elementAt(i);
      if (l != null)
      	l.triggerNextActioncalled(event);
    }
  } // end fireTriggerNextActioncalled

//-------------------------------------------------------------------------
  private void invalidBMPFile(String message) throws FileFormatException {
  } // invalidBMPFile

//-------------------------------------------------------------------------
  protected void postCondition() {
  } // end postCondition

//-------------------------------------------------------------------------
  protected ActionErrorEvent preCondition() {
    // A null filename, which setFilename lets through, names no file to write.
    if (fieldFilename == null)
      return new EncodingErrorEvent(this, 4,
        new java.io.FileNotFoundException("No file name is set"));
    return null;
  } // end preCondition

//-------------------------------------------------------------------------
  /*
   * Reads the pixel data of a BMP file into the pixels property,
   * using the color table for 8 and 4 bits per pixel.
   */
  private void readColorData() throws java.io.IOException {
    int r, g, b;
    int i, j;
    
    // Relies on width and noOfBitsPerPixel being set first.
    calculatePadding();
    pixels = new int[width * height];
    
    // BMP rows are stored bottom row first, so j counts down from height-1.
    if (noOfBitsPerPixel == 24){
		// 24 bits per pixel (i.e. RGB)
		
		for (j = height-1; j >= 0; j--) {
			for (i = 0; i < width; i++) {
				
				b = fis.read();
				g = fis.read();
				r = fis.read();
				
				// Bytes missing at end of stream become 0.
				if (b == -1)
		  			b = 0;
				if (g == -1)
		  			g = 0;
				if (r == -1)
		  			r = 0;
				
				// Alpha is forced to opaque.
				pixels[j * width + i] = (0xFF000000) | (r << 16) | (g << 8) | b;
			}
			
			// Throwaway padding bytes
			for(int k = 0; k < padding; k++)
				fis.read();
		}
		
    }
    else {
		if (noOfBitsPerPixel == 8) {
			// 8 bits per pixel 
			
	  		int index;
			
			// run through each row of the image
			for (j = (height-1); j >= 0; j--) {
				
				// run through each pixel in each row
				// and get the corresponding color 
				// using the index retrieved 				
		    	for (i = 0; i < width; i++) {
					index = fis.read();
					// Each byte is an index into colorTableValues, which readColorTable fills.
					pixels[j * width + i] = colorTableValues[index];
		    	}
	    	
				// Throwaway padding bytes
				for (int k = 0; k < padding; k++){
					fis.read();
				}	    
			}
		}
		else {	  
			if (noOfBitsPerPixel == 4) {
				// 4 bits per pixel => two pixels in each byte
			
				int index = 0;
				byte b1, b2;
				int k;
			
				for (j = (height-1); j >= 0; j--) {
					
					for (i = 0; i < width; i+=2) {
						
						// Use bitmasking to get the first nibble of the read byte
						index = fis.read();
						// The high nibble holds the left pixel of the pair.
						b1 = (byte)((index>>4) & 0x0F);
						pixels[j * width + i] = colorTableValues[b1];
		  				
						b2 = (byte)(index & 0x0F);
						// With an odd width the low nibble of the last byte in a row is filler.
						if (i != width-1) {
							// Make sure you are not at the last pixel
		  					pixels[j * width + (i+1)] = colorTableValues[b2];
		  				}
		  			}
					
					// Throwaway padding bytes
					for(k = 0; k < padding; k++) {
		  				fis.read();
					}	    
				}	
			}
		}
	}	
  } // end readColorData
  
//-------------------------------------------------------------------------
  private void readColorTable() throws java.io.IOException {
    int r, g, b;
    int i;
    
    // Entry count comes from the gap between headers and data. Example: dataOffset 118 gives 16
    // entries.
    int noOfEntries = (dataOffset - DATA_OFFSET) / 4;
    
    colorTableValues = new int[noOfEntries];
    
    for (i = 0; i < noOfEntries; i++){
		
		b = fis.read();
		g = fis.read();
		r = fis.read();
		// Discards the reserved fourth byte of each entry.
		fis.read();
		
		if (b == -1)
	  		b = 0;
		if (g == -1)
	  		g = 0;
		if (r == -1)
	  		r = 0;
		
		colorTableValues[i] = (0xFF000000) | (r << 16) | (g << 8) | b;
	}
	
    
  } // end readColorTable
  
//-------------------------------------------------------------------------
  private int readDoubleWord() throws java.io.IOException {
    int[] bytes = new int[4];
    
    // Stop reading at the end of the stream
    if ((bytes[0] = fis.read()) != -1 &&
	(bytes[1] = fis.read()) != -1 &&
	(bytes[2] = fis.read()) != -1)
      bytes[3] = fis.read();
    
    // Little-endian: bytes[0] is the least significant byte.
    return (bytes[3] << 24) | (bytes[2] << 16) |
                    		 (bytes[1] << 8) | 
                    		 bytes[0];
  } // end readDoubleWord

//-------------------------------------------------------------------------
  /* 
   * Load the object from an ObjectInputStream and recreate the
   * input image from the stored pixels.
   */
  private void readObject(java.io.ObjectInputStream stream) throws java.lang.ClassNotFoundException, java.io.IOException {
    stream.defaultReadObject();

    if (pixels != null) {
      // Scan width equals width, so pixels must hold width*height values.
      fieldInputImage = java.awt.Toolkit.getDefaultToolkit().createImage(new java.awt.image.MemoryImageSource(width, height, pixels, 0, width));
      // oldResult refers to the same image object.
      oldResult = fieldInputImage;
    }
  } // end readObject 

//-------------------------------------------------------------------------
  private void readSignature() throws java.io.IOException {
    // first read in the two byte signature
    fis.read();
    // The two bytes are skipped without checking their value.
    fis.read(); 
  }
   
//-------------------------------------------------------------------------
  public void removeEncodingErrorListener(EncodingErrorListener deleteListener) {
  	if (aEncodingErrorListener != null) {
      aEncodingErrorListener.removeElement(deleteListener);
    }
  } // end removeEncodingErrorListener

//-------------------------------------------------------------------------
  public void removeEncodingListener(EncodingListener deleteListener) {
  	if (aEncodingListener != null) {
      aEncodingListener.removeElement(deleteListener);
    }
  } // end removeEncodingListener

//-------------------------------------------------------------------------
  public void removeFocusListener(java.awt.event.FocusListener deleteListener) {
    aFocusListener = java.awt.AWTEventMulticaster.remove(aFocusListener, deleteListener);
  } // end removeFocusListener

  /**
   * Set the "filename" property for this class.
   */
  public void setFilename(String newFilename) {
    String oldFilename = fieldFilename;

    // Only null or names ending in ".bmp" in any case after trimming are taken; other names are
    // ignored, with no event fired.
    if(newFilename == null || newFilename.trim().toLowerCase().endsWith(".bmp")) {
    	fieldFilename = newFilename;
    
	    // The event fires before the automatic action, so listeners already see the new name.
	    firePropertyChange("filename", oldFilename, newFilename);
    	
	    if (getAutoAction())
	      triggerAction();
	} // end if	
  } // end setFilename
  
  /**
   * Set the "image" property for this class.
   */
  public void setImage(java.awt.Image newImage) {
    java.awt.Image oldImage = fieldInputImage;
    fieldInputImage = newImage;

    firePropertyChange("image", oldImage, newImage);
  } // end setImage
	
//-------------------------------------------------------------------------
	private void writeColorData() throws java.io.IOException {
	
		int i, j, k;
		
		if (noOfBitsPerPixel == 24){
		// For 24 bits per pixel, no color table is written
		// We write out color data in blue-green-red order
			
			int[] pixels = ict.pixels;
			
			// Packed RGB value of the pixel
			int pValue;
			byte b,g,r;
			byte [] array;
			
			// Rows go out bottom first to match the BMP layout.
			for (j = (height-1); j >= 0; j--) {
				
				for (i = 0; i < width; i++) {
					pValue = pixels[j * width + i];
					
					// Alpha is dropped, and channels are written blue, green, red.
					b = (byte)(pValue & 0x000000FF);
					g = (byte)((pValue >> 8) & 0x000000FF);
					r = (byte)((pValue >> 16) & 0x000000FF);
					
					array = new byte[3];
					array[0] = b;
					array[1] = g;
					array[2] = r;
					
					fos.write(array);
				}
				
				// Write the padding bytes
				for (k = 0; k < padding; k++){
		    		fos.write(0);
				}	
			}
		}
		else
		if (noOfBitsPerPixel == 8) {
		// 8 bits per pixel, no compression:
		// we only write out the index color values
		
			byte[] pixelIndices = ict.pixelIndices;
			
			byte[] array;
			
			for (j = (height-1); j >= 0; j--) {
				array = new byte[width];
				
				for (i = 0; i < width; i++) {
					// Indices above 127 are negative as Java bytes, but write keeps the low 8
					// bits.
					array[i] = pixelIndices[j * width + i];
				}
				
				fos.write(array);
				
				for (k = 0; k < padding; k++){
					fos.write(0);
				}	
			}
		}
		else {	 
			if (noOfBitsPerPixel == 4) {
		
				// For 4 bitsPerPixel, we use nibbles to store the color data
				int byteIndex = 0;
				// Number of bytes needed to represent one row of pixels
				// without any padding
				int bytesPerRow = 0;
				// byte that holds the nibble(s) that we will write out
				byte byteToWrite;
				
				// Bytes per row before padding. Example: width 5 gives 3.
				if (width % 2 == 0)
					// width*4 -> bits, 8 -> bits/byte
					bytesPerRow = (width)/2;
				else
					bytesPerRow = (width + 1)/2;
				
				byte pValue, qValue;
				byte[] pixelIndices = ict.pixelIndices;
				byte[] array;
				
				for (j = (height-1); j >= 0; j--) {
					array = new byte[bytesPerRow];
					byteIndex = 0;
					
					for (i = 0; i < width; i+=2) {
					
						pValue = pixelIndices[j * width + i];
						if (i != width-1){
							qValue = pixelIndices[j * width + (i+1)];
						}
						else{
							// Filler nibble for an odd width.
							qValue = 0;
						}
						
						// After the cast only the low four bits of pValue survive, shifted into
						// the high nibble.
						pValue = (byte)(pValue << 4);
						// qValue has to be within 0..15, because a negative byte would sign-extend
						// and overwrite the high nibble.
						byteToWrite = (byte)(pValue | qValue);
							
						array[byteIndex] = byteToWrite;

						byteIndex = byteIndex + 1;
					}
				
					fos.write(array);
					
					for (k = 0; k < padding; k++){
			    		fos.write(0);
					}	
				}	
					
			}
		}	
	} // end writeColorData
  
//-------------------------------------------------------------------------
	private void writeColorTable() throws java.io.IOException {
    
		int i;
		
		byte[] pixelIndexValues = ict.pixelIndexValues;
		byte b,g,r;
		
		for (i = 0; i < noOfColorTableEntries; i++) {
			// pixelIndexValues holds red, green, blue triples, so it needs 3 *
			// noOfColorTableEntries bytes; the file wants blue, green, red, then 0.
			b = pixelIndexValues[i * 3 + 2];
			g = pixelIndexValues[i * 3 + 1];
			r = pixelIndexValues[i * 3 + 0];
		
			byte[] array = new byte[4];
			array[0] = b;
			array[1] = g;
			array[2] = r;
			array[3] = 0;
			
			fos.write(array);
		}
	} // end writeColorTable

//-------------------------------------------------------------------------
  /**
   * Writes a doubleword.
   */
  private void writeDoubleWord(int dw) throws java.io.IOException {
	// Low byte first. Example: 118 is written as 76 00 00 00 in hex. The mask makes the
	// sign-extending shift harmless.
	byte b1 = (byte)(dw & 0x000000FF);
	byte b2 = (byte)((dw >> 8) & 0x000000FF);
	byte b3 = (byte)((dw >> 16) & 0x000000FF);
	byte b4 = (byte)((dw >> 24) & 0x000000FF);
	
	byte[] array = new byte[4];
	array[0] = b1;
	array[1] = b2;
	array[2] = b3;
	array[3] = b4;
	
	fos.write(array);
	
  } // end writeDoubleWord

//-------------------------------------------------------------------------
  	private void writeNoOfColorsUsed() throws java.io.IOException {
	
		// 24-bit output writes 0 here because no color table follows.
		if (noOfBitsPerPixel == 24){
			writeDoubleWord(0);
		}
		else{
			writeDoubleWord(noOfColorTableEntries);
		}
	} // end writeNoOfColorsUsed
  
//-------------------------------------------------------------------------
  /**
   * Load the pixels of the input image into the index color table,
   * then write the default fields to the ObjectOutputStream.
   */
  private void writeObject(java.io.ObjectOutputStream stream) throws java.io.IOException {
    // Load the pixels of the input image
    if (fieldInputImage != null) {
      // A bean that has not encoded yet has no ict. Pixels are loaded before default
      // serialization so that ict's state goes with the stream.
      if (ict == null) {
        ict = new IndexColorTable();
      }
      loadImage = ict.loadPixels(fieldInputImage);
      // readObject rebuilds the input image from these
      pixels = ict.pixels;
      width = ict.width;
      height = ict.height;
	
      if(loadImage != true) {
  	// the exception is created but not thrown
  	if (res == null) {
  	  res = java.util.ResourceBundle.getBundle("com.welmevan.imageconversion.BMPEncoder");
  	}
  	String imErrorString = res.getString("IMAGE_LOAD_ERROR");
	InterruptedException ie = new InterruptedException(imErrorString);
      }
    }
    
    // Serialization goes ahead even if loading the pixels failed.
    stream.defaultWriteObject();
  } // end writeObject

} // end Class BMPEncoder
