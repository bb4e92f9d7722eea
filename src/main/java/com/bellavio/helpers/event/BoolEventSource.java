/*
 * Fires a primitive boolean to each handler by storing it in fireObj, where fireHandler reads it
 * on every call.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.BoolConsumer;

public class BoolEventSource extends BaseEventSource<BoolConsumer, BoolEvent>
{
	boolean fireObj;
	
	public void fire(boolean obj)
	{
		fireObj = obj;
		fireEvent();
	}
	
	@Override
	protected void fireHandler(BoolConsumer handler) { handler.accept(fireObj); }
	
	@Override
	protected BoolEvent createEvent() { return new BoolEvent(this); }
}
