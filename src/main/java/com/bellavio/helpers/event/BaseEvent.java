/*
 * Gives holders of an event a way to add or remove handlers while firing stays with the source;
 * registerHandler returns a handle that unregisters.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.IDisposable;

public class BaseEvent<T>
{
	private final BaseEventSource<T, ?> source;
	
	BaseEvent(BaseEventSource<T, ?> source)
	{
		this.source = source;
	}
	
	public void register(T handler) { this.source.register(handler); }
	public void unregister(T handler) { this.source.unregister(handler); }
	
	public IDisposable registerHandler(T handler)
	{
		this.source.register(handler);
		return () -> this.source.unregister(handler);
	}
}
