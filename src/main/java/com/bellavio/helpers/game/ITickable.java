/*
 * One tick step whose tick method returns a boolean.
 */
package com.bellavio.helpers.game;

public interface ITickable
{
	boolean tick();
}
