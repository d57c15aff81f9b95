/*
 * ActionErrorEvent for decoding; its constructor takes the code before the exception, unlike the
 * superclass.
 */
package com.welmevan.imageconversion.event;

public class DecodingErrorEvent extends ActionErrorEvent
{
	public DecodingErrorEvent(Object source, int messageCode, Exception currentException)
	{
		super(source, currentException, messageCode);
	}
}
