/*
 * Functional interface that accepts an ITickable and returns a boolean.
 */
package com.bellavio.helpers.game;

@FunctionalInterface
public interface ITicking
{
	boolean addTickable(ITickable tickable);
}
