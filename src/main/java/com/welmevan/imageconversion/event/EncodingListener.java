/*
 * Receives EncodingEvent notifications when encoding starts and when it is over.
 */
package com.welmevan.imageconversion.event;

import java.util.EventListener;

public interface EncodingListener extends EventListener 
{
	public void encodingStarted(EncodingEvent evt);
	public void encodingOver   (EncodingEvent evt);
}
