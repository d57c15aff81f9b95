package com.welmevan.imageconversion;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Random;
import java.util.Vector;

/**
 * Test helper: makes pictures, reads back their pixels and collects a bean's errors.
 */
class Pictures
{
	/**
	 * Opaque pixels with exactly that many colours (the first pixels take one each), the rest
	 * chosen at random among them.
	 */
	static int[] pixels(int width, int height, int colours)
	{
		Random random = new Random(colours);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++)
		{
			int colour = i < colours ? i : random.nextInt(colours);
			pixels[i] = 0xFF000000 | (colour * 0x9E3779) & 0xFFFFFF;
		}
		return pixels;
	}

	static Image image(int width, int height, int[] pixels)
	{
		return Toolkit.getDefaultToolkit().createImage(
			new MemoryImageSource(width, height, pixels, 0, width));
	}

	/**
	 * Waits for the image and grabs its pixels in the default RGB model; null if it failed to load.
	 */
	static int[] pixels(Image image) throws InterruptedException
	{
		MediaTracker tracker = new MediaTracker(new Panel());
		tracker.addImage(image, 0);
		tracker.waitForID(0);
		if (tracker.isErrorAny())
			return null;
		int width = image.getWidth(null);
		int height = image.getHeight(null);
		int[] pixels = new int[width * height];
		new PixelGrabber(image, 0, 0, width, height, pixels, 0, width).grabPixels();
		return pixels;
	}

	static int[] pixels(BufferedImage image)
	{
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * The error events that the bean fires from now on.
	 */
	static Vector errors(FunctionBean bean)
	{
		final Vector errors = new Vector();
		bean.addActionErrorListener(new ActionErrorListener()
		{
			public void actionErrorCalled(ActionErrorEvent evt)
			{
				errors.addElement(evt);
			}
		});
		return errors;
	}
}
