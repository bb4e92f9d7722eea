/*
 * Registers an action on an observable's Changed event at construction and unregisters it on
 * dispose, without first calling it for the current value.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;

/** A single-directional binding. */
public class BaseBinding<O extends BaseObservable, A> implements IDisposable
{
	private O target;
	private A action;
	
	public BaseBinding(O target, A action)
	{
		this.target = Misc.notNull(target, "target");
		this.action = Misc.notNull(action, "action");
		target.Changed.register(action);
	}
	
	@Override
	public void dispose()
	{
		if (target != null)
		{
			O originalTarget = target;
			// Clearing target before unregistering makes a repeated dispose call do nothing.
			target = null;
			originalTarget.Changed.unregister(action);
			action = null;
		}
	}
}
