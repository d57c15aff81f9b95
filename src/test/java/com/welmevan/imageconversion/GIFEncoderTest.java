/*
 * Writes pictures through GIFEncoder and reads them back with both javax.imageio and GIFDecoder,
 * which must give the exact pixels, including a picture large enough to fill the LZW code table
 * many times. A picture with more than 256 colours must end in an error event with code 2.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GIFEncoderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Last error heard; it stays null while every encode succeeds, and each encode call registers
	 * its listener on a fresh encoder.
	 */
	private ActionErrorEvent error;

	/**
	 * Encodes the pixels through GIFEncoder and returns the file, or null after an error event.
	 */
	private File encode(String name, int width, int height, int[] pixels) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		GIFEncoder encoder = new GIFEncoder();
		encoder.addActionErrorListener(new ActionErrorListener()
		{
			public void actionErrorCalled(ActionErrorEvent evt)
			{
				error = evt;
			}
		});
		encoder.setImage(Pictures.image(width, height, pixels));
		encoder.setFilename(file.getPath());
		encoder.triggerAction();
		return error == null ? file : null;
	}

	private void assertReadBack(File file, int[] pixels) throws Exception
	{
		// Both readers must agree with the input pixel for pixel, since GIF here is lossless.
		assertArrayEquals(pixels, Pictures.pixels(ImageIO.read(file)));
		GIFDecoder decoder = new GIFDecoder();
		decoder.setFilename(file.getPath());
		decoder.triggerAction();
		assertArrayEquals(pixels, Pictures.pixels(decoder.getImage()));
	}

	@Test
	public void encodedPicturesReadBackExactly() throws Exception
	{
		int[] colours = { 1, 2, 17 };
		for (int i = 0; i < colours.length; i++)
		{
			int[] pixels = Pictures.pixels(9, 5, colours[i]);
			assertReadBack(encode(colours[i] + ".gif", 9, 5, pixels), pixels);
		}
	}

	@Test
	public void fullCodeTableIsClearedAndTooManyColoursIsAnError() throws Exception
	{
		// 90000 random indices into 256 colours fill the 4096 codes many times over
		int[] pixels = Pictures.pixels(300, 300, 256);
		assertReadBack(encode("full.gif", 300, 300, pixels), pixels);

		// 300 colours exceed the 256 entries of a GIF colour table, so encode returns null and the
		// event is left in error.
		assertNull(encode("many.gif", 20, 20, Pictures.pixels(20, 20, 300)));
		assertEquals(2, error.getMessageCode());
	}
}
