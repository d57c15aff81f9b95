/*
 * Receives ActionErrorEvent notifications, each holding a source, an exception and a message code.
 */
package com.welmevan.imageconversion.event;

import java.util.EventListener;

public interface ActionErrorListener extends EventListener
{
	public void actionErrorCalled(ActionErrorEvent evt);

}
