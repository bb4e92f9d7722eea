/*
 * Holds a boolean that fires Changed only when the value differs, or when forced, and has no
 * public setter, so MyBoolObservable does the writing.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.BoolPredicate;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.event.BoolEvent;
import com.bellavio.helpers.event.BoolEventSource;

public class BoolObservable extends BaseObservable<BoolConsumer, BoolPredicate, BoolEventSource, BoolEvent>
{
	/**
	 * The MyBoolObservable that sets these values is not kept, so no holder of it exists to change
	 * them.
	 */
	public static final BoolObservable AlwaysTrue = new MyBoolObservable(true).Getter;
	public static final BoolObservable AlwaysFalse = new MyBoolObservable(false).Getter;
	
	private boolean value;
	
	void set(boolean val, boolean forceUpdate)
	{
		// With forceUpdate false, setting true twice fires once, and nothing fires while the
		// source reports no use.
		if (forceUpdate || val != value)
		{
			value = val;
			if (source.isUsed())
				source.fire(val);
		}
	}
	
	public BoolBinding bind(BoolConsumer consumer)
	{
		return new BoolBinding(this, consumer);
	}

	@Override
	protected BoolEventSource createEventSource()
	{
		return new BoolEventSource();
	}

	@Override
	protected IDisposable createChangedHandler(Runnable run)
	{
		return Changed.registerHandler(x -> run.run());
	}

	/**
	 * Lets await evaluate the checker against the current value.
	 */
	@Override
	protected boolean test(BoolPredicate checker)
	{
		return checker.test(value);
	}
	
	public boolean get()
	{
		return value;
	}
}
