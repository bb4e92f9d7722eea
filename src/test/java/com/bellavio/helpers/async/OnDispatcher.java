package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;

import java.util.function.Consumer;

/** Runs a test body on a ThreadDispatcher of the calling thread until the body disposes it. */
public final class OnDispatcher {
	private OnDispatcher() {
	}

	/** Fails with the first exception the dispatcher caught, which also ends it. */
	public static void run(Consumer<ThreadDispatcher> body) {
		Mutable<Throwable> error = new Mutable<>();
		// Blocks until the body or the handler below disposes the dispatcher; a body that never
		// does hangs here.
		ThreadDispatcher.createRunnerForCurrentThread(d -> {
			d.setUnhandledExceptionHandler(e -> {
				if (error.Value == null)
					error.Value = e;
				// A later exception on an already ending dispatcher keeps the first error and does
				// not dispose again.
				if (!d.isEnding())
					d.dispose();
			});
			body.accept(d);
		}).waitBlocking();
		if (error.Value != null)
			throw new AssertionError("Caught on the dispatcher", error.Value);
	}
}
