/*
 * Moves points by one step; the default methods start from a base point, and move(base) leaves
 * base unchanged.
 */
package com.bellavio.helpers.game;

import java.awt.Point;

public interface IDirection
{
	public void moveSelf(Point p);
	
	public default void move(final Point p, final Point base)
	{
		p.setLocation(base);
		this.moveSelf(p);
	}
	
	public default Point move(final Point base)
	{
		final Point p = new Point(base);
		this.moveSelf(p);
		return p;
	}
}
