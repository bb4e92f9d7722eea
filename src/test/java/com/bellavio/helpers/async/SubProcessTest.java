/*
 * Starts a Worker from inside a LockingDispatcher so that dispatcher becomes the one its posts go
 * to, waits until its first post has run, then either ends it from the dispatcher or lets its work
 * return, and checks which posted actions reached the log.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.async.dispatcher.LockingDispatcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.jupiter.api.Assertions.*;

/** A SubProcess reports to its creator's dispatcher only while it runs. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class SubProcessTest {

	/** Posts, waits until interrupted or told to stop, then posts again, as Receiver reports its end. */
	private static final class Worker extends SubProcess {
		/**
		 * Written both from the worker thread and by posted actions, hence the synchronized list.
		 */
		final List<String> log = Collections.synchronizedList(new ArrayList<>());
		final CountDownLatch posted = new CountDownLatch(1), stop = new CountDownLatch(1);
		/**
		 * Set on the worker thread and read by the test thread to join it.
		 */
		volatile Thread thread;

		Worker() {
			start("Test worker", () -> {
				thread = Thread.currentThread();
				post(() -> { log.add("before"); posted.countDown(); });
				try {
					stop.await();
				} catch (InterruptedException e) {
					log.add("interrupted");
				}
				post(() -> log.add("after"));
			});
		}
	}

	private static Worker startWorker(LockingDispatcher dispatcher) throws InterruptedException {
		Mutable<Worker> worker = new Mutable<>();
		dispatcher.dispatch(() -> worker.Value = new Worker());
		// The worker is read right after dispatch, which relies on dispatch having run the action
		// before it returns.
		worker.Value.posted.await();
		return worker.Value;
	}

	@Test
	void actionPostedAfterEndDoesNotRun() throws InterruptedException {
		LockingDispatcher dispatcher = new LockingDispatcher();
		Worker worker = startWorker(dispatcher);
		dispatcher.dispatch(worker::end);
		// Joining waits until the work has tried its second post, so a missing "after" is really
		// dropped and not just late.
		worker.thread.join();

		assertEquals(List.of("before", "interrupted"), worker.log);
		assertFalse(worker.isRunning());
		assertThrows(IllegalStateException.class, worker::end, "ending twice");
		dispatcher.dispose();
	}

	@Test
	void workThatReturnsEndsTheProcess() throws InterruptedException {
		LockingDispatcher dispatcher = new LockingDispatcher();
		Worker worker = startWorker(dispatcher);
		worker.stop.countDown();
		worker.thread.join();

		assertEquals(List.of("before", "after"), worker.log);
		assertFalse(worker.isRunning());
		dispatcher.dispose();
	}
}
