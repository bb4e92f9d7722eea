package com.bellavio.helpers.game;

/**
 * Object that a handle can refer to and store by a save ID.
 */
public interface Handleable
{
	boolean exists();
	int getSaveID();
	
	/**
	 * Deletes this object. Does not delete any references to this object.
	 */
	void delete();
}
