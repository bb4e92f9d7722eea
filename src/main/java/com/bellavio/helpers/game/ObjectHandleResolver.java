/*
 * Looks up a Handleable by its saved id for initLoad to use.
 */
package com.bellavio.helpers.game;

public interface ObjectHandleResolver
{
	public Handleable tryFindObject(int id);
}
