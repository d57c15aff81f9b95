package com.welmevan.imageconversion.event;

import java.util.EventListener;

/**
 * Receives EncodingErrorEvent notifications through one general error callback plus separate ones
 * for filename, image loading, output file and quality problems.
 */
public interface EncodingErrorListener extends EventListener
{
	public void encodingErrorCalled(EncodingErrorEvent evt);
	public void invalidFilename(EncodingErrorEvent evt);
	public void imageLoadError(EncodingErrorEvent evt);
	public void outputFileError(EncodingErrorEvent evt);
	public void invalidQuality(EncodingErrorEvent evt);
}
