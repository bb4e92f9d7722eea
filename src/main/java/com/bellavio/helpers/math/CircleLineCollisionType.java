/*
 * Result kind of a circle-line test, with flags telling whether a first and a second point exist.
 */
package com.bellavio.helpers.math;

public enum CircleLineCollisionType
{
	NoIntersection(false,false),
	Tangent(true,false),
	Intersection(true,true);
	
	public final boolean Has1;
	public final boolean Has2;
	
	CircleLineCollisionType(boolean has1, boolean has2)
	{
		this.Has1 = has1;
		this.Has2 = has2;
	}
}
