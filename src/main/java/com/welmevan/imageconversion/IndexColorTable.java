package com.welmevan.imageconversion;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.Serializable;

/**
 * Builds a palette and a per-pixel index array from the loaded pixels, so loadPixels must succeed
 * before createIndexColorTable runs.
 */
class IndexColorTable implements Serializable{
	private static final boolean DEBUG = false;
	
	/**
	 * Constructor for IndexColorTable.
	 */
	public IndexColorTable() {
		super();
	}
	
	int width, height;
	
	//pixels stored as int, each one an RGB triple
	int[] pixels; 

	//The pixel indices are stored as an array of bytes	
	byte[] pixelIndices;

	//The byte values representing the color components of the color indices.  Up to 256 entries allowed.
	byte[] pixelIndexValues;

	//How many bits are in each pixel index
	byte bitsPerPixel;

		
		
	//Creates an index color array for the pixels. Up to 256 colors are allowed		
	void createIndexColorTable() {
	
		//Create the array to hold our pixel indices
		pixelIndices = new byte[ pixels. length ] ;
		
		//Create the index color table with room for 256 entries.
		//Note that the order is RGB, not BGR.
		pixelIndexValues= new byte[ 256*3 ];
		
		int noOfColors=0;
		// This is a linear search per pixel, so cost grows with pixel count times distinct colors.
		// The table has 256 slots, so the input must hold at most 256 distinct colors.
		for (int i=0; i<pixels.length; i++) {
			//The order of the 4 bytes in the integer are U R G B from MSB to LSB
			//Note ignore the U
			byte R= (byte)((pixels[i]>>16)&255);
			byte G= (byte)((pixels[i]>>8)&255);			
			byte B= (byte)(pixels[i]&255);
			
			///If this color is in the table, then its current index is in colorIndex. The two arrays are "parallel"
			int colorIndex=0;
						
			for (colorIndex=0; colorIndex<noOfColors; colorIndex++){
				byte firstR = pixelIndexValues[colorIndex*3];
				byte firstG = pixelIndexValues[colorIndex*3+1];
				byte firstB = pixelIndexValues[colorIndex*3+2];
				
				if ((firstR == R) && (firstG == G) && (firstB == B)) {
					//The color is already in the table	
					break;
				
				}
			}
			// Indices above 127 wrap negative as bytes, so readers must mask with 0xFF. For
			// example, index 200 is stored as -56.
			pixelIndices[i] = (byte)colorIndex;
			// Reaching noOfColors means no match was found, so the new color takes the next free
			// slot, whose index was already stored above.
			if (colorIndex == noOfColors) {
				//If the color is not in the table, then we hit the end of the loop.  Add this color to the end
				pixelIndexValues[(colorIndex)*3] = R;
				pixelIndexValues[(colorIndex)*3+1] = G;
				pixelIndexValues[(colorIndex)*3+2] = B;
				
				noOfColors++;				
			}
		}
		bitsPerPixel = noOfBits(noOfColors);
		
		//Resize the index color table
		byte[] correctSizedPixelIndexValues = new byte[ (1<<bitsPerPixel)*3 ];
		System.arraycopy(pixelIndexValues, 0 , correctSizedPixelIndexValues, 0 , noOfColors*3);
		pixelIndexValues=correctSizedPixelIndexValues;
	}


  boolean handleImage(Image image) {
    MediaTracker tracker = new MediaTracker(new Panel()) ;	
			//MediaTracker(Component comp)
			//Creates a media tracker to track images for a given component.
    tracker.addImage(image, 0);

    try {
      tracker.waitForID(0);
    } catch (InterruptedException ex) {
			return false;
    }
    if (tracker.isErrorAny()) {
			return false;
    }

    // The size is valid only after the tracker has finished loading; before that, getWidth can
    // return -1.
    width  = image.getWidth(null);
    height = image.getHeight(null);
    tracker.removeImage(image) ;
		return true;
  }
  private boolean handlePixels(Image image, int x, int y, int w, int h) {

    pixels = new int[w * h];
    PixelGrabber grabber = new PixelGrabber(image, x, y, w, h, pixels, 0, w);
    // The default RGB model yields 0xAARRGGBB, so the top byte the color loop ignores is alpha.
    grabber.setColorModel(ColorModel.getRGBdefault());
    grabber.setHints(PixelGrabber.TOPDOWNLEFTRIGHT | 
                     PixelGrabber.SINGLEPASS);
								try{
							  grabber.startGrabbing();
							  grabber.grabPixels();
							}catch(InterruptedException ex)
							{
								return false;
							} 
								
    // An abort status means the pixel array may be incomplete, so loading reports failure.
    if ((grabber.getStatus() & ImageObserver.ABORT ) != 0){
      return false;
    }
		return true;
	}

	//Loads the size and the pixels of the image
	boolean loadPixels(Image image){ 
		if(!handleImage(image)) {return false;}
		// This must run after handleImage, because the grab region uses the width and height it
		// sets.
		if(!handlePixels(image, 0, 0, width, height)) {return false;}
		return true;
	}
	
	//Number of bits needed to contain value decimal
	private byte noOfBits(int decimal ) {

		// Counts the bits of the largest index, decimal-1. An input of 5 goes 4, 2, 1, 0, giving 3
		// bits. An input of 1 gives 1 bit, and 0 returns 0.
		byte bitsNeeded = 1;
		//Watch out for zero
		//or it'll go into infinite loop
		if(decimal-- == 0) {	return 0; }
		while ((decimal >>= 1) != 0){bitsNeeded++;}
		//When the value of number is 0, we have finished
		return bitsNeeded;
	}
	
}
