package com.welmevan.imageconversion;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Class <b>JpegSupport</b> compresses an image into a JPEG stream through the JPEG writer of
 * javax.imageio.
 */
class JpegSupport
{
	private Image image;
	private int quality;
	private OutputStream out;

	/**
	 * The quality is a percentage, 100 the best; values outside 0..100 count as the nearer end.
	 */
	public JpegSupport(Image image, int quality, OutputStream out)
	{
		this.image = image;
		this.quality = quality;
		this.out = out;
	}

	/**
	 * Write the image to the stream, which is left open.
	 */
	public void Compress() throws IOException
	{
		IndexColorTable ict = new IndexColorTable();

		if (!ict.loadPixels(image))
			throw new IOException("The image could not be loaded");

		BufferedImage rgb = new BufferedImage(ict.width, ict.height, BufferedImage.TYPE_INT_RGB);
		rgb.setRGB(0, 0, ict.width, ict.height, ict.pixels, 0, ict.width);

		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);

		// Closing the image stream flushes it into out without closing out
		ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		writer.setOutput(ios);
		writer.write(null, new IIOImage(rgb, null, null), param);
		ios.close();
		writer.dispose();
	}
}
