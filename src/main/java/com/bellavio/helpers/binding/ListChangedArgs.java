package com.bellavio.helpers.binding;

public final class ListChangedArgs<T>
{
	public static enum ChangeType
	{
		/**
		 * A item has been added to the list.
		 * The Index property is the index that the item has been added at.
		 */
		Added, 
		
		/**
		 * A item has been removed from the list.
		 * The Index property is the index that the item was removed from.
		 */
		Removed,
		
		/**
		 * Index is the first affected position and Length the number of items; Object is null.
		 */
		IntervalAdded,
		IntervalRemoved,
		
		/**
		 * A item has been changed without being added or removed from the list.
		 * The Index property is the index of the item that was changed.
		 */
		Changed,
	}
	
	public final ObservableList<T> List;
	public final ChangeType Type;
	/**
	 * A 0-based index of where the change happened.
	 */
	public final int Index;
	/**
	 * Number of affected items; 1 for the single-item types.
	 */
	public final int Length;
	/**
	 * The added/removed/changed object, or null if IntervalAdded/IntervalRemoved.
	 */
	public final T Object;
	
	public ListChangedArgs(ObservableList<T> list, ChangeType type, int index, int length, T object)
	{
		List = list;
		Type = type;
		Index = index;
		Length = length;
		Object = object;
	}
}
