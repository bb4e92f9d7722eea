/*
 * Buffers messages until a final handler is installed. The constructor registers handleMessage
 * through setHandler, so each incoming message goes to the initial handler and is also queued.
 * setAndUnqueue then installs the new handler through setHandler and returns the backlog.
 */
package com.bellavio.helpers;

import java.util.LinkedList;
import java.util.function.Consumer;

public class Queuer<T>
{
    private final Object _lock = new Object();

    private LinkedList<T> _messages = new LinkedList<T>();
    private Consumer<T> _actualHandler;
    private boolean _switched;
    private Consumer<Consumer<T>> _setHandler;

    public Queuer(Consumer<T> actualHandler, Consumer<Consumer<T>> setHandler)
    {
        _actualHandler = actualHandler;
        _setHandler = setHandler;
        _setHandler.accept(this::handleMessage);
    }

    public void handleMessage(T message)
    {
        synchronized(_lock)
        {
            if(_actualHandler != null)
                _actualHandler.accept(message);

            // After setAndUnqueue the list is null, so only this flag stops further adds.
            if(!_switched)
                _messages.add(message);
        }
    }

    public LinkedList<T> setAndUnqueue(Consumer<T> handler)
    {
        synchronized(_lock)
        {
            _switched = true;
            _actualHandler = handler;
            _setHandler.accept(handler);
            LinkedList<T> messageArray = _messages;
            _messages = null;
            return messageArray;
        }
    }
}
