/*
 * Reads standard input line by line on a background sub-process and hands each line to a handler
 * on the owning dispatcher. The constructor starts that thread directly. readAsync is the
 * higher-level entry point: it prefers to join the global ConsoleMultiplexer through an
 * IConsoleListener and creates a private ConsoleReader only when no global multiplexer exists.
 * Either path completes the returned task with the IOException that ended reading, and cancelling
 * the task detaches the caller.
 */
package com.bellavio.helpers.console;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.MutableBool;
import com.bellavio.helpers.async.SubProcess;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.TaskSource;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.DispatcherKeepAliveToken;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class ConsoleReader extends SubProcess
{
    /**
     * The sleep between ready checks when no input is buffered.
     */
    public static final int PollReadyIntervalMillis = 200; // 0.2sec == 1/5 sec



    /**
     * The handler returns false to stop reading. onEnd receives the IOException that ended the
     * loop; it is not called when the thread is interrupted.
     */
    public ConsoleReader(Predicate<String> handler, Consumer<IOException> onEnd)
    {
        start("Console Reader", () ->
        {
            try
            {
                BufferedReader br = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

                while (! Thread.interrupted())
                {
                    while (true)
                    {
                        // readLine is only reached once ready reports buffered input. Otherwise
                        // the thread waits in the interruptible sleep below, so an interrupt can
                        // stop it between lines.
                        if (br.ready())
                        {
                            // Thread.interrupted clears the flag as it checks, so each check
                            // returns at the first sign of interruption.
                            if (Thread.interrupted())
                                return;
                            String nextLine = br.readLine();
                            if (Thread.interrupted())
                                return;
                            // A null from readLine means standard input was closed; the
                            // EOFException then takes the same path as any other read error.
                            if (nextLine == null)
                                throw new EOFException();

                            // The reader thread blocks until the handler has run on the
                            // dispatcher, so lines are delivered one at a time and in order.
                            // isRunning is checked both before and after the handler, so a reader
                            // ended in the meantime or during the handler stops the loop.
                            boolean shallProceed =
                                _dispatcher.dispatchCreateGetWaiter(() -> isRunning() && handler.test(nextLine) && isRunning())
                                           .waitBlockingInterruptible();
                            if (!shallProceed)
                                return;

                            // Leaves the poll loop so the outer loop rechecks interruption before
                            // waiting for the next line.
                            break;
                        }
                        if (Thread.interrupted())
                            return;
                        Thread.sleep(PollReadyIntervalMillis);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
            catch (IOException e)
            {
                // end and onEnd run through post rather than directly on the reader thread.
                post(() ->
                     {
                        end();
                        onEnd.accept(e);
                     });
            }
        });
    }



    /**
     * Tries to use the {@link ConsoleMultiplexer} to read system console. If successful,
     * multiple simultaneous asyncRead requests are possible.
     * <p>
     * If there is no global Multiplexer, it directly uses a {@link ConsoleReader}.
     *
     * @return An awaiter to get notified if reading finally fails.
     */
    public static Task<IOException> readAsync(Consumer<String> handler)
    {
        TaskSource<IOException> taskSource = new TaskSource<>();


        // Lines and the disconnect are delivered on the calling thread's dispatcher. The
        // keep-alive token is held while listening and disposed once reading ends or the caller
        // disconnects.
        Dispatcher _dispatcher = Dispatcher.getForCurrentThread();
        DispatcherKeepAliveToken _token = _dispatcher.createKeepAliveToken();
        Object _lock = new Object();
        // Guarded by _lock. Once it is false, no further line or disconnect reaches the handler or
        // the task.
        MutableBool _isLive = new MutableBool(true);

        IConsoleListener consoleListener = new IConsoleListener()
        {
            @Override
            public void writeLine(String line)
            {
                synchronized (_lock)
                {
                    // Checked again inside the dispatched runnable, because the listener may be
                    // cut off between queuing and running.
                    if (!_isLive.Value) return;
                }
                _dispatcher.dispatch(() ->
                {
                    synchronized (_lock)
                    {
                        if (!_isLive.Value) return;
                    }
                    handler.accept(line);
                });
            }

            @Override
            public void disconnect(IOException exception)
            {
                synchronized (_lock)
                {
                    if (!_isLive.Value)
                        return;
                }
                _dispatcher.dispatch(() ->
                {
                    synchronized (_lock)
                    {
                        if (!_isLive.Value) return;
                        // Flipping the flag under the lock means the task is completed at most
                        // once, even if disconnect is called repeatedly.
                        _isLive.Value = false;
                    }
                    _token.dispose();
                    taskSource.setResult(exception);
                });
            }
        };



        final Task<IDisposable> task = ConsoleMultiplexer.tryConnectToGlobalMultiplexerAsync(consoleListener);
        if (task == null)
        {
            // The direct reader does not go through the listener, so the token is released at
            // once.
            _token.dispose();
            var reader = new ConsoleReader(
                (line) -> { handler.accept(line); return true; },
                (exception) -> taskSource.setResult(exception));
            taskSource.CancelHandler = reader::end;
        }
        else
        {
            // If the caller cancels before the connection task finishes, this handler only records
            // the request. The actual disconnect runs once killConnection is available.
            MutableBool disconnectImmediately = new MutableBool(false);
            taskSource.CancelHandler = () ->
            {
                disconnectImmediately.Value = true;
            };
            task.await((IDisposable killConnection) ->
            {
                Runnable disconnect = () ->
                {
                    synchronized (_lock)
                    {
                        _isLive.Value = false;
                    }
                    killConnection.dispose();
                    _token.dispose();
                };

                // If cancel comes before the connection completes, the flag is already true and
                // the disconnect runs here at once. If the connection completes first, the
                // disconnect becomes the cancel handler instead.
                if (disconnectImmediately.Value)
                    disconnect.run();
                else
                    taskSource.CancelHandler = disconnect;
            });

        }
        return taskSource.getTask();
    }
}
