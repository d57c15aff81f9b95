/*
 * Decoding notification that carries nothing beyond the source object given to it.
 */
package com.welmevan.imageconversion.event;

import java.util.EventObject;

public class DecodingEvent extends EventObject
{
	private final static boolean DEBUG = false;

	public DecodingEvent(Object source)
	{
		super(source);
	}
}
