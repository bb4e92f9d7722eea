/*
 * Gives an object an integer index through getIndex.
 */
package com.bellavio.helpers.game;

public interface IIndexable
{
	public int getIndex();
}
