/*
 * Receives DecodingEvent notifications when decoding starts, when it is over, and when it is
 * called.
 */
package com.welmevan.imageconversion.event;

import java.util.EventListener;

public interface DecodingListener extends EventListener
{
	public void decodingStarted(DecodingEvent evt);
	public void decodingOver    (DecodingEvent evt);
	public void decodingCalled  (DecodingEvent evt);
}
