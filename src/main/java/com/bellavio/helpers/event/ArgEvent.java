/*
 * Lets callers subscribe to a typed event; bind also hands the handler an initial value at once
 * and returns an unsubscribe handle.
 */
package com.bellavio.helpers.event;

import com.bellavio.helpers.IDisposable;

import java.util.function.Consumer;

public class ArgEvent<T> extends BaseEvent<Consumer<T>>
{
	ArgEvent(ArgEventSource<T> source) { super(source); }
	
	public IDisposable bind(Consumer<T> handler, T initialValue)
	{
		this.register(handler);
		handler.accept(initialValue);
		
		return () -> this.unregister(handler);
	}
}
