/*
 * Chains JPGDecoder to PNGEncoder and GIFDecoder to PCXEncoder through TriggerNextAction
 * listeners, each listener passing the decoder's image straight to its encoder, and checks that
 * both outputs keep the red left half and blue right half of a 40 by 30 picture. Colours are
 * compared with a tolerance, since JPEG is lossy.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A freshly decoded JPG or GIF, still loading, handed straight on to the PNG and PCX encoders.
 */
public class ChainTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final int RED = 0xFF0000, BLUE = 0x0000FF;

	/**
	 * Each of the three channels, taken a byte at a time by shift, may differ by at most 23.
	 */
	private static void assertColour(int expected, int pixel)
	{
		for (int shift = 0; shift < 24; shift += 8)
			assertTrue(Math.abs((expected >> shift & 0xFF) - (pixel >> shift & 0xFF)) < 24);
	}

	private static void assertHalves(int width, int height, int[] pixels)
	{
		assertEquals(width * height, pixels.length);
		// Index width + 5 is column 5 of row 1, in the red left half; width * height - 5 is column
		// 35 of the last row, in the blue half.
		assertColour(RED, pixels[width + 5]);
		assertColour(BLUE, pixels[width * height - 5]);
	}

	@Test
	public void decodedJpgAndGifEncodeToPngAndPcx() throws Exception
	{
		BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 40 * 30; i++)
			picture.setRGB(i % 40, i / 40, i % 40 < 20 ? RED : BLUE);
		File jpg = new File(folder.getRoot(), "in.jpg");
		File gif = new File(folder.getRoot(), "in.gif");
		ImageIO.write(picture, "jpg", jpg);
		ImageIO.write(picture, "gif", gif);

		final JPGDecoder jpgDecoder = new JPGDecoder();
		final GIFDecoder gifDecoder = new GIFDecoder();
		final PNGEncoder pngEncoder = new PNGEncoder();
		final PCXEncoder pcxEncoder = new PCXEncoder();
		File png = new File(folder.getRoot(), "out.png");
		File pcx = new File(folder.getRoot(), "out.pcx");
		// Output names are set before decoding, since the listeners run the encoders from within
		// the decoders' actions.
		pngEncoder.setFilename(png.getPath());
		pcxEncoder.setFilename(pcx.getPath());
		jpgDecoder.addTriggerNextActionListener(new TriggerNextActionListener()
		{
			public void triggerNextActioncalled(TriggerNextActionEvent evt)
			{
				pngEncoder.setImage(jpgDecoder.getImage());
				pngEncoder.triggerAction();
			}
		});
		gifDecoder.addTriggerNextActionListener(new TriggerNextActionListener()
		{
			public void triggerNextActioncalled(TriggerNextActionEvent evt)
			{
				pcxEncoder.setImage(gifDecoder.getImage());
				pcxEncoder.triggerAction();
			}
		});
		jpgDecoder.setFilename(jpg.getPath());
		jpgDecoder.triggerAction();
		gifDecoder.setFilename(gif.getPath());
		gifDecoder.triggerAction();

		// The PNG is read back through javax.imageio, the PCX through PCXDecoder.
		assertHalves(40, 30, Pictures.pixels(ImageIO.read(png)));
		PCXDecoder pcxDecoder = new PCXDecoder();
		pcxDecoder.setFilename(pcx.getPath());
		pcxDecoder.triggerAction();
		assertHalves(40, 30, Pictures.pixels(pcxDecoder.getImage()));
	}
}
