/*
 * Holds a weak reference to a Handleable that also checks whether the object still exists, and can
 * be saved as an id and restored. load stores a pending id, and initLoad later resolves it through
 * a resolver and sets the object. getObj drops the reference once the object is collected or no
 * longer exists, so later calls return null cheaply.
 */
package com.bellavio.helpers.game;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;

import java.lang.ref.WeakReference;

public final class ObjectHandle<T extends Handleable> implements Resolvable
{
	public static final int ID_NULL = -1;
	
	/**
	 * Use weak reference, so that this object won't prevent an object from
	 * being garbage-collected.
	 */
	private WeakReference<T> _ref;
	/**
	 * Holds the pending id from load and is reset to ID_NULL once initLoad consumes it.
	 */
	private int _objID = ID_NULL;
	
	public ObjectHandle() {}
	public ObjectHandle(final T obj) { this.setObj(obj); }
	
	public T getObj()
	{
		if (this._ref == null)
		{
			return null;
		}
		
		final T o = this._ref.get();
		
		if (o == null || !o.exists())
		{
			this._ref = null;
			return null;
		}
		
		return o;
	}
	
	public void setObj(final T e)
	{
		this._ref = e != null && e.exists() ? new WeakReference<>(e) : null;
	}
	
	public void delete()
	{
		final T obj = this.getObj();
		// The handle is cleared before delete runs, so anything reached from obj.delete already
		// sees an empty handle.
		this.clear();
		
		if (obj != null)
			obj.delete();
	}
	
	public void validate()
	{
		if (this._ref == null)
		{
			return;
		}
		
		T o = this._ref.get();
		
		if (o == null || !o.exists())
		{
			this._ref = null;
		}
	}
	
	@Override
	public void initLoad(final ObjectHandleResolver resolver) { this.initLoad(resolver, null); }
	
	public void initLoad(final ObjectHandleResolver resolver, final Class<T> clazz)
	{
		if (this._objID == ID_NULL)
			return;
		
		final int id = this._objID;
		this._objID = ID_NULL;
		
		Handleable obj = resolver.tryFindObject(id);
		
		if (obj == null)
		{
			Log.Developer.warning("Object '" + id + "' not found while loading");
		}
		else if (clazz != null && !clazz.isInstance(obj))
		{
			Log.Developer.warning("Object '" + id + "' has wrong class, expected '" + clazz.getSimpleName()
					+ "', but got '" + Misc.getClassName(obj) + "'");
			// A result of the wrong class is treated like a missing one and leaves the handle
			// empty; with a null clazz no type check is made.
			obj = null;
		}
		
		this.setObj((T)obj);
	}
	
	public boolean isValid() { return this.getObj() != null; }
	public boolean isInvalid() { return !this.isValid(); }
	
	public void clear() { this._ref = null; }
	
	public void load(final int id)
	{
		this._objID = id;
	}
	
	public int save()
	{
		final T o = this.getObj();
		// Example: a live object with save id 12 yields 12, and an empty handle yields -1.
		return o == null ? ID_NULL : o.getSaveID();
	}
}
