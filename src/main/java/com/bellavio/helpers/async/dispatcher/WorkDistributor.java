package com.bellavio.helpers.async.dispatcher;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

interface WorkDistributor {
	/**
	 * Returns a Runnable that cancels the worker if it has not completed. The activity names the worker
	 * thread; if secondsUntilAsync is positive, the caller waits up to that long and handles the result
	 * itself if the worker is done by then.
	 */
	public <T> Runnable runWorker(final Supplier<T> work, final Consumer<T> onDone, final Consumer<T> handleCancelled, String activity, float secondsUntilAsync);
	/**
	 * Same as {@link #runWorker(Supplier, Consumer, Consumer, String, float)}.
	 * <br/>
	 * Furthermore during the work being executed, any "interim results" can be reported.
	 */
	public abstract <T, V> Runnable runWorkerWithInterimResults(final Function<Consumer<V>, T> work, final Consumer<List<V>> onInterimResult, final Consumer<T> onDone, String activity, float secondsUntilAsync);
}
