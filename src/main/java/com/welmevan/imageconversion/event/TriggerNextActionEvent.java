/*
 * Event with no data beyond its source, passed to TriggerNextActionListener.
 */
package com.welmevan.imageconversion.event;

import java.util.EventObject;

public class TriggerNextActionEvent extends EventObject
{
	public TriggerNextActionEvent(Object source) 
	{
		super(source);
	}
}
