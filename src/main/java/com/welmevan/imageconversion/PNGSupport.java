package com.welmevan.imageconversion;

import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class <b>PNGSupport</b> provides support for the generation of bitmaps in the
 * W3C PNG file format, Portable Network Graphics.
 * PNG is 8-bit, 16-bit may be incorrect.
 *
 * See AWT Methods:
 * 1) Toolkit: getImage(),createImage(), prepareImage()
 * 2) Image: getWidth(),getHeight(),getSource(),getGraphics()
 * 3) ImageProducer startProduction(), ImageConsumer,
 * 4) PixelGrabber grabPixel,
 * 5) MemoryImageSource
 * 6) MediaTracker,MediaEntry,addImage,checkAll,checkID,checkErrorID,
 *      getErrorsAny,waitForAll,waitForID
 */
class PNGSupport
        implements ImageObserver
{
	/**
	 * Upper bound on data bytes per IDAT chunk; PNG chunk lengths must stay below 2^31.
	 */
	private static final int MAX_IDAT_SIZE = 2000000000;

	public PNGSupport()
	{
	}


	/**
	 * Required by the ImageObserver interface; always returns true.
	 */
	public boolean imageUpdate(Image img,int infoflags,int x,int y,int width,
	                           int height)
	{
		return (true);
	}

	/**
	 * Add the check sum to a chunk.
	 * Set the length of the data
	 */
	private void writeChunk(DataOutputStream dos,ByteArray chunk) throws IOException
	{
		// CRC is added before the length, so the length stays out of the checksum; length counts
		// only data, excluding 4-byte type and CRC.
		chunk.append(chunk.getCRC());
		chunk.prepend(chunk.length() - 8);
		chunk.output(dos);
	}

	/*
	 * Grab pixels
	 * Compress the pixel data.
	 * Output as many chunks as needed
	 */
	private void writeData(Image image,DataOutputStream dos) throws IOException
	{
		int width,height;
		width = image.getWidth(this);
		height = image.getHeight(this);

		int pixels[] = new int[width * height];
		PixelGrabber pixelgrabber = new PixelGrabber(image,0,0,width,height,
		                                             pixels,0,width);
		try
		{
			pixelgrabber.grabPixels();
		}
		catch(InterruptedException e)
		{
			// The pixels may be only partly grabbed, so nothing is written from them.
			Thread.currentThread().interrupt();
			throw new java.io.InterruptedIOException("Interrupted while grabbing the pixels");
		}

		// Filtering...
		int filter_type = 0;
		// one filter byte per row plus three bytes (RGB) per pixel
		byte buf[] = new byte[(height * width * 3) + height * 1];
		int index = 0;

		for(int i = 0;i < height;i++)
		{
			// Filter type 0 (None) leads each scanline, so the RGB bytes follow unchanged.
			buf[index++] = (byte) filter_type;
			for(int j = 0;j < width;j++)
			{
				// Default ARGB ints; alpha is dropped to match color type 2. A 2x2 image fills
				// 2*(1+2*3)=14 bytes.
				buf[index] = (byte) ((pixels[(i * width + j)] >> 16) & 0xff);
				buf[index + 1] = (byte) ((pixels[(i * width + j)] >> 8) & 0xff);
				buf[index + 2] = (byte) (pixels[(i * width + j)] & 0xff);
				index += 3;
			}
		}

		ByteArray pngidat = new ByteArray();

		pngidat.append(buf);
		pngidat.compress();
		writeDataChunks(dos,pngidat);
	}

	/*
	 * Write the data as IDAT chunks of at most MAX_IDAT_SIZE bytes each.
	 */
	private void writeDataChunks(DataOutputStream dos,ByteArray pngidat) throws IOException
	{
		// Each pass must shrink pngidat through getBytes, or this loop never ends.
		while(pngidat.length() > 0)
		{
			ByteArray ibuf = new ByteArray("IDAT");

			ibuf.append(pngidat.getBytes(MAX_IDAT_SIZE));
			writeChunk(dos,ibuf);
		}
	}

	/*
	 * Write the IHDR chunk
	 */
	private void writeHeader(Image image,DataOutputStream dos) throws IOException
	{
		ByteArray ihdr = new ByteArray("IHDR");

		ihdr.append(image.getWidth(this)); /* Image width   */
		ihdr.append(image.getHeight(this)); /* Image height  */
		// Bit depth 8 with color type 2 gives the three bytes per pixel that writeData packs.
		ihdr.append((byte) 8); /* Bit depth     */
		ihdr.append((byte) 2); /* Color type    */
		ihdr.append((byte) 0); /* Compression   */
		ihdr.append((byte) 0); /* Filter method */
		ihdr.append((byte) 0); /* Interlace method */

		writeChunk(dos,ihdr);
	}

	/**
	 * Write a .png file with width,height & pixel data from image
	 * object. An IOException is passed on to the caller.
	 */
	public void writePNG(Image image,String file) throws IOException
	{
		DataOutputStream dos = null;
		try
		{
			dos = new DataOutputStream(
			        new FileOutputStream(file));

			// The size is read from the image, so wait until it has loaded.
			if (!new IndexColorTable().handleImage(image))
				throw new IOException("The image could not be loaded");
			// PNG requires this order: signature, IHDR, IDAT chunks, IEND.
			writeSignature(dos);
			writeHeader(image,dos);
			writeData(image,dos);
			writeTrailer(dos);

			dos.close();
		}
		finally
		{
			// Also closes the file when writing failed
			FunctionBean.closeQuietly(dos);
		}
	}

	private void writeSignature(DataOutputStream dos) throws IOException
	{
		// Fixed PNG signature; it must be the first bytes of the file.
		byte signature[] = { (byte) 137,(byte) 80,(byte) 78,(byte) 71,
		                     (byte) 13,(byte) 10,(byte) 26,(byte) 10 };
		(new ByteArray(signature)).output(dos);
	}

	/*
	 * Create and write the IEND chunk
	 */
	private void writeTrailer(DataOutputStream dos) throws IOException
	{
		// IEND carries no data, so its length field is 0.
		ByteArray iend = new ByteArray("IEND");

		writeChunk(dos,iend);
	}
}
