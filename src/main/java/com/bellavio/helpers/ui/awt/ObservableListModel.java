/*
 * Adapts an ObservableList to Swing's ListModel: size and elements are read straight from the
 * list, and each Changed event of the list is sent on to the registered ListDataListener objects
 * as the matching ListDataEvent. The handler is registered in the constructor and stays until
 * dispose is called. Listeners added or removed while an event is being sent are staged and only
 * take effect once that dispatch has finished.
 */
package com.bellavio.helpers.ui.awt;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.binding.ObservableList;

import java.util.Arrays;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

// Converts ObservableList<T> to ListModel<T> instances
public final class ObservableListModel<T> implements ListModel<T>, IDisposable
{
    private final ObservableList<T> _list;
    private final IDisposable _binding;
    private ListDataListener[] _listeners = {};
    /**
     * True while the handler loops over _listeners; add and remove then write to _listenersNew
     * instead of _listeners.
     */
    private boolean _isFiring;
    /**
     * A pending listener array set during a dispatch; it is null when nothing is pending.
     */
    private ListDataListener[] _listenersNew;

    public ObservableListModel(ObservableList<T> list)
    {
        _list = list;
        _binding = list.Changed.registerHandler(evt ->
        {
            if (_listeners.length == 0)
                return;
            _isFiring = true;
            try
            {
                // ListDataEvent bounds are inclusive, so Index 3 with Length 2 becomes the
                // interval 3 to 4.
                int endIndex = evt.Index + evt.Length - 1;
                switch (evt.Type)
                {
                    case IntervalAdded:
                    case Added:
                        for (ListDataListener listener : _listeners)
                            listener.intervalAdded(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, evt.Index, endIndex));
                        break;
                    case IntervalRemoved:
                    case Removed:
                        for (ListDataListener listener : _listeners)
                            listener.intervalRemoved(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, evt.Index, endIndex));
                        break;
                    case Changed:
                        for (ListDataListener listener : _listeners)
                            listener.contentsChanged(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, evt.Index, endIndex));
                        break;
                    // Any event type not listed here throws, and the finally block still resets
                    // the firing state.
                    default:
                        throw new IllegalStateException("Unknown case '" + evt.Type + "'");
                }
            }
            finally
            {
                _isFiring = false;
                // Applies listener changes made during the dispatch only after the loop has
                // finished with the old array.
                if (_listenersNew != null)
                {
                    _listeners = _listenersNew;
                    _listenersNew = null;
                }
            }
        });
    }

    @Override
    public void dispose()
    {
        _binding.dispose();
    }

    @Override
    public int getSize()
    {
        return _list.size();
    }

    @Override
    public T getElementAt(int index)
    {
        return _list.get(index);
    }

    @Override
    public void addListDataListener(ListDataListener l)
    {
        // Builds on the pending array when one exists, so several changes during one dispatch all
        // add up. A listener that is already present is ignored.
        ListDataListener[] array = _listenersNew == null ? _listeners : _listenersNew;
        if (Arrays.asList(array).contains(l))
            return;
        array = Misc.arrayAddEnd(array, l);
        if (_isFiring)
            _listenersNew = array;
        else
            _listeners = array;
    }

    @Override
    public void removeListDataListener(ListDataListener l)
    {
        // A listener that is not present is ignored; otherwise the changed array is staged or
        // applied in the same way as in addListDataListener.
        ListDataListener[] array = _listenersNew == null ? _listeners : _listenersNew;
        int index = MiscLINQ.indexOf(array, l);
        if (index == -1)
            return;
        array = Misc.arrayRemoveIndex(array, index);
        if (_isFiring)
            _listenersNew = array;
        else
            _listeners = array;
    }
}
