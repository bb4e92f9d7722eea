/*
 * A binding that also calls the action once with the current value, right after registering it.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;

public class BoolBinding extends BaseBinding<BoolObservable, BoolConsumer>
{
	public BoolBinding(BoolObservable target, BoolConsumer action)
	{
		super(target, action);
		action.accept(target.get());
	}
}
