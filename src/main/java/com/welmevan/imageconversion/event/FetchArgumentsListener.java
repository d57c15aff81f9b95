/*
 * Receives FetchArgumentsEvent notifications through its single callback method.
 */
package com.welmevan.imageconversion.event;

import java.util.EventListener;

public interface FetchArgumentsListener extends EventListener
{
	public void fetchArgumentscalled(FetchArgumentsEvent evt);
}
