/*
 * Event with no data beyond its source, passed to FetchArgumentsListener.
 */
package com.welmevan.imageconversion.event;

import java.util.EventObject;

public class FetchArgumentsEvent extends EventObject
{

	public FetchArgumentsEvent(Object source)
	{
		super(source);
	}

}
