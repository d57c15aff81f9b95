/*
 * Drives each decoder and encoder bean into failure and checks that every failure reaches the
 * ActionErrorListeners as one event with the expected message code, while no TriggerNextAction
 * event fires. Errors and next actions are counted in fields shared by every bean that a test
 * registers through listen, so the assertions at the end of each test cover all the beans it ran.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertEquals;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * computeFunction's errors reach the ActionErrorListeners, and only successes trigger the next
 * action.
 */
public class ActionErrorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every error event heard from any listened bean, in arrival order; each test compares its
	 * size to the number of actions that had to fail.
	 */
	private final Vector errors = new Vector();
	/**
	 * Number of next-action events from all beans together; it stays zero while every action
	 * fails.
	 */
	private int nextActions;

	/**
	 * listen has to come before triggerAction, or the events of this run would go unheard.
	 */
	private void run(FunctionBean bean)
	{
		listen(bean);
		bean.triggerAction();
	}

	private void listen(FunctionBean bean)
	{
		bean.addActionErrorListener(new ActionErrorListener()
		{
			public void actionErrorCalled(ActionErrorEvent evt)
			{
				errors.addElement(evt);
			}
		});
		bean.addTriggerNextActionListener(new TriggerNextActionListener()
		{
			public void triggerNextActioncalled(TriggerNextActionEvent evt)
			{
				nextActions++;
			}
		});
	}

	/**
	 * Runs an encoder bean on the image and file name. The encoders share no type that has these
	 * setters.
	 */
	private FunctionBean encode(FunctionBean encoder, Image image, String filename) throws Exception
	{
		// Found through reflection on the runtime class, so each encoder's own public
		// setImage(Image) and setFilename(String) are called; an encoder without them ends the
		// test with NoSuchMethodException.
		encoder.getClass().getMethod("setImage", Image.class).invoke(encoder, image);
		encoder.getClass().getMethod("setFilename", String.class).invoke(encoder, filename);
		run(encoder);
		return encoder;
	}

	@Test
	public void missingFilesReachTheErrorListenersWithCode4() throws Exception
	{
		// The folder named none is never created, so every encoder fails to open its output file,
		// just as the decoders fail to open their missing input.
		String missingInput = new File(folder.getRoot(), "missing").getPath();
		String missingFolder = new File(folder.getRoot(), "none/out").getPath();
		Image image = Pictures.image(2, 2, Pictures.pixels(2, 2, 3));

		BMPDecoder bmpDecoder = new BMPDecoder();
		bmpDecoder.setFilename(missingInput + ".bmp");
		run(bmpDecoder);
		PCXDecoder pcxDecoder = new PCXDecoder();
		pcxDecoder.setFilename(missingInput + ".pcx");
		run(pcxDecoder);
		// Two decoders and five encoders make seven beans, hence the seven error events expected
		// below.
		BMPEncoder bmpEncoder = (BMPEncoder) encode(new BMPEncoder(), image, missingFolder + ".bmp");
		encode(new GIFEncoder(), image, missingFolder + ".gif");
		encode(new JPGEncoder(), image, missingFolder + ".jpg");
		encode(new PNGEncoder(), image, missingFolder + ".png");
		encode(new PCXEncoder(), image, missingFolder + ".pcx");

		assertEquals(7, errors.size());
		for (int i = 0; i < errors.size(); i++)
		{
			ActionErrorEvent error = (ActionErrorEvent) errors.elementAt(i);
			assertEquals(4, error.getMessageCode());
			// The event's message must be the message of the exception it carries.
			assertEquals(error.getCurrentException().getMessage(), error.getMessage());
		}
		assertEquals(0, nextActions);

		// The same encoder, now given a writable path: success adds no error and fires one next
		// action, so the earlier failure left the bean usable.
		bmpEncoder.setFilename(new File(folder.getRoot(), "out.bmp").getPath());
		bmpEncoder.triggerAction();
		assertEquals(7, errors.size());
		assertEquals(1, nextActions);
	}

	private void assertErrors(int count, int code)
	{
		assertEquals(count, errors.size());
		for (int i = 0; i < errors.size(); i++)
			assertEquals(code, ((ActionErrorEvent) errors.elementAt(i)).getMessageCode());
		assertEquals(0, nextActions);
	}

	@Test
	public void aNullFilenameIsReportedWithCode4() throws Exception
	{
		// With auto action on, setting the name runs the action
		JPGDecoder jpgDecoder = new JPGDecoder();
		// With auto action on, setFilename runs the action itself, so these beans get no
		// triggerAction call.
		jpgDecoder.setAutoAction(true);
		listen(jpgDecoder);
		jpgDecoder.setFilename(null);
		PNGDecoder pngDecoder = new PNGDecoder();
		pngDecoder.setAutoAction(true);
		listen(pngDecoder);
		pngDecoder.setFilename(null);
		assertErrors(2, 4);
	}

	@Test
	public void aFullDiskOrAnImageThatDoesNotLoadIsReportedWithCode2() throws Exception
	{
		File full = new File(folder.getRoot(), "full.png");
		// /dev/full opens but fails every write, so this PNG encoder fails while writing rather
		// than while opening; the test needs a system with /dev/full and symbolic links.
		Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
		encode(new PNGEncoder(), Pictures.image(2, 2, Pictures.pixels(2, 2, 3)), full.getPath());

		// What JPGDecoder gives for a missing file
		String out = new File(folder.getRoot(), "out").getPath();
		// Toolkit.getImage does not fail for a file that does not exist; the failure only shows
		// when an encoder loads the pixels, and that is reported with code 2, not the code 4 of a
		// missing file.
		Image broken = Toolkit.getDefaultToolkit().getImage(out + ".jpg");
		encode(new PNGEncoder(), broken, out + ".png");
		encode(new PCXEncoder(), broken, out + ".pcx");
		encode(new BMPEncoder(), broken, out + ".bmp");
		// One error from the full disk plus one from each of the three encoders given the broken
		// image.
		assertErrors(4, 2);
	}
}
