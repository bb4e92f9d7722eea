/*
 * Mutable 2D vector with public X and Y: vector-returning methods without Self in their name build
 * a new Vector2D and leave this one as it was, while put and the Self methods overwrite this one
 * in place. Rotations are radians turning +X toward +Y, matching Math.atan2 and the cos/sin
 * formulas in rotateSelf. Distance helpers come in exact, squared, box-only and grid forms, so
 * callers can pick the cheapest test they need.
 */
package com.bellavio.helpers.math;

import com.bellavio.helpers.Misc;

/** Not-immutable 2D vector class.*/
public final class Vector2D
{
	public static final double HeuristicSqrt2 = Math.sqrt(2);
	
	/** = {@code Math.sqrt(2) - 2}<br>
	 * {@code distance = abs(x) + abs(y) + (sqrt(2) - 2) * min(abs(x), abs(y))}*/
	public static final double HeuristicDiagonalMultiplier = HeuristicSqrt2-2;
	
	/**
	 * Shared instances that are still mutable: putting into them or calling a Self method on them
	 * changes the value for all code that reads them.
	 */
	public static final Vector2D Zero = new Vector2D(0, 0);
	public static final Vector2D X1 = new Vector2D(1, 0);
	public static final Vector2D Y1 = new Vector2D(0, 1);
	
	public double X,Y;
	
	public Vector2D()
	{
		this.X = 0; this.Y = 0;
	}
	
	public Vector2D(double x, double y)
	{
		this.X = x; this.Y = y;
	}
	
	public Vector2D(Vector2D v)
	{
		this.X = v.X; this.Y = v.Y;
	}
	
	public Vector2D copy()
	{
		return new Vector2D(this);
	}
	
	/**
	 * Polar to Cartesian: r = π/2 with distance 3 gives about (0, 3), and a negative distance
	 * points the opposite way.
	 */
	public static Vector2D fromRot(double r, double distance)
	{
		return new Vector2D(Math.cos(r) * distance, Math.sin(r) * distance);
	}
	
	public void put(Vector2D v)
	{
		this.X = v.X; this.Y = v.Y;
	}
	
	public void put(double x, double y)
	{
		this.X = x; this.Y = y;
	}
	
	public void putFromRot(double r, double distance)
	{
		this.X =  Math.cos(r) * distance;
		this.Y =  Math.sin(r) * distance;
	}
	
	public void addSelfFromRot(double r, double distance)
	{
		this.X += Math.cos(r) * distance;
		this.Y += Math.sin(r) * distance;
	}
	
	public Vector2D addFromRot(double r, double distance)
	{
		Vector2D v = new Vector2D(X, Y);
		v.addSelfFromRot(r, distance);
		return v;
	}
	
	public double getLength()
	{
		return Math.sqrt(X*X + Y*Y);
	}
	
	public double getSqLength()
	{
		return X*X + Y*Y;
	}
	
	public double getDist(Vector2D v)
	{
		return getDist(v.X, v.Y);
	}
	
	public double getDist(double vx, double vy)
	{
		return Math.sqrt(getSqDist(vx, vy));
	}
	
	public double getSqDist(Vector2D v)
	{
		return getSqDist(v.X, v.Y);
	}
	
	public double getSqDist(double vx, double vy)
	{
		double dx = vx-X;
		double dy = vy-Y;
		return dx*dx + dy*dy;
	}
	
	public Vector2D add(Vector2D v)
	{
		return new Vector2D(this.X + v.X, this.Y + v.Y);
	}
	
	public Vector2D add(double x, double y)
	{
		return new Vector2D(this.X + x, this.Y + y);
	}
	
	/**
	 * Turns the offset (x, y) by rotation about the origin before adding it, so (1, 0) at π/2
	 * added to (5, 5) gives about (5, 6).
	 */
	public Vector2D addRotated(double x, double y, double rotation)
	{
		double cos = Math.cos(rotation);
		double sin = Math.sin(rotation);
		
		double dx = x;
		double dy = y;
		
		x = dx*cos - dy*sin;
		y = dx*sin + dy*cos;
		
		return new Vector2D(this.X + x, this.Y + y);
	}
	
	public Vector2D addRotated(Vector2D p, double rotation)
	{
		return addRotated(p.X, p.Y, rotation);
	}
	
	public void addSelf(Vector2D v)
	{
		X += v.X;
		Y += v.Y;
	}
	
	public void addSelf(double x, double y)
	{
		X += x;
		Y += y;
	}
	
	public Vector2D sub(Vector2D v)
	{
		return new Vector2D(X-v.X, Y-v.Y);
	}
	
	public Vector2D sub(double x, double y)
	{
		return new Vector2D(this.X - x, this.Y - y);
	}
	
	public void subSelf(double x, double y)
	{
		X -= x;
		Y -= y;
	}
	
	public void subSelf(Vector2D v)
	{
		X -= v.X;
		Y -= v.Y;
	}
	
	public Vector2D mul(double d)
	{
		return new Vector2D(X*d, Y*d);
	}
	
	/** component-wise*/
	public Vector2D mul(Vector2D v)
	{
		return new Vector2D(X*v.X, Y*v.Y);
	}
	
	/** component-wise*/
	public Vector2D mul(double _x, double _y)
	{
		return new Vector2D(X*_x, Y*_y);
	}
	
	public void mulSelf(double d)
	{
		this.X *= d;
		this.Y *= d;
	}
	
	/** component-wise*/
	public void mulSelf(double dx, double dy)
	{
		this.X *= dx;
		this.Y *= dy;
	}
	
	/** component-wise*/
	public void mulSelf(Vector2D v)
	{
		this.X *= v.X;
		this.Y *= v.Y;
	}
	public void divSelf(double d)
	{
		this.X /= d; this.Y /= d;
	}
	
	public Vector2D div(double d)
	{
		return new Vector2D(X/d, Y/d);
	}
	
	public double dot(Vector2D v)
	{
		return X*v.X + Y*v.Y;
	}
	
	public double cross(Vector2D v)
	{
		return X*v.Y - Y*v.X;
	}
	
	public Vector2D getOrtho()
	{
		return new Vector2D(-Y, X);
	}
	
	/**
	 * Divides by the length with no zero check, so a zero vector gives NaN components, while
	 * normalizeSelf leaves a zero vector unchanged.
	 */
	public Vector2D normalize()
	{
		return div(getLength());
	}
	
	public void normalizeSelf()
	{
		double l = getLength();
		if(l != 0)
		{
			X /= l;
			Y /= l;
		}
	}
	
	/** set new length if length is larger then "maxLength"; a zero vector stays unchanged*/
	public void limitSelf(double maxLength)
	{
		// Compares squared lengths so the square root is only taken when scaling: (6, 8) with
		// maxLength 5 has 100 > 25, w = 0.5, giving (3, 4).
		double lenSq = getSqLength();
		
		if(lenSq != 0)
			if(lenSq > maxLength*maxLength)
			{
				double w = maxLength / Math.sqrt(lenSq);
				this.X *= w;
				this.Y *= w;
			}
	}
	
	/** set new length if length is smaller then "minLength"
	 * - See {@link #limitSelf(double)}*/
	public void boostSelf(double minLength)
	{
		// (3, 4) with minLength 10 has 25 < 100, w = 2, giving (6, 8); a zero vector has no
		// direction to scale, so it stays zero.
		double lenSq = getSqLength();
		
		if(lenSq != 0)
			if(lenSq < minLength*minLength)
			{
				double w = minLength / Math.sqrt(lenSq);
				this.X *= w;
				this.Y *= w;
			}
	}
	
	/** set new length
	 * - See {@link #limitSelf(double)}*/
	public void setLengthSelf(double length)
	{
		// A negative length flips the direction: (0, 2) with length -1 gives w = -0.5 and (0, -1).
		double lenSq = getSqLength();
		if(lenSq != 0)
		{
			double w = length / Math.sqrt(lenSq);
			this.X *= w;
			this.Y *= w;
		}
	}
	
	/**
	 * One square root of the product of both squared lengths replaces two; if either vector is
	 * zero the result is 0/0, which is NaN.
	 */
	public double getCos(Vector2D v)
	{
		return dot(v) / Math.sqrt(getSqLength() * v.getSqLength());
	}
	/**
	 * Signed: positive when v lies turned from this toward +Y, so (1, 0) with (0, 1) gives 1 and
	 * the reverse order gives -1.
	 */
	public double getSin(Vector2D v)
	{
		return cross(v) / Math.sqrt(getSqLength() * v.getSqLength());
	}
	
	public double getAngle()
	{
		return Math.atan2(Y, X);
	}
	
	public double getAngle(Vector2D v)
	{
		return Math.atan2(v.Y - Y, v.X - X);
	}
	
	public double getAngle(double x, double y)
	{
		return Math.atan2(y - Y, x - X);
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder("(").append(this.X).append(",").append(this.Y).append(")").toString();
	}
	
	@Override
	public boolean equals(Object other)
	{
		return (other instanceof Vector2D ? equals((Vector2D)other) : false);
	}
	
	public boolean equals(Vector2D other)
	{
		// This compares exactly, so -0.0 equals 0.0 here. hashCode adds 0.0 first, so both
		// hash the same.
		return (X == other.X && Y == other.Y);
	}
	
	@Override
	public int hashCode()
	{
		return Double.hashCode(X + 0.0)*31 + Double.hashCode(Y + 0.0);
	}
	
	public Vector2D rotate(double rotation)
	{
		Vector2D newVec = new Vector2D(X, Y);
		newVec.rotateSelf(rotation);
		return newVec;
	}
	
	/**
	 * Moves (cX, cY) to the origin, turns, then moves back: (2, 1) turned by π about (1, 1) gives
	 * about (0, 1).
	 */
	public Vector2D rotate(double rotation, double cX, double cY)
	{
		Vector2D v = new Vector2D(X-cX, Y-cY);
		v.rotateSelf(rotation);
		v.X += cX;
		v.Y += cY;
		return v;
	}
	
	/**
	 * Old X and Y are kept in dx and dy because the new Y still needs the old X after X is
	 * overwritten.
	 */
	public void rotateSelf(double rotation)
	{
		double cos = Math.cos(rotation);
		double sin = Math.sin(rotation);
		
		double dx = X;
		double dy = Y;
		
		X = dx*cos - dy*sin;
		Y = dx*sin + dy*cos;
	}
	
	public void rotateSelf(double rotation, double cX, double cY)
	{
		X -= cX;
		Y -= cY;
		rotateSelf(rotation);
		X += cX;
		Y += cY;
	}
	
	/**
	 * The per-axis box test rejects far points without multiplying; a point exactly on the circle
	 * edge counts as inside, and a negative radius always returns false.
	 */
	public boolean isInDistance(Vector2D pos, double radius)
	{
		double dx = pos.X - this.X;
		double dy = pos.Y - this.Y;
		
		if(!(dx>radius || dy>radius || dx<-radius || dy<-radius))
			if(radius*radius >= dx*dx + dy*dy)
				return true;
		
		return false;
	}
	
	/** Same as {@link #isInDistance(Vector2D, double)} with the squared radius passed in precomputed.*/
	public boolean isInDistance(Vector2D pos, double radius, double radiusSq)
	{
		double dx = pos.X - this.X;
		double dy = pos.Y - this.Y;
		
		if(!(dx>radius || dy>radius || dx<-radius || dy<-radius))
			if(radiusSq >= dx*dx + dy*dy)
				return true;
		
		return false;
	}
	
	/**
	 * Box test only, so corner points up to radius·√2 away also pass, such as a point offset by
	 * (radius, radius).
	 */
	public boolean mayBeInDistance(Vector2D pos, double radius)
	{
		double dx = pos.X - this.X;
		double dy = pos.Y - this.Y;
		
		if(!(dx>radius || dy>radius || dx<-radius || dy<-radius))
			return true;
		
		return false;
	}
	
	public double getTaxiDistance(Vector2D pos)
	{
		return Math.abs(X-pos.X) + Math.abs(Y-pos.Y);
	}
	
	/**
	 * true subtracts the smaller axis, giving max(dx, dy): offset (3, 5) gives 8 - 3 = 5; false
	 * charges √2 per diagonal step: 8 + (√2 - 2)·3 ≈ 6.24.
	 */
	public double getTaxiDistanceWithDiagonal(Vector2D pos, boolean diagonalSameCostAsCardinal)
	{
		double valX = Math.abs(this.X - pos.X);
		double valY = Math.abs(this.Y - pos.Y);
		
		double smaller = Math.min(valX, valY);
		return valX + valY + smaller*(diagonalSameCostAsCardinal ? -1 : HeuristicDiagonalMultiplier);
	}
	
	/**
	 * One step maps (1, 0) to (0, -1), the opposite turn to rotateSelf(π/2); steps pass through
	 * Misc.modNegToPos first, and any result other than 1, 2 or 3 leaves the vector unchanged.
	 */
	public void rotateSelf90DegreeSteps(int steps)
	{
		switch(Misc.modNegToPos(steps,4))
		{
			default:
				break;
			case 1:
			{
				double t = X;
				X = Y;
				Y = -t;
			}
				break;
			case 2:
				X = -X;
				Y = -Y;
				break;
			case 3:
			{
				double t = X;
				X = -Y;
				Y = t;
			}
				break;
		}
	}
	
	public boolean isNotZero()
	{
		if(X == 0 && Y == 0)
			return false;
		return true;
	}
}
