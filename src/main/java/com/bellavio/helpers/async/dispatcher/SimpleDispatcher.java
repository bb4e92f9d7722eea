package com.bellavio.helpers.async.dispatcher;

import com.bellavio.helpers.Blocker;
import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.VWaiter;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An abstract extension of the base {@link Dispatcher}.
 * <br/>
 * Implementations of this can be relied upon to provide a delayed callback system via {@link #delay(double, Runnable)},
 * as well as support the {@link #dispose()} call to have the Dispatcher end as soon as all keep-alive tokens are returned, if any.
 * Also supports the {@link #waitForEnded()} call.
 */
public abstract class SimpleDispatcher extends Dispatcher implements IDisposable{

	protected final Object _lock;
	private final Blocker _blockerEnded;
	private boolean _ending;

	protected SimpleDispatcher(Object lock) {
		_lock = lock;
		_ending = false;
		_ended = false;
		_blockerEnded = new Blocker(this._lock);
		_timer = new java.util.Timer();
	}

	private boolean _ended;

	/**
	 * Whether this dispatcher has ended it's operation, meaning no more tasks will be executed.
	 * @return true or false
	 */
	public boolean hasEnded(){
		return _ended;
	}

	private Timer _timer;

	@Override
	public IDisposable delay(double seconds, final Runnable onDone) {
		if (_timer == null)
			throw new IllegalStateException("already disposed");

		// keep this dispatcher alive while the delay is pending
		final IDisposable keepAliveToken = this.createKeepAliveToken();
		final MutableBool active = new MutableBool(true);
		final TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The timer thread only hands the callback to this dispatcher, so onDone always
				// runs on the dispatcher's own execution, never on the timer thread.
				SimpleDispatcher.this.dispatch(() -> {
					if(active.Value)
						try{
							onDone.run();
						} finally {
							keepAliveToken.dispose();
						}
				} );
			}
		};
		// A negative or sub-millisecond delay truncates toward zero, e.g. 0.0009 s becomes 0 ms;
		// Timer.schedule rejects negative delays with IllegalArgumentException.
		_timer.schedule(task, (long)(seconds * 1000));

		// Cancelling clears the flag so a task already queued by the timer skips onDone, and it
		// returns the keep-alive token itself.
		return () -> {
			active.Value = false;
			task.cancel();
			keepAliveToken.dispose();
		};
	}

	/**
	 * Whether the {@link #dispose} method has been called on this Dispatcher.
	 * <br/>
	 * If this returns true, the Dispose has been called,
	 * so as soon as all keep alive tokens are returned, the dispatcher is disposed of.
	 * @return true if the Dispose method was called.
	 */
	public boolean isEnding(){
		return _ending;
	}

	public void dispose() {
		// Calling dispose a second time throws instead of being ignored.
		if (_ending)
			throw new IllegalStateException("Already ending");

		_ending = true;
		checkDestroy();
	}
	public DispatcherKeepAliveToken createKeepAliveToken() {
		if (hasEnded())
			throw new IllegalStateException("Cannot create a keep alive token for a dispatcher that has already ended.");

		return super.createKeepAliveToken();
	}

	protected void unregisterKeepaliveToken() {
		super.unregisterKeepaliveToken();
		checkDestroy();
	}

	private void checkDestroy() {
		if (_ended)
			return;

		// The dispatcher ends only once dispose has been called and every keep-alive token is
		// back; pending delays hold tokens, so they postpone the end.
		if(_ending && _numKeepAliveTokens == 0){
			onEnding();
		}
	}
	/** Called when the execution of the Dispatcher has ended. */
	protected void onEnding() {
		// _ended is set before taking the lock, so createKeepAliveToken and dispatch reject new
		// work from this point on.
		_ended = true;
		synchronized (_lock) {
			if (_timer != null) {
				_timer.cancel();
				_timer = null;
			}

			// Releases everything waiting on waitForEnded; this runs once, because checkDestroy
			// returns early after _ended is set.
			_blockerEnded.fulfill();
		}
	}

	public VWaiter waitForEnded() {
		return _blockerEnded;
	}


}
