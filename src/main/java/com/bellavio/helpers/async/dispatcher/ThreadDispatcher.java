package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.VWaiter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * A dispatcher which integrates into an existing thread to be able to execute scheduled tasks on the same thread execution.
 */
public class ThreadDispatcher extends SimpleDispatcher{

	public ThreadDispatcher() {
		super(new Object());
	}


	private boolean _isExecuting;

	/**
	 * Creates a ThreadDispatcher for the current thread, then queues the given runner via {@link #dispatch(Runnable)} and then
	 * returns a VWaiter which runs the new ThreadDispatcher.
	 *
	 * @param initialAction the action to execute as soon as the VWaiter is processed.
	 * @return the VWaiter which can be waited on.
	 */
	public static VWaiter createRunnerForCurrentThread(Consumer<ThreadDispatcher> initialAction) {
		ThreadDispatcher dispatcher = new ThreadDispatcher();
		dispatcher.dispatch(() -> initialAction.accept(dispatcher));
		return dispatcher.createRunner();
	}

	public static ThreadDispatcher runOnNewThread(String threadName, boolean interruptible) {
		ThreadDispatcher dispatcher = new ThreadDispatcher();
		new Thread(() -> {
			// The runner is recreated after every return, since an interrupted or woken wait can
			// leave the loop before the dispatcher has ended.
			while(!dispatcher.hasEnded()) {
				VWaiter waiter = dispatcher.createRunner();
				if (interruptible) {
					try {
						waiter.waitBlockingInterruptible();
					} catch (InterruptedException e) {
						// an interrupt ends the dispatcher, unless it is already ending
						if(!dispatcher.isEnding())
							dispatcher.dispose();
					}
				}
				else
					waiter.waitBlocking();
			}

		}, threadName).start();
		return dispatcher;
	}

	/**
	 * Runs the dispatcher until no more tasks need to be executed.
	 */
	public void runCycle(){
		runBlocking(null);
	}

	/** Creates a VWaiter which runs this Dispatcher on the Thread that waits on it. */
	public VWaiter createRunner() {
		return new VWaiter() {

			@Override
			public boolean waitBlockingWasInterrupted() {
				MutableBool wasInterrupted = new MutableBool(false);
				runBlocking(() -> {
					try {
						// wait releases _lock while blocked; dispatchImpl and dispose call
						// notifyAll to wake it.
						_lock.wait();
					} catch (InterruptedException e) {
						wasInterrupted.Value = true;
					}
					return true;
				});
				return wasInterrupted.Value;
			}

			@Override
			public void waitBlockingInterruptible() throws InterruptedException {
				Mutable<InterruptedException> exception = new Mutable<>();
				runBlocking(() -> {
					try {
						_lock.wait();
					} catch (InterruptedException e) {
						exception.Value = e;
						return false;
					}
					return true;
				});
				if(exception.Value != null)
					throw exception.Value;
			}

			@Override
			public void waitBlocking() {
				runBlocking(() -> {
					try {
						_lock.wait();
					} catch (InterruptedException e) {
						// nothing
					}
					return true;
				});
			}
		};
	}

	private void runBlocking(BooleanSupplier waiter) {
		synchronized (_lock) {
			// One thread at a time may run this dispatcher; a nested or concurrent run throws.
			if (_isExecuting)
				throw new IllegalStateException("Already executing");
			_isExecuting = true;
		}
		// The previous current dispatcher is restored in finally, so runs can nest across
		// different dispatchers on one thread.
		Dispatcher old = threadDispatcher.get();
		threadDispatcher.set(this);
		try {
			List<Runnable> messageQueue2 = new ArrayList<>();
			while (true) {
				synchronized (_lock) {
					// The queue is swapped under the lock and run outside it, so tasks may
					// dispatch further work without deadlock; that work runs on the next pass of
					// the loop.
					while (_messageQueue.isEmpty()) {
						// With no waiter (runCycle) it returns as soon as the queue is empty; a
						// waiter returning false also stops the loop, as on interruption.
						if (waiter == null || hasEnded() || !waiter.getAsBoolean())
							return;
					}
					List<Runnable> temp = _messageQueue;
					_messageQueue = messageQueue2;
					messageQueue2 = temp;
				}
				for (Runnable runner : messageQueue2)
					runner.run();
				messageQueue2.clear();
			}

		} finally {
			threadDispatcher.set(old);
			synchronized (_lock) {
				_isExecuting = false;
			}
		}
	}


	private List<Runnable> _messageQueue = new ArrayList<>();

	@Override
	public void dispose() {
		synchronized (_lock) {
			// Outside its own thread the dispose is queued as a task so ending happens on the
			// dispatcher's thread; notifyAll wakes a runner blocked in wait to process it.
			if (threadDispatcher.get() == this)
				super.dispose();
			else
				dispatch(() -> super.dispose());

			_lock.notifyAll();
		}
	}
	@Override
	protected void dispatchImpl(Runnable run) {

		synchronized (_lock) {
			// After the end, dispatching throws rather than queueing work that would never run.
			if (hasEnded())
				throw new IllegalStateException("Already ended");
			_messageQueue.add(run);
			_lock.notifyAll();
		}
	}
}
