/*
 * Keeps a set of Handleable objects through ObjectHandles, so entries drop out once their object
 * stops existing or is collected. Dead handles are removed lazily by contains, iteration,
 * validate, stream, size and isEmpty. Ids can be loaded first and resolved later through initLoad,
 * and save writes the ids of the live objects as comma-separated text.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.iter.SkippingIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public final class ObjectList<T extends Handleable> implements Iterable<T>, Resolvable
{
	private final List<ObjectHandle<T>> list = new LinkedList<>();

	public void add(final ObjectHandle<T> o)
	{
		final T obj = o.getObj();
		
		if (obj != null)
			this.addObject(obj);
	}
	
	/**
	 * Will add a new object to this list. Will not add an already existing object,
	 * instead it will return false.
	 */
	public boolean add(final T e)
	{
		if (e != null)
			return this.addObject(e);
		
		return false;
	}
	
	public void addRange(final Iterable<T> range)
	{
		for (T e : range)
			if (e != null)
				this.addObject(e);
	}
	
	/**
	 * Adds the object to the list.
	 * 
	 * @return success
	 * 
	 * @param e
	 *            can't be null
	 */
	protected boolean addObject(final T e)
	{
		Misc.notNull(e);
		
		// Rejects objects that no longer exist and duplicates by identity; contains also removes
		// dead handles as it scans.
		if (e.exists() && !this.contains(e))
		{
			final ObjectHandle<T> hndl = new ObjectHandle<>(e);
			// setObj checks exists() again, so the handle is confirmed live before it is stored.
			if (hndl.isValid())
			{
				this.list.add(hndl);
				return true;
			}
		}
		
		return false;
	}
	
	public void clear() { this.list.clear(); }
	
	public int remove(final T obj)
	{
		int numFound = 0;
		
		final Iterator<ObjectHandle<T>> iter = this.list.iterator();
		while (iter.hasNext())
		{
			final ObjectHandle<T> hndl = iter.next();
			final T currentObj = hndl.getObj();
			
			// Dead handles are removed here too and add to the count, so the result can exceed the
			// number of entries for obj.
			if (currentObj != null && currentObj != obj)
				continue;
			
			numFound++;
			iter.remove();
		}
		
		return numFound;
	}
	
	public boolean contains(final T obj)
	{
		if (!obj.exists())
			return false;
		
		final Iterator<ObjectHandle<T>> iter = this.list.iterator();
		while (iter.hasNext())
		{
			final ObjectHandle<T> hndl = iter.next();
			final T currentObj = hndl.getObj();
			
			if (currentObj == null)
			{
				iter.remove();
			}
			else if (currentObj == obj)
			{
				return true;
			}
		}
		
		return false;
	}
	
	public void validate()
	{
		final Iterator<ObjectHandle<T>> iter = this.list.iterator();
		while (iter.hasNext())
		{
			final ObjectHandle<T> hndl = iter.next();
			
			if (hndl.isInvalid())
			{
				iter.remove();
			}
		}
	}
	
	@Override
	public void initLoad(final ObjectHandleResolver resolver)
	{
		for (ObjectHandle<T> handle : this.list)
			handle.initLoad(resolver);
		
		// Handles whose id the resolver did not find stay empty, and validate drops them here.
		this.validate();
	}
	
	public void deleteAll()
	{
		// The list is copied and cleared first, so it is already empty when delete runs and
		// callbacks into this list cannot disturb the loop.
		final List<ObjectHandle<T>> temp = new ArrayList<>(this.list);
		this.list.clear();
		
		for (final ObjectHandle<T> hndl : temp)
		{
			final T e = hndl.getObj();
			if (e != null && e.exists())
				e.delete();
		}
	}
	
	public void deleteWhere(final Predicate<T> deleteObj)
	{
		Iterator<T> iterator = iterator();
		
		while (iterator.hasNext())
		{
			T obj = iterator.next();
			if (deleteObj.test(obj))
			{
				// The handle is removed before the delete, so the object has left the list even if
				// delete calls back into it.
				iterator.remove();
				obj.delete();
			}
		}
	}
	
	public void load(final String idList)
	{
		this.load(Arrays.stream(Misc.splitNoempty(idList, ",")).mapToInt(Misc::getAsInt));
	}
	
	public void load(final int[] idList)
	{
		this.load(IntStream.of(idList));
	}
	
	public void load(final IntStream idList)
	{
		this.load(idList.iterator());
	}
	
	public void load(final Iterator<Integer> idList)
	{
		while (idList.hasNext())
		{
			final int id = idList.next();
			
			// ID_NULL marks an empty handle, so it is dropped instead of becoming a pending
			// handle.
			if (id == ObjectHandle.ID_NULL)
				continue;
			
			final ObjectHandle<T> hndl = new ObjectHandle<>();
			hndl.load(id);
			this.list.add(hndl);
		}
	}
	
	public String save()
	{
		// Example: live objects with save ids 3 and 7 give "3,7".
		return stream().map(x -> String.valueOf(x.getSaveID())).collect(Collectors.joining(","));
	}
	
	public Stream<T> stream()
	{
		// Pruning first keeps dead handles out of the stream, and the filter still drops any
		// object that dies between the two steps.
		this.validate();
		return this.list.stream().map(ObjectHandle::getObj).filter(Objects::nonNull);
	}
	
	@Override
	public Iterator<T> iterator()
	{
		return new SkippingIterator<T>()
		{
			final Iterator<ObjectHandle<T>> iter;
			
			{
				this.iter = list.iterator();
			}
			
			@Override
			protected T findNextElement()
			{
				while (this.iter.hasNext())
				{
					final ObjectHandle<T> hndl = this.iter.next();
					final T obj = hndl.getObj();
					
					if (obj != null)
						return obj;
					
					this.iter.remove();
				}
				
				this.onEndReached();
				return null;
			}
			
			@Override
			public void remove() { this.iter.remove(); }
		};
	}
	
	public int size()
	{
		// Validates first so the count leaves out handles whose object is gone.
		this.validate();
		return list.size();
	}
	
	public boolean isEmpty()
	{
		this.validate();
		return list.isEmpty();
	}
	
	public void toList(final Collection<T> insert)
	{
		for (final ObjectHandle<T> hndl : list)
		{
			final T obj = hndl.getObj();
			if (obj != null)
				insert.add(obj);
		}
	}
	
	public ArrayList<T> toList()
	{
		final ArrayList<T> insert = new ArrayList<>();
		
		for (final ObjectHandle<T> hndl : list)
		{
			final T obj = hndl.getObj();
			if (obj != null)
				insert.add(obj);
		}
		
		return insert;
	}
	
	public void removeIf(Predicate<T> predicate)
	{
		// Goes through the skipping iterator, so only live objects reach the predicate, and
		// removal drops the handle without deleting the object.
		final Iterator<T> iter = this.iterator();
		while (iter.hasNext())
		{
			if (predicate.test(iter.next()))
				iter.remove();
		}
	}
}
