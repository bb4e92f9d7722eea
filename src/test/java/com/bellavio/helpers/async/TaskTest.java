/*
 * Each test builds tasks inside OnDispatcher.run, so awaiters run on a dispatcher of the test
 * thread and the test only returns once an awaiter disposes that dispatcher; the logs are checked
 * after run returns. The tests cover awaiter order, which cancel handler runs, tasks that refuse
 * cancellation, continuation chains and the Async combinators.
 */
package com.bellavio.helpers.async;

import com.bellavio.helpers.Mutable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Completion, cancellation and chaining of tasks, driven by a real dispatcher. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TaskTest {

	@Test
	void awaitersRunInRegistrationOrderOnTheDispatcherThread() {
		Thread testThread = Thread.currentThread();
		List<String> log = new ArrayList<>();
		OnDispatcher.run(d -> {
			Task<String> task = Task.runAsync(() -> "r");
			// runAsync completes later on another thread, so none of these awaiters has run yet
			// when "registered" is logged.
			task.await(r -> log.add("first " + r));
			task.await(r -> {
				assertSame(testThread, Thread.currentThread());
				log.add("second " + r);
				// Awaiting a task that has already completed runs the handler at once, which is
				// why "late r" comes before "after late".
				task.await(late -> log.add("late " + late));
				log.add("after late");
			});
			task.await(r -> {
				assertThrows(IllegalStateException.class, task::cancel, "a finished task can't be cancelled");
				task.cancelIfRunning();
				d.dispose();
			});
			log.add("registered");
		});
		assertEquals(List.of("registered", "first r", "second r", "late r", "after late"), log);
	}

	@Test
	void cancelRunsTheSourcesCurrentHandlerAndNoAwaiter() {
		List<String> log = new ArrayList<>();
		OnDispatcher.run(d -> {
			VTaskSource source = new VTaskSource(() -> log.add("old handler"));
			// Replacing CancelHandler after construction means only the new handler runs; the one
			// passed to the constructor is never called.
			source.CancelHandler = () -> log.add("current handler");
			source.getTask().await(() -> log.add("awaiter"));
			source.getTask().cancel();
			assertTrue(source.getTask().isCancelled());

			// had cancel left the timer running, its completion would throw on the cancelled task
			VTask delay = VTask.delay(0.05);
			delay.await(() -> log.add("delay awaiter"));
			delay.cancel();
			d.dispose();
		});
		assertEquals(List.of("current handler"), log);
	}

	@Test
	void cannotCancelThrowsAndTheTaskKeepsRunning() {
		List<String> log = new ArrayList<>();
		VTaskSource source = new VTaskSource(TaskSourceBase.CANNOT_CANCEL);
		VTask task = source.getTask();
		task.await(() -> log.add("completed"));

		assertThrows(IllegalStateException.class, task::cancel);
		assertTrue(task.isRunning());
		// No dispatcher is involved here: setFulfilled runs the awaiter before it returns, so the
		// log is checked right away.
		source.setFulfilled();
		assertEquals(List.of("completed"), log);
		assertThrows(IllegalStateException.class, source::setFulfilled, "a task completes once");
	}

	@Test
	void continuationsPassResultsOnAndCancelWhatTheyWaitFor() {
		List<String> log = new ArrayList<>();
		OnDispatcher.run(d -> {
			// The chain yields "a", then "ab", then "abc" from a worker thread, logs it and
			// disposes the dispatcher last.
			VTask.delay(0.01)
				.awaitAndContinue(() -> "a")
				.awaitAndTranslate(s -> s + "b")
				.awaitAndContinueTask(s -> Task.runAsync(() -> s + "c"))
				.awaitAndContinue(s -> { log.add(s); })
				.await(d::dispose);

			VTask source = VTask.delay(10);
			VTask continued = source.awaitAndContinue(() -> { log.add("continued"); });
			continued.cancel();
			assertTrue(source.isCancelled(), "cancelling the continuation cancels its source");

			// once the source has completed, cancelling goes to the task the handler returned
			Mutable<VTask> inner = new Mutable<>();
			// new Task<>("x") starts out complete, so the handler has already run and set inner by
			// the time outer.cancel is called.
			Task<String> outer = new Task<>("x").awaitAndContinueTask(s -> {
				inner.Value = VTask.delay(10);
				return inner.Value.awaitAndContinue(() -> s);
			});
			outer.cancel();
			assertTrue(inner.Value.isCancelled());
		});
		assertEquals(List.of("abc"), log);
	}

	@Test
	void forEachAndAwaitAllWaitForTasksThatCompleteLater() {
		List<Object> seen = new ArrayList<>();
		OnDispatcher.run(d -> {
			// odd items complete later on a worker, even ones are already complete
			VTask each = Async.forEach(List.of(1, 2, 3, 4), n -> n % 2 == 0 ? new Task<>(n) : Task.runAsync(() -> n), seen::add);
			VTask slow = VTask.delay(0.05);
			// The expected log puts true after 1 to 4: forEach hands results on in list order,
			// waiting for each odd item, and awaitAll(false, ...) completes once every task it got
			// has completed.
			Async.awaitAll(false, each, slow, VTask.COMPLETED_TASK).await(() -> {
				seen.add(each.isCompleted() && slow.isCompleted());
				d.dispose();
			});
			seen.add("started");

			VTask pending = VTask.delay(10);
			Async.awaitAll(true, pending, VTask.COMPLETED_TASK).cancel();
			assertTrue(pending.isCancelled(), "cancelUnderlying cancels the tasks still running");
		});
		assertEquals(List.of("started", 1, 2, 3, 4, true), seen);
	}
}
