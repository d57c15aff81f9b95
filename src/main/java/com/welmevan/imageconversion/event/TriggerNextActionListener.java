/*
 * Receives TriggerNextActionEvent notifications through its single callback method.
 */
package com.welmevan.imageconversion.event;

import java.util.EventListener;

public interface TriggerNextActionListener extends EventListener
{
	public void triggerNextActioncalled(TriggerNextActionEvent evt);
}
