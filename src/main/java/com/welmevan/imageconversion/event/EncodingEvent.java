/*
 * Encoding notification that carries nothing beyond the source object given to it.
 */
package com.welmevan.imageconversion.event;

import java.util.EventObject;

public class EncodingEvent extends EventObject
{
	private final static boolean DEBUG = false;

	public EncodingEvent(Object source)
	{
		super(source);
	}
}
