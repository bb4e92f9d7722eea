/*
 * Wraps an ArrayList and fires a ListChangedArgs for each change made through it, giving the kind,
 * start index, length and, for single items, the item. clear and a multi-item addAll report one
 * interval event without an item, and removal through the iterator also fires a Removed event.
 */
package com.bellavio.helpers.binding;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.event.ArgEvent;
import com.bellavio.helpers.event.ArgEventSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ObservableList<T> implements Iterable<T>
{
	private final List<T> _list = new ArrayList<>();
	private final ArgEventSource<ListChangedArgs<T>> _source = new ArgEventSource<>();
	public final ArgEvent<ListChangedArgs<T>> Changed = _source.Event;
	
	public void add(T item)
	{
		_list.add(item);
		fire(ListChangedArgs.ChangeType.Added, _list.size() - 1, 1, item);
	}
	
	/**
	 * @return true if removed, false if not found in the list
	 */
	public boolean remove(T item)
	{
		int index = _list.indexOf(item);
		// Only the first item that equals the argument is removed; a missing item fires nothing.
		if (index == -1)
			return false;
		_list.remove(index);
		fire(ListChangedArgs.ChangeType.Removed, index, 1, item);
		return true;
	}
	
	public void clear()
	{
		int num = _list.size();
		if (num == 0)
			return;
		_list.clear();
		fire(ListChangedArgs.ChangeType.IntervalRemoved, 0, num, null);
	}
	
	public void addAll(Collection<T> source)
	{
		int num = source.size();
		if (num == 0)
			return;
		// A one-item collection is reported as a single Added carrying the item rather than as an
		// interval.
		if (num == 1)
		{
			add(MiscLINQ.first(source));
			return;
		}
		// The interval starts at the old size: three items plus two gives IntervalAdded at index 3
		// with length 2.
		int start = _list.size();
		_list.addAll(source);
		fire(ListChangedArgs.ChangeType.IntervalAdded, start, num, null);
	}
	
	public int size()
	{
		return _list.size();
	}
	
	public T get(int index)
	{
		return _list.get(index);
	}
	
	protected void fire(ListChangedArgs.ChangeType type, int index, int length, T obj)
	{
		if (_source.isUsed())
			_source.fire(new ListChangedArgs<T>(this, type, index, length, obj));
	}

	@Override
	public Iterator<T> iterator()
	{
		Iterator<T> listIterator = _list.iterator();
		return new Iterator<T>()
		{
			// Tracks the list index of the last returned element, starting before the first.
			int index = -1;
			T lastElement;

			@Override
			public boolean hasNext()
			{
				return listIterator.hasNext();
			}

			@Override
			public T next()
			{
				index++;
				lastElement = listIterator.next();
				return lastElement;
			}

			@Override
			public void remove()
			{
				listIterator.remove();
				ObservableList.this.fire(ListChangedArgs.ChangeType.Removed, index, 1, lastElement);
				// Later elements shift down after a removal, so stepping back keeps the next
				// element's index right: removing at index 1 makes the following next() report
				// index 1 again.
				index--;
			}
		};
	}
}
