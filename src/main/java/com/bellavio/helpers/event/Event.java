/*
 * Event for handlers that take no argument; bind registers the handler, runs it once now and
 * returns an unsubscribe handle.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.IDisposable;

public class Event extends BaseEvent<Runnable>
{
	Event(EventSource source) { super(source); }
	
	public IDisposable bind(Runnable handler)
	{
		this.register(handler);
		handler.run();
		
		return () -> this.unregister(handler);
	}
}
