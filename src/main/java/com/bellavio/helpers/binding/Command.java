/*
 * Pairs a runnable with a boolean observable that gates it: tryPerform returns false and perform
 * throws while unavailable, and bind reports availability to a consumer.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.BoolConsumer;
import com.bellavio.helpers.Misc;

/**
 * An object representing an action.
 * Changes when the action's availability changes.
 */
public class Command
{
	public final BoolObservable Available;
	
	private final Runnable runner;
	
	
	public Command(BoolObservable available, Runnable runner)
	{
		this.Available = Misc.notNull(available);
		this.runner = Misc.notNull(runner);
	}
	
	public Command(Runnable runner)
	{
		this.runner = Misc.notNull(runner);
		// Without a gate the command shares the AlwaysTrue observable, so it counts as available.
		this.Available = BoolObservable.AlwaysTrue;
	}
	
	
	public boolean tryPerform()
	{
		if (!Available.get())
			return false;
		runner.run();
		return true;
	}
	
	public void perform()
	{
		if (!Available.get())
			throw new IllegalStateException("Not available");
		runner.run();
	}

	public BoolBinding bind(BoolConsumer consumer)
	{
		return Available.bind(consumer);
	}
}
