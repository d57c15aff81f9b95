/*
 * Checks JPGEncoder against the gradient picture built in the constructor: its size and mean
 * channel error when read back through javax.imageio and JPGDecoder, and that a higher quality
 * gives a larger file with less error.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JPGEncoderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int WIDTH = 64, HEIGHT = 48;
	private final int[] pixels = new int[WIDTH * HEIGHT];

	/**
	 * Red rises by 4 a column and green by 5 a row, so no channel passes 255: column 63 gives 252
	 * and row 47 gives 235, while blue stays at 128.
	 */
	public JPGEncoderTest()
	{
		// Smooth gradients, which JPEG keeps close
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = 0xFF000000 | (i % WIDTH * 4) << 16 | (i / WIDTH * 5) << 8 | 128;
	}

	private JPGEncoder encoder(File file)
	{
		JPGEncoder encoder = new JPGEncoder();
		encoder.setImage(Pictures.image(WIDTH, HEIGHT, pixels));
		encoder.setFilename(file.getPath());
		return encoder;
	}

	/**
	 * Mean difference per colour channel between the input pixels and these.
	 */
	private double meanError(int[] read)
	{
		// Sums the absolute difference of all three channels of every pixel, then divides by three
		// times the pixel count.
		double sum = 0;
		for (int i = 0; i < pixels.length; i++)
			for (int shift = 0; shift < 24; shift += 8)
				sum += Math.abs((read[i] >> shift & 0xFF) - (pixels[i] >> shift & 0xFF));
		return sum / pixels.length / 3;
	}

	@Test
	public void autoActionQualityWritesAFileThatReadsBackClose() throws Exception
	{
		File file = new File(folder.getRoot(), "x.jpg");
		JPGEncoder encoder = encoder(file);
		// With auto action on, setQuality itself writes the file, as no triggerAction follows.
		encoder.setAutoAction(true);
		encoder.setQuality(75);

		BufferedImage read = ImageIO.read(file);
		assertEquals(WIDTH, read.getWidth());
		assertEquals(HEIGHT, read.getHeight());
		assertTrue(meanError(Pictures.pixels(read)) < 3);

		JPGDecoder decoder = new JPGDecoder();
		decoder.setFilename(file.getPath());
		decoder.triggerAction();
		Image image = decoder.getImage();
		assertTrue(meanError(Pictures.pixels(image)) < 3);
		assertEquals(WIDTH, image.getWidth(null));
	}

	@Test
	public void higherQualityGivesALargerFileAndSmallerError() throws Exception
	{
		File low = new File(folder.getRoot(), "low.jpg");
		File high = new File(folder.getRoot(), "high.jpg");
		JPGEncoder encoder = encoder(low);
		encoder.setQuality(10);
		encoder.triggerAction();
		encoder = encoder(high);
		encoder.setQuality(90);
		encoder.triggerAction();

		// Quality 10 against 90 of the same picture.
		assertTrue(high.length() > low.length());
		assertTrue(meanError(Pictures.pixels(ImageIO.read(high)))
			< meanError(Pictures.pixels(ImageIO.read(low))));
	}
}
