package com.welmevan.imageconversion;

import static org.junit.Assert.assertEquals;

import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.awt.Image;
import java.io.File;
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

	private final Vector errors = new Vector();
	private int nextActions;

	private void run(FunctionBean bean)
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
		bean.triggerAction();
	}

	@Test
	public void missingFilesReachTheErrorListenersWithCode4() throws Exception
	{
		String missingInput = new File(folder.getRoot(), "missing").getPath();
		String missingFolder = new File(folder.getRoot(), "none/out").getPath();
		Image image = Pictures.image(2, 2, Pictures.pixels(2, 2, 3));

		BMPDecoder bmpDecoder = new BMPDecoder();
		bmpDecoder.setFilename(missingInput + ".bmp");
		run(bmpDecoder);
		PCXDecoder pcxDecoder = new PCXDecoder();
		pcxDecoder.setFilename(missingInput + ".pcx");
		run(pcxDecoder);
		BMPEncoder bmpEncoder = new BMPEncoder();
		bmpEncoder.setImage(image);
		bmpEncoder.setFilename(missingFolder + ".bmp");
		run(bmpEncoder);
		GIFEncoder gifEncoder = new GIFEncoder();
		gifEncoder.setImage(image);
		gifEncoder.setFilename(missingFolder + ".gif");
		run(gifEncoder);
		JPGEncoder jpgEncoder = new JPGEncoder();
		jpgEncoder.setImage(image);
		jpgEncoder.setFilename(missingFolder + ".jpg");
		run(jpgEncoder);

		assertEquals(5, errors.size());
		for (int i = 0; i < errors.size(); i++)
		{
			ActionErrorEvent error = (ActionErrorEvent) errors.elementAt(i);
			assertEquals(4, error.getMessageCode());
			assertEquals(error.getCurrentException().getMessage(), error.getMessage());
		}
		assertEquals(0, nextActions);

		bmpEncoder.setFilename(new File(folder.getRoot(), "out.bmp").getPath());
		bmpEncoder.triggerAction();
		assertEquals(5, errors.size());
		assertEquals(1, nextActions);
	}
}
