/*
 * Checks that PNGDecoder turns PNG files back into exactly the pixels written. Files come from
 * PNGEncoder and from ImageIO with per-pixel alpha. It also checks how the decoder answers a file
 * that is not a picture and a path with no file. Each case goes through decode, which drives the
 * decoder as a bean user would.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PNGDecoderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs one decoding through the bean's filename property and triggerAction, then returns
	 * whatever image the decoder holds afterwards.
	 */
	private Image decode(File file)
	{
		PNGDecoder decoder = new PNGDecoder();
		decoder.setFilename(file.getPath());
		decoder.triggerAction();
		return decoder.getImage();
	}

	@Test
	public void decodesEncoderAndImageioFilesExactly() throws Exception
	{
		int[] pixels = Pictures.pixels(13, 7, 50);
		File encoded = new File(folder.getRoot(), "encoded.png");
		PNGEncoder encoder = new PNGEncoder();
		encoder.setImage(Pictures.image(13, 7, pixels));
		encoder.setFilename(encoded.getPath());
		encoder.triggerAction();
		assertArrayEquals(pixels, Pictures.pixels(decode(encoded)));

		// Transparency comes through in the default RGB model
		BufferedImage argb = new BufferedImage(13, 7, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < pixels.length; i++)
			argb.setRGB(i % 13, i / 13, pixels[i] & (i * 19 << 24 | 0xFFFFFF));
		File transparent = new File(folder.getRoot(), "transparent.png");
		ImageIO.write(argb, "png", transparent);
		assertArrayEquals(Pictures.pixels(argb), Pictures.pixels(decode(transparent)));
	}

	@Test
	public void unreadableFileEndsInErrorAndMissingFileGivesNoImage() throws Exception
	{
		File text = folder.newFile("text.png");
		FileWriter writer = new FileWriter(text);
		writer.write("not a picture\n");
		writer.close();

		// Text that is not a PNG still yields an Image object, so the test tracks its loading for
		// up to ten seconds and expects the error flag.
		Image image = decode(text);
		assertNotNull(image);
		MediaTracker tracker = new MediaTracker(new Panel());
		tracker.addImage(image, 0);
		tracker.waitForID(0, 10000);
		assertTrue(tracker.isErrorID(0));

		// A path with nothing behind it gives null rather than an image.
		assertNull(decode(new File(folder.getRoot(), "missing.png")));
	}
}
