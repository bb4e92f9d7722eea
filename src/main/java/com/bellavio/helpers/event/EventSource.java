/*
 * Event source with no argument; fire runs each registered Runnable once, in registration order.
 */
package com.bellavio.helpers.event;

public class EventSource extends BaseEventSource<Runnable, Event>
{
	public void fire() { this.fireEvent(); }
	
	@Override
	protected void fireHandler(Runnable handler) { handler.run(); }
	
	@Override
	protected Event createEvent() { return new Event(this); }
}
