/*
 * ActionErrorEvent for encoding; its constructor takes the code before the exception, unlike the
 * superclass.
 */
package com.welmevan.imageconversion.event;

public class EncodingErrorEvent extends ActionErrorEvent
{
	public EncodingErrorEvent(Object source, int messageCode, Exception currentException)
	{
		super(source, currentException, messageCode);
	}
}
