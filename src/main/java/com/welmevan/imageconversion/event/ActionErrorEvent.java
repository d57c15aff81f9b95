/*
 * Error event that holds the exception that caused it and an integer message code, both set once
 * in the constructor and then only read.
 */
package com.welmevan.imageconversion.event;

import java.util.EventObject;

public class ActionErrorEvent extends EventObject
{
	private Exception currentException;
	private int messageCode;
	
	public ActionErrorEvent(Object source, Exception currentException, int messageCode)
	{
		super(source);
		this.messageCode = messageCode;
		this.currentException = currentException;
	}

	public Exception getCurrentException()
	{
		return(currentException);
	}

	public String getMessage()
	{
		// The exception must not be null, since the text is taken from it.
		return(this.currentException.getMessage());
	}
	
	public int getMessageCode()
	{
		return(messageCode);
	}
}
