package com.bellavio.helpers.binding;

import com.bellavio.helpers.DisposableWrapper;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.event.BaseEvent;
import com.bellavio.helpers.event.BaseEventSource;

import java.util.function.BooleanSupplier;

public abstract class BaseObservable<C, P, S extends BaseEventSource<C, E>, E extends BaseEvent<C>>
{
	/**
	 * The source is created during field initialization, before any subclass constructor runs, so
	 * createEventSource must not depend on subclass fields.
	 */
	protected final S source = createEventSource();
	public final E Changed = source.Event;
	
	protected abstract S createEventSource();
	protected abstract boolean test(P checker);
	protected abstract IDisposable createChangedHandler(Runnable run);
	
	private IDisposable _await(BooleanSupplier tester)
	{
		if (tester.getAsBoolean())
			return () -> {};
		DisposableWrapper disposable = new DisposableWrapper();
		// The handler disposes itself on the first change that makes the tester true; if that
		// never happens it stays registered until the caller disposes it.
		disposable.Object = createChangedHandler(() ->
		{
			if (tester.getAsBoolean())
				disposable.dispose();
		});
		return disposable;
	}
	
	/**
	 * Returns a registration that removes itself once the item meets the checker's value.
	 * If it is already meeting the value, nothing is registered.
	 * Must unregister the registration when no longer needed. (the value might never be met)
	 */
	public IDisposable await(P checker)
	{
		return _await(() -> test(checker));
	}
	
	/**
	 * Calls the action when the item meets the checker's value.
	 * If it is already meeting the value, it is called immediately.
	 * Must unregister the registration when no longer needed. (the registration might never be called)
	 */
	public IDisposable await(P checker, Runnable action)
	{
		// Guards the action so it runs at most once, even if another change fires before the
		// handler is unregistered.
		MutableBool done = new MutableBool(false);
		return _await(() ->
		{
			if (!done.Value && test(checker))
			{
				done.Value = true;
				action.run();
				return true;
			}
			return false;
		});
	}
}
