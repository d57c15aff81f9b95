package com.welmevan.imageconversion.event;

import java.util.EventListener;

/**
 * Receives DecodingErrorEvent notifications through one general error callback plus separate ones
 * for filename, file format and input file problems.
 */
public interface DecodingErrorListener extends EventListener 
{
	public void decodingErrorCalled(DecodingErrorEvent evt);
	public void invalidFilename(DecodingErrorEvent evt);
	public void invalidFileFormat(DecodingErrorEvent evt);
	public void inputFileError(DecodingErrorEvent evt);
}
