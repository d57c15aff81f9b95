/*
 * Checks the order in which beans fire their events, by having every listener append a labelled
 * entry to one shared log. The encoder half starts with no image or filename set and supplies both
 * from the fetch-arguments listener during triggerAction. The decoder half never calls
 * triggerAction and relies on auto action to decode when a filename is set.
 */
package com.welmevan.imageconversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.welmevan.imageconversion.event.DecodingEvent;
import com.welmevan.imageconversion.event.DecodingListener;
import com.welmevan.imageconversion.event.EncodingEvent;
import com.welmevan.imageconversion.event.EncodingListener;
import com.welmevan.imageconversion.event.FetchArgumentsEvent;
import com.welmevan.imageconversion.event.FetchArgumentsListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FunctionBean's pipeline as users wire it: fetch arguments, start, over, next action.
 */
public class PipelineTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by both halves and cleared between them, so each assertion sees only one bean's
	 * entries.
	 */
	private final Vector log = new Vector();

	private void listen(FunctionBean bean, final String name)
	{
		bean.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Other property changes are left out, so the log records only the moment the
				// filename is set.
				if (evt.getPropertyName().equals("filename"))
					log.addElement(name + " filename");
			}
		});
		bean.addTriggerNextActionListener(new TriggerNextActionListener()
		{
			public void triggerNextActioncalled(TriggerNextActionEvent evt)
			{
				log.addElement(name + " next");
			}
		});
	}

	@Test
	public void beansRunTheirListenersInOrder() throws Exception
	{
		final File file = new File(folder.getRoot(), "x.bmp");
		final BMPEncoder encoder = new BMPEncoder();
		listen(encoder, "encoder");
		encoder.addEncodingListener(new EncodingListener()
		{
			public void encodingStarted(EncodingEvent evt)
			{
				log.addElement("encoder started");
			}

			public void encodingOver(EncodingEvent evt)
			{
				log.addElement("encoder over");
			}
		});
		encoder.addFetchArgumentsListener(new FetchArgumentsListener()
		{
			public void fetchArgumentscalled(FetchArgumentsEvent evt)
			{
				// Logged before the setters run, so the expected order shows the fetch event comes
				// first and the filename change happens inside it.
				log.addElement("encoder fetch");
				encoder.setImage(Pictures.image(3, 2, Pictures.pixels(3, 2, 4)));
				encoder.setFilename(file.getPath());
			}
		});
		encoder.triggerAction();
		assertEquals("[encoder fetch, encoder filename, encoder started, encoder over, encoder next]",
			log.toString());

		log.removeAllElements();
		BMPDecoder decoder = new BMPDecoder();
		listen(decoder, "decoder");
		decoder.addDecodingListener(new DecodingListener()
		{
			public void decodingStarted(DecodingEvent evt)
			{
				log.addElement("decoder started");
			}

			public void decodingOver(DecodingEvent evt)
			{
				log.addElement("decoder over");
			}

			// Left empty so that the expected order lists only the start and end of decoding.
			public void decodingCalled(DecodingEvent evt)
			{
			}
		});
		decoder.setAutoAction(true);
		// Nothing exists at this path, and the log must stay empty: with auto action on, neither a
		// filename change nor a decoding may be recorded.
		decoder.setFilename(new File(folder.getRoot(), "x.png").getPath());
		assertEquals("[]", log.toString());
		// This is the BMP the encoder wrote above; setting it alone must run the whole decoding
		// and fire the next action.
		decoder.setFilename(file.getPath());
		assertEquals("[decoder filename, decoder started, decoder over, decoder next]",
			log.toString());
		assertNotNull(decoder.getImage());
	}
}
