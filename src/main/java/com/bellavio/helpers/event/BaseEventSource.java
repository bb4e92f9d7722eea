/*
 * Keeps an ordered handler list without duplicates and calls each handler in turn when fired.
 * Subscribe or unsubscribe calls made during firing are queued and applied once the loop ends, and
 * a nested fire throws.
 */
package com.bellavio.helpers.event;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public abstract class BaseEventSource<T, S extends BaseEvent<T>>
{
	private final List<T> handlers = new LinkedList<>();
	private final List<Runnable> toDoAfterFiring = new LinkedList<>();
	private boolean firing = false;
	/**
	 * createEvent runs here, during the base constructor and before subclass fields are set, so it
	 * must not rely on them.
	 */
	public final S Event = this.createEvent();
	
	
	void register(T handler)
	{
		if (this.firing)
		{
			// Changing the list during the running for-each loop would break it, so the change
			// waits until firing ends.
			this.toDoAfterFiring.add(() -> this.register(handler));
			return;
		}
		
		if (!this.handlers.contains(handler))
			this.handlers.add(handler);
	}
	
	protected abstract S createEvent();
	
	void unregister(T handler)
	{
		if (this.firing)
		{
			this.toDoAfterFiring.add(() -> this.unregister(handler));
			return;
		}
		
		this.handlers.remove(handler);
	}
	
	public boolean isUsed()
	{
		return !this.handlers.isEmpty();
	}
	
	
	protected void fireEvent()
	{
		if (this.firing)
			throw new IllegalStateException("Cannot fire an event while it is being fired");
		
		this.firing = true;
		try
		{
			for (T handler : this.handlers)
				this.fireHandler(handler);
		}
		finally
		{
			this.firing = false;
			for (Runnable toDo : this.toDoAfterFiring)
				toDo.run();
			
			this.toDoAfterFiring.clear();
		}
	}
	
	protected abstract void fireHandler(T handler);
}
