package com.welmevan.imageconversion;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PCXTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void greyPaletteAndTrueColourModesReadBack() throws Exception
	{
		int[] greys = new int[7 * 4];
		for (int i = 0; i < greys.length; i++)
			greys[i] = 0xFF000000 | (i * 37 % 256) * 0x010101;
		int[] palette = Pictures.pixels(8, 4, 40);
		int[] trueColour = Pictures.pixels(7, 4, 1000);

		// mode 0 greyscale with an odd and an even width, 1 palette, 2 24-bit
		int[] modes = { 0, 0, 1, 2 };
		int[] widths = { 7, 4, 8, 7 };
		int[][] inputs = { greys, greys, palette, trueColour };
		for (int i = 0; i < modes.length; i++)
		{
			int[] pixels = inputs[i];
			File file = new File(folder.getRoot(), i + ".pcx");
			PCXEncoder encoder = new PCXEncoder();
			encoder.setImage(Pictures.image(widths[i], pixels.length / widths[i], pixels));
			encoder.setMode(modes[i]);
			encoder.setFilename(file.getPath());
			encoder.triggerAction();

			PCXDecoder decoder = new PCXDecoder();
			decoder.setFilename(file.getPath());
			decoder.triggerAction();
			assertArrayEquals(pixels, Pictures.pixels(decoder.getImage()));
			assertArrayEquals(pixels, Pictures.pixels(decoder.read()));
		}
	}
}
