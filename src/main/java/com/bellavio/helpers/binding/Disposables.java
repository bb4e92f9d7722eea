package com.bellavio.helpers.binding;

import com.bellavio.helpers.IDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class Disposables implements IDisposable
{
	/**
	 * Set to null on dispose; null marks the disposed state checked before every add.
	 */
	private List<IDisposable> disposables = new ArrayList<>();
	
	/**
	 * Binds the action to the target and registers the binding.
	 */
	public <T> void addDisposable(Observable<T> target, Consumer<T> action)
	{
		checkNotDisposed();
		addDisposable(new Binding<T>(target, action));
	}
	
	/**
	 * Registers and returns. Allows to register in-place at a member initialization.
	 */
	public <T extends IDisposable> T addDisposable(T disposable)
	{
		checkNotDisposed();
		disposables.add(disposable);
		return disposable;
	}
	
	private void checkNotDisposed()
	{
		if (disposables == null)
			throw new IllegalStateException("Already disposed");
	}
	
	@Override
	public void dispose()
	{
		if (disposables != null)
		{
			List<IDisposable> originalDisposables = disposables;
			// Cleared before disposing the items, so an item that re-enters dispose or an add sees
			// the disposed state.
			disposables = null;
			for (IDisposable disposable : originalDisposables)
				disposable.dispose();
		}
	}
}
