/*
 * Owns one console reader and forwards each line it reads through LineRead, and a read failure
 * through Error. The first instance constructed becomes the process-wide global multiplexer. It is
 * held in a static field under a static lock until that instance is disposed. Other code joins
 * through tryConnectToGlobalMultiplexerAsync. That method runs the registrar's connect and
 * disconnect callbacks on the dispatcher of the thread that built the multiplexer, so the
 * registrar is only called from that thread.
 */
package com.bellavio.helpers.console;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

import java.io.IOException;

/**
 * Combines system console into ONE mutliplexer, thus it prevents there to be multiple readers.
 * <p>
 * It uses a {@link IConsoleRegistrar} to distribute
 */
public class ConsoleMultiplexer implements IDisposable
{
    private final ArgEventSource<String      > _lineRead   = new ArgEventSource<>();
    public final  ArgEvent   <String>         LineRead     = _lineRead    .Event;
    private final ArgEventSource<IOException> _error       = new ArgEventSource<>();
    public final  ArgEvent   <IOException>    Error        = _error       .Event;
    private       Task       <IOException>    _consoleReader;
    private final IConsoleRegistrar           _registrar;
    /**
     * Captured at construction; every registrar callback is dispatched onto this dispatcher.
     */
    private final Dispatcher                  _dispatcher      = Dispatcher.getForCurrentThread();

    public ConsoleMultiplexer(IConsoleRegistrar registrar)
    {
        _registrar = Misc.notNull(registrar);
        synchronized (_lock)
        {
            // The reader starts before this instance is published as global, so readAsync cannot
            // connect back to it. It either reads the console directly or joins an earlier global
            // multiplexer.
            _consoleReader = ConsoleReader.readAsync(this::onReceiveConsole);
            _consoleReader.await(this::onConsoleError);

            // Only the first live instance becomes global; later ones still read, but
            // tryConnectToGlobalMultiplexerAsync does not find them.
            if (_currentGlobalMultiplexer == null)
                _currentGlobalMultiplexer = this;
        }
    }

    private void onReceiveConsole(String consoleLine)
    {
        _lineRead.fire(consoleLine);
    }
    private void onConsoleError(IOException error)
    {
        // The reader has already ended, so dispose has nothing left to cancel.
        _consoleReader = null;
        _error.fire(error);
    }

    @Override
    public void dispose()
    {
        synchronized (_lock)
        {
            // The global slot is cleared only if it still points here, so a different global
            // instance is left in place.
            if (_currentGlobalMultiplexer == this)
                _currentGlobalMultiplexer = null;
        }
        if (_consoleReader != null)
        {
            _consoleReader.cancel();
            _consoleReader = null;
        }
    }



    private static final    Object _lock = new Object();
    private static          ConsoleMultiplexer _currentGlobalMultiplexer;

    /**
     * Connects the listener to the current global multiplexer.
     *    <ul>
     *        <li>if there is no global multiplexer, returns null.</li>
     *        <li>if connected to existing one, the resulting disposable allows to disconnect.</li>
     *    </ul>
     */
    public static Task<IDisposable> tryConnectToGlobalMultiplexerAsync(IConsoleListener listener)
    {
        final ConsoleMultiplexer multiplexer;
        synchronized (_lock)
        {
            multiplexer = _currentGlobalMultiplexer;
        }
        // Returns null rather than a task so callers such as ConsoleReader.readAsync can fall back
        // to reading the console themselves.
        if (multiplexer == null)
            return null;

        return multiplexer._dispatcher.dispatchAsync(() ->
        {
            multiplexer._registrar.onConsoleConnect(listener);
        }).awaitAndContinue(() ->
        {
            // The returned disposable dispatches the disconnect onto the same thread as the
            // connect, so the two registrar calls keep their order.
            return () -> multiplexer._dispatcher.dispatch(() -> multiplexer._registrar.onConsoleDisconnect(listener));
        });
    }



    public interface IConsoleRegistrar
    {
        void onConsoleConnect(IConsoleListener console);
        void onConsoleDisconnect(IConsoleListener console);
    }
}
