/*
 * Reads UTF-8 lines from standard input on a worker started by the constructor and hands each line
 * to the handler through the dispatcher, waiting for its boolean answer. A false answer or an
 * IOException ends the reader from a posted action and reports to onEnd, with null for a normal
 * stop or the exception otherwise. An interrupt stops it quietly, without onEnd. The readAsync
 * helpers wrap this in a Task whose cancel ends the reader.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.async.SubProcess;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ConsoleReader extends SubProcess {
	public static final int PollReadyIntervalMillis = 200;
	
	public ConsoleReader(Predicate<String> handler, Consumer<IOException> onEnd) {
		start("Console Reader", () -> {
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
				
				while(!Thread.interrupted()) {
					// Polling ready() with short sleeps instead of blocking in readLine lets the
					// loop notice interruption between checks.
					while(!br.ready()) {
						if(Thread.interrupted())return;
						Thread.sleep(PollReadyIntervalMillis);
					}
					
					if(Thread.interrupted())return;
					String line = br.readLine();
					if(Thread.interrupted())return;
					// If the reader is no longer running, the handler is skipped and the result
					// counts as false, so the loop stops.
					boolean shouldContinue = dispatcher.dispatchCreateGetWaiter(() -> isRunning() && handler.test(line)).waitBlockingInterruptible();
					if(!shouldContinue){
						post(() -> {
							// Checked again because end may already have run, for example from a
							// cancel, and onEnd should not then be reported.
							if(isRunning()){
								end();
								onEnd.accept(null);
							}
						});
						break;
					}
				}
				
			}
			catch(InterruptedException ignored) { }
			catch(IOException e) {
				post(() -> {
					end();
					onEnd.accept(e);
				});
			}
		});
	}
	
	/**
	 * Reads the console input until {@code handler} returns false or the
	 * task is canceled.
	 * @param handler
	 * @return a {@link Task Task&lt;IOException&gt;}
	 *
	 * @deprecated polls the console availability in a loop.
	 */
	@Deprecated
	public static Task<IOException> readAsync(Predicate<String> handler) {
		TaskSource<IOException> taskSource = new TaskSource<>();
		// setResult receives null on a normal stop or the IOException that ended reading.
		ConsoleReader consoleReader = new ConsoleReader(handler, taskSource::setResult);
		taskSource.CancelHandler = consoleReader::end;
		return taskSource.getTask();
	}
	
	public static Task<IOException> readAsync(Consumer<String> handler) {
		TaskSource<IOException> taskSource = new TaskSource<>();
		// Always answering true means only a cancel or a read error stops this reader.
		ConsoleReader consoleReader = new ConsoleReader(x -> {
			handler.accept(x);
			return true;
		}, taskSource::setResult);
		taskSource.CancelHandler = consoleReader::end;
		return taskSource.getTask();
	}
}
