import com.welmevan.imageconversion.BMPDecoder;
import com.welmevan.imageconversion.PNGEncoder;
import com.welmevan.imageconversion.event.ActionErrorEvent;
import com.welmevan.imageconversion.event.ActionErrorListener;
import com.welmevan.imageconversion.event.TriggerNextActionEvent;
import com.welmevan.imageconversion.event.TriggerNextActionListener;

/**
 * Converts a BMP file to PNG by chaining a decoder bean to an encoder bean:
 * java -cp target/classes examples/Convert.java in.bmp out.png
 */
public class Convert
{
	public static void main(String[] args)
	{
		final BMPDecoder decoder = new BMPDecoder();
		final PNGEncoder encoder = new PNGEncoder();

		// Once the picture is decoded, hand it on to the encoder
		decoder.addTriggerNextActionListener(new TriggerNextActionListener()
		{
			public void triggerNextActioncalled(TriggerNextActionEvent evt)
			{
				encoder.setImage(decoder.getImage());
				encoder.triggerAction();
			}
		});
		// Errors of either bean are printed
		ActionErrorListener report = new ActionErrorListener()
		{
			public void actionErrorCalled(ActionErrorEvent evt)
			{
				System.out.println("Error " + evt.getMessageCode() + ": " + evt.getMessage());
			}
		};
		decoder.addActionErrorListener(report);
		encoder.addActionErrorListener(report);

		encoder.setFilename(args[1]);
		decoder.setFilename(args[0]);
		decoder.triggerAction();
	}
}
