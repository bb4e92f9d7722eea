package com.bellavio.helpers.async.dispatcher;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

interface WorkDistributor {
	/**
	 * Returns a Runnable; the name and priority are passed through as given.
	 */
	public <T> Runnable runWorker(final Supplier<T> work, final Consumer<T> onResult, final Consumer<T> onError, String name, float priority);
	/**
	 * Same as {@link #runWorker(Supplier, Consumer, Consumer, String, float)}.
	 * <br/>
	 * Furthermore during the work being executed, any "interim results" can be reported.
	 */
	public abstract <T, V> Runnable runWorkerWithInterimResults(final Function<Consumer<V>, T> work, final Consumer<List<V>> onInterim, final Consumer<T> onResult, String name, float priority);
}
