/*
 * Round trips pictures through the three modes of PCXEncoder and through PCXDecoder, checks that
 * the decoder skips scanline padding in hand-built files, that no run written by the encoder
 * crosses a scanline, and that too many colours or a missing file give no picture. Decoding is
 * checked both through getImage after triggerAction and through read.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;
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
		// Grey pixels: level i * 37 mod 256 copied into red, green and blue by multiplying with
		// 0x010101; i = 7 gives 259 % 256 = 3, so 0xFF030303.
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
			// read returns the picture directly, without running the action, and must hold the
			// same pixels.
			assertArrayEquals(pixels, Pictures.pixels(decoder.read()));
		}
	}

	private File encode(String name, int mode, int width, int[] pixels)
	{
		File file = new File(folder.getRoot(), name);
		PCXEncoder encoder = new PCXEncoder();
		encoder.setImage(Pictures.image(width, pixels.length / width, pixels));
		encoder.setMode(mode);
		encoder.setFilename(file.getPath());
		encoder.triggerAction();
		return file;
	}

	/**
	 * Writes a PCX file whose scanlines hold bytesPerLine bytes a plane, each as a run of one.
	 */
	private File write(String name, int width, int height, int planes, int bytesPerLine,
		byte[] data, byte[] palette) throws Exception
	{
		File file = new File(folder.getRoot(), name);
		// Manufacturer 10, version 5, encoding 1 and 8 bits a plane, then the last column and last
		// row at offsets 8 and 10, planes at 65 and bytes per line at 66; Xmin and Ymin stay 0 and
		// only the low byte of the last column is written.
		byte[] header = new byte[128];
		header[0] = 10;
		header[1] = 5;
		header[2] = 1;
		header[3] = 8;
		header[8] = (byte) (width - 1);
		header[10] = (byte) (height - 1);
		header[11] = (byte) ((height - 1) >> 8);
		header[65] = (byte) planes;
		header[66] = (byte) bytesPerLine;
		FileOutputStream out = new FileOutputStream(file);
		out.write(header);
		for (int i = 0; i < data.length; i++)
		{
			// 0xC1 has the top two bits set and a count of 1 in the low six, so each data byte is
			// written as a run of one, even values that would otherwise read as a run marker.
			out.write(0xC1);
			out.write(data[i]);
		}
		if (palette != null)
		{
			// The byte 12 announces the 768-byte palette at the end of the file.
			out.write(12);
			out.write(palette);
		}
		out.close();
		return file;
	}

	@Test
	public void thePaddingAtTheEndOfEachScanlineIsSkipped() throws Exception
	{
		// An odd width, with one byte of padding a plane, and more rows than the decoder's spare
		// room
		int width = 5, height = 400, line = 6;
		int[] pixels = new int[width * height];
		// For row y, red starts at 3y * line, green at (3y + 1) * line and blue at (3y + 2) *
		// line; the sixth byte of each stays zero as padding.
		byte[] planes = new byte[3 * line * height];
		byte[] indices = new byte[line * height];
		byte[] palette = new byte[768];
		for (int i = 0; i < palette.length; i++)
			palette[i] = (byte) (i * 7);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
			{
				// Index (x + y) % 256 takes its colour from palette entries 3 * index to 3 * index
				// + 2, so the planar file and the palette file encode the same pixels.
				int index = (x + y) % 256;
				int rgb = (palette[3 * index] & 255) << 16 | (palette[3 * index + 1] & 255) << 8
					| palette[3 * index + 2] & 255;
				pixels[y * width + x] = 0xFF000000 | rgb;
				indices[y * line + x] = (byte) index;
				for (int plane = 0; plane < 3; plane++)
					planes[(3 * y + plane) * line + x] = (byte) (rgb >> (16 - 8 * plane));
			}

		File[] files = { write("planes.pcx", width, height, 3, line, planes, null),
			write("palette.pcx", width, height, 1, line, indices, palette) };
		for (int i = 0; i < files.length; i++)
		{
			PCXDecoder decoder = new PCXDecoder();
			decoder.setFilename(files[i].getPath());
			decoder.triggerAction();
			assertArrayEquals(pixels, Pictures.pixels(decoder.getImage()));
			assertArrayEquals(pixels, Pictures.pixels(decoder.read()));
		}
	}

	@Test
	public void noRunCrossesTheEndOfAScanline() throws Exception
	{
		// One colour with equal red, green and blue, so every mode could run on across lines
		int width = 4, height = 3;
		int[] pixels = new int[width * height];
		java.util.Arrays.fill(pixels, 0xFF303030);
		// Planes for each mode: greyscale and palette use one, true colour three.
		int[] planes = { 1, 1, 3 };
		for (int mode = 0; mode < 3; mode++)
		{
			byte[] bytes = Files.readAllBytes(encode(mode + ".pcx", mode, width, pixels).toPath());
			int position = 0;
			// Walks the data after the 128-byte header: a byte with the top two bits set gives a
			// count in its low six bits and is followed by the value, any other byte is a single
			// pixel. position counts bytes over all planes, and a run must end within its
			// scanline; with width 4, a run starting at column 2 may hold at most 2.
			for (int i = 128; position < planes[mode] * width * height; i++)
			{
				int count = (bytes[i] & 0xC0) == 0xC0 ? bytes[i++] & 0x3F : 1;
				assertTrue("mode " + mode, position % width + count <= width);
				position += count;
			}
		}
	}

	@Test
	public void tooManyColoursAndUnreadableFilesGiveNoPicture() throws Exception
	{
		PCXEncoder encoder = new PCXEncoder();
		Vector errors = Pictures.errors(encoder);
		// Black and 256 other colours
		int[] pixels = Pictures.pixels(16, 17, 257);
		pixels[0] = 0xFF000000;
		encoder.setImage(Pictures.image(16, 17, pixels));
		encoder.setMode(1);
		encoder.setFilename(new File(folder.getRoot(), "many.pcx").getPath());
		encoder.triggerAction();
		assertEquals(1, errors.size());
		assertEquals(2, ((ActionErrorEvent) errors.elementAt(0)).getMessageCode());

		PCXDecoder decoder = new PCXDecoder();
		decoder.setFilename(new File(folder.getRoot(), "missing.pcx").getPath());
		// read gives null for a missing file instead of throwing.
		assertNull(decoder.read());
	}
}
