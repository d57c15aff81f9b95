package com.welmevan.imageconversion;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Class <b>PNGImageProducer</b> produces the image of a PNG stream. The stream is read with the
 * PNG reader of javax.imageio when the image is first produced, then closed; the pixels go to
 * every consumer in the default RGB model. A stream that is not a readable PNG ends each consumer
 * with an image error.
 */
class PNGImageProducer
	implements ImageProducer
{
	private InputStream in;
	private MemoryImageSource source;

	public PNGImageProducer(InputStream in)
	{
		this.in = in;
	}

	/*
	 * Read the stream on the first call. Returns false when it held no readable PNG.
	 */
	private synchronized boolean decode()
	{
		if (in != null)
		{
			ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
			try
			{
				reader.setInput(new MemoryCacheImageInputStream(in));
				BufferedImage image = reader.read(0);
				int width = image.getWidth();
				int height = image.getHeight();
				int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);

				source = new MemoryImageSource(width, height, ColorModel.getRGBdefault(),
				                               pixels, 0, width);
			}
			catch (IOException e)
			{
			}
			reader.dispose();
			FunctionBean.closeQuietly(in);
			in = null;
		}
		return source != null;
	}

	public void addConsumer(ImageConsumer ic)
	{
		if (decode())
			source.addConsumer(ic);
		else
			ic.imageComplete(ImageConsumer.IMAGEERROR);
	}

	public boolean isConsumer(ImageConsumer ic)
	{
		return decode() && source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic)
	{
		if (decode())
			source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		if (decode())
			source.requestTopDownLeftRightResend(ic);
	}
}
