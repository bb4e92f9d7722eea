/*
 * Fires one argument to every handler by parking it in fireObj, which fireHandler reads for each
 * handler in turn.
 */
package com.bellavio.helpers.event;

import java.util.function.Consumer;

public class ArgEventSource<T> extends BaseEventSource<Consumer<T>, ArgEvent<T>>
{
	T fireObj;
	
	public void fire(T obj)
	{
		fireObj = obj;
		fireEvent();
		fireObj = null;
	}
	
	@Override
	protected void fireHandler(Consumer<T> handler) { handler.accept(fireObj); }
	
	@Override
	protected ArgEvent<T> createEvent() { return new ArgEvent<>(this); }
}
