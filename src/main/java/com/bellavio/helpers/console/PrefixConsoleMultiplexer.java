/*
 * Routes console lines from its own ConsoleMultiplexer to several listeners, each keyed by a text
 * prefix that the determinePrefix function chooses. A line starting with "all " goes to every
 * listener. Otherwise a key followed by a space, ": " or ":" selects one listener, which receives
 * the rest of the line; a line that matches no key prints the available keys. Connections and
 * disconnections arrive as registrar callbacks from ConsoleMultiplexer, and AllDisconnected fires
 * whenever a disconnect leaves the map empty. Disposing disposes the inner multiplexer and
 * disconnects every remaining listener.
 */
package com.bellavio.helpers.console;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.event.Event;
import com.bellavio.helpers.event.EventSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Allows to use multiple {@link IConsoleListener}s (in the class called <code>consoles</code>),
 * with first "ID " prefix.
 */
public class PrefixConsoleMultiplexer implements IDisposable, ConsoleMultiplexer.IConsoleRegistrar
{
    /**
     * Keyed by prefix. Keys are unique because add rejects a second listener for the same prefix.
     */
    private final Map<String, IConsoleListener> _subConsoles = new HashMap<>();
    private final ConsoleMultiplexer           _consoleMultiplexer;
    private final Function<IConsoleListener, String>
                                               _determinePrefix;
    private final EventSource                  _allDisconnected = new EventSource();
    public final  Event                        AllDisconnected  = _allDisconnected.Event;

    public PrefixConsoleMultiplexer(Function<IConsoleListener, String> determinePrefix)
    {
        _determinePrefix = Misc.notNull(determinePrefix);
        _consoleMultiplexer = new ConsoleMultiplexer(this);
        _consoleMultiplexer.LineRead.register(this::onInput);
        _consoleMultiplexer.Error.register(null); // TODO: allow to customize onGlobalError;
    }

    @Override
    public void onConsoleConnect(IConsoleListener subConsole)
    {
        String prefix = _determinePrefix.apply(subConsole);
        // A null prefix rejects the listener by sending it a disconnect, whereas a duplicate
        // prefix makes add throw.
        if (prefix == null)
            subConsole.disconnect(new IOException("Multiplexer rejected console registration"));
        else
            add(prefix, subConsole);
    }
    @Override
    public void onConsoleDisconnect(IConsoleListener subConsole)
    {
        // The listener is found by identity, not equals. An unknown listener removes nothing, but
        // can still fire AllDisconnected if the map is already empty.
        String key = _subConsoles.entrySet().stream()
            .filter((entry) -> entry.getValue() == subConsole)
            .map(Map.Entry::getKey).findAny().orElse(null);
        if (key != null)
            _subConsoles.remove(key);
        if (_subConsoles.isEmpty())
            _allDisconnected.fire();
    }

    public void add(String prefix, IConsoleListener listener)
    {
        Misc.notNull(prefix);
        Misc.notNull(listener);

        if (_subConsoles.containsKey(prefix))
            throw new IllegalArgumentException("Prefix '" + prefix + "' is already assigned");
        else
            _subConsoles.put(prefix, listener);
    }

    private void onInput(String line)
    {
        if (line.startsWith("all "))
        {
            line = line.substring("all ".length());
            // Iterates a copied array rather than the live values, so a listener that changes the
            // map during writeLine does not disturb the loop.
            for (IConsoleListener listener : _subConsoles.values().toArray(new IConsoleListener[_subConsoles.size()]))
                listener.writeLine(line);
            return;
        }
        // HashMap order is unspecified, so when two keys both match a line (keys "a" and "a b" for
        // the line "a b x"), which listener wins is not fixed.
        for (Map.Entry<String, IConsoleListener> entry : _subConsoles.entrySet())
        {
            // For key "3", the lines "3 hi", "3: hi" and "3:hi" all deliver "hi", while "3 : hi"
            // delivers ": hi".
            if (tryPrefix(entry, line, " "))
                return;
            if (tryPrefix(entry, line, ": "))
                return;
            // ": " is tried before ":" so that the space after the colon is stripped.
            if (tryPrefix(entry, line, ":"))
                return;
        }
        System.out.println("Target console not specified (ID+space at the start (\"0 xxx\") or \"all xxx\" to send to all). Choose one:");
        System.out.println("all" + _subConsoles.keySet().stream().map(x -> ", " + x).collect(Collectors.joining()));
    }
    private static boolean tryPrefix(Map.Entry<String, IConsoleListener> entry, String line, String includingSuffix)
    {
        String starter = entry.getKey() + includingSuffix;
        if (!line.startsWith(starter))
            return false;

        line = line.substring(starter.length());
        entry.getValue().writeLine(line);
        return true;
    }
    public int getNumConnectedConsoles()
    {
        return _subConsoles.size();
    }



    private void disconnect(IOException e)
    {
        _consoleMultiplexer.dispose();
        // Listeners are told after the inner multiplexer is disposed. The map is then cleared
        // without firing AllDisconnected.
        for (IConsoleListener listeners : _subConsoles.values())
            listeners.disconnect(e);
        _subConsoles.clear();
    }

    @Override
    public void dispose()
    {
        disconnect(new IOException("Console Multiplexer disposed"));
    }
}
