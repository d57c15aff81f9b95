/*
 * Round trips pictures through BMPEncoder and BMPDecoder and checks the files against
 * javax.imageio: the bit depth chosen for a colour count, row padding, refusal of 1-bit files,
 * when the decoder announces a new result, and Java serialization of beans that hold a picture.
 * Each test writes its files into a JUnit temporary folder that is removed afterwards.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BMPTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The height is derived from the pixel count, so pixels.length must be a multiple of width.
	 */
	private File encode(BMPEncoder encoder, String name, int width, int[] pixels)
	{
		File file = new File(folder.getRoot(), name);
		encoder.setImage(Pictures.image(width, pixels.length / width, pixels));
		encoder.setFilename(file.getPath());
		encoder.triggerAction();
		return file;
	}

	private BMPDecoder decode(BMPDecoder decoder, File file)
	{
		decoder.setFilename(file.getPath());
		decoder.triggerAction();
		return decoder;
	}

	/**
	 * A deep copy through Java serialization; the bean and everything it holds must be
	 * Serializable, or writeObject throws NotSerializableException.
	 */
	private Object copy(Object bean) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(bean);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void fourEightAndTwentyFourBitFilesReadBack() throws Exception
	{
		// An odd width, so that every row is padded
		int[] colours = { 16, 256, 1000 };
		int[] bits = { 4, 8, 24 };
		for (int i = 0; i < colours.length; i++)
		{
			int[] pixels = Pictures.pixels(37, 31, colours[i]);
			File file = encode(new BMPEncoder(), colours[i] + ".bmp", 37, pixels);

			// Byte 28 of a BMP file is the low byte of the bits-per-pixel field of the info
			// header, so 16 colours must give 4, 256 give 8 and 1000 give 24.
			assertEquals(bits[i], Files.readAllBytes(file.toPath())[28]);
			assertArrayEquals(pixels, Pictures.pixels(decode(new BMPDecoder(), file).getImage()));
			// Reading the same file with javax.imageio checks that the file is standard BMP and
			// not only something this decoder understands.
			assertArrayEquals(pixels, Pictures.pixels(ImageIO.read(file)));
		}
	}

	@Test
	public void aOneBitFileIsAnErrorAndNoBlankPicture() throws Exception
	{
		// TYPE_BYTE_BINARY makes ImageIO write a 1-bit BMP, as the check of byte 28 confirms.
		BufferedImage binary = new BufferedImage(9, 3, BufferedImage.TYPE_BYTE_BINARY);
		binary.setRGB(1, 1, 0xFFFFFFFF);
		File file = new File(folder.getRoot(), "one.bmp");
		ImageIO.write(binary, "bmp", file);
		assertEquals(1, Files.readAllBytes(file.toPath())[28]);

		BMPDecoder decoder = new BMPDecoder();
		Vector errors = Pictures.errors(decoder);
		decode(decoder, file);
		assertEquals(1, errors.size());
		assertEquals(2, ((ActionErrorEvent) errors.elementAt(0)).getMessageCode());
		// The failed decode leaves no image at all.
		assertNull(decoder.getImage());
	}

	@Test
	public void resultChangeIsHeardOnlyForOtherPixels() throws Exception
	{
		final Vector results = new Vector();
		BMPDecoder decoder = new BMPDecoder();
		decoder.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Only fieldResult events are collected; any other property the bean announces is
				// ignored.
				if (evt.getPropertyName().equals("fieldResult"))
					results.addElement(evt.getNewValue());
			}
		});
		File first = encode(new BMPEncoder(), "first.bmp", 5, Pictures.pixels(5, 4, 3));
		File second = encode(new BMPEncoder(), "second.bmp", 5, Pictures.pixels(5, 4, 7));

		decode(decoder, first);
		assertEquals(1, results.size());
		assertSame(decoder.getImage(), results.lastElement());
		decode(decoder, second);
		assertEquals(2, results.size());
		assertSame(decoder.getImage(), results.lastElement());
		// Decoding the second file again gives the same pixels, so no new fieldResult event fires
		// and the count stays at 2.
		decoder.triggerAction();
		assertEquals(2, results.size());
	}

	@Test
	public void beansHoldingAPictureSurviveSerialization() throws Exception
	{
		int[] pixels = Pictures.pixels(7, 3, 5);
		BMPEncoder encoder = new BMPEncoder();
		File first = encode(encoder, "first.bmp", 7, pixels);
		// The decoder is copied after it decoded, so its image has to come through serialization
		// with all its pixels.
		BMPDecoder decoder = (BMPDecoder) copy(decode(new BMPDecoder(), first));
		assertArrayEquals(pixels, Pictures.pixels(decoder.getImage()));

		encoder = (BMPEncoder) copy(encoder);
		File second = new File(folder.getRoot(), "second.bmp");
		encoder.setFilename(second.getPath());
		encoder.triggerAction();
		// The copied encoder still holds the picture, so writing again must give the first file
		// byte for byte.
		assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(second.toPath()));
	}

	private void assertCopyWrites(BMPEncoder encoder, int width, int[] pixels) throws Exception
	{
		// The file name carries the width, so the two calls made by one test write separate files.
		BMPEncoder copied = (BMPEncoder) copy(encoder);
		File file = new File(folder.getRoot(), "copied" + width + ".bmp");
		copied.setFilename(file.getPath());
		copied.triggerAction();
		// Read through javax.imageio, so the width and pixels compared are those stored in the
		// file.
		BufferedImage read = ImageIO.read(file);
		assertEquals(width, read.getWidth());
		assertArrayEquals(pixels, Pictures.pixels(read));
	}

	@Test
	public void encoderSerializesThePictureItHoldsWhenWritten() throws Exception
	{
		// Never encoded
		int[] pixels = Pictures.pixels(13, 7, 6);
		BMPEncoder encoder = new BMPEncoder();
		encoder.setImage(Pictures.image(13, 7, pixels));
		assertCopyWrites(encoder, 13, pixels);

		// Picture changed after the last encode
		encode(encoder, "ten.bmp", 10, Pictures.pixels(10, 10, 4));
		// After a 10 by 10 picture was encoded, a 20 by 6 one is set; the copy must write the new
		// picture, width 20, and not the one last encoded.
		pixels = Pictures.pixels(20, 6, 300);
		encoder.setImage(Pictures.image(20, 6, pixels));
		assertCopyWrites(encoder, 20, pixels);

		// A picture that cannot be loaded is no bar to writing the bean
		encoder.setImage(Toolkit.getDefaultToolkit().createImage(
			new File(folder.getRoot(), "missing.png").getPath()));
		// Only serialization is checked here: copy must not throw although this image never loads.
		copy(encoder);
	}
}
