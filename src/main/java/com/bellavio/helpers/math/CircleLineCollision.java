package com.bellavio.helpers.math;

/**
 * -----------==CHARACTERISTICS==-----------<br>
 * A circle has a center and a radius<br>
 * A line has a start and a direction<br>
 * A line can extend to infinity (default behavior)<br>
 * A line may extend only to one side<br>
 * A line may extend only to two sides<br>
 * -------------------------------------------<br>
 * 
 */
public final class CircleLineCollision
{
	public Vector2D CircleCenter = new Vector2D();
	public double CircleRadius;
	
	public Vector2D LineStart = new Vector2D();
	/** a direction can not be zero*/
	public Vector2D LineDirection = new Vector2D();
	
	public Vector2D Pos1 = new Vector2D();
	public Vector2D Pos2 = new Vector2D();
	public double Discriminant;
	public CircleLineCollisionType CollisionType;
	
	/** null means not used*/
	public Double LineMin = 0.0;
	/** null means not used*/
	public Double LineMax;
	
	public double Line1;
	public double Line2;
	public boolean Pos1Ok;
	public boolean Pos2Ok;
	
	private final Vector2D _temp = new Vector2D();
	
	/** <b>needs<b>:<br>circle (<code>CircleCenter, CircleRadius</code>)<br>line (<code>LineStart, LineDirection</code>)*/
	public void check()
	{
		// Both points are taken relative to the circle center, so the standard origin-centered
		// line/circle formula applies; results are shifted back by CircleCenter.
		double dx1 = LineStart.X - CircleCenter.X, dy1 = LineStart.Y - CircleCenter.Y;
		double dx2 = dx1+LineDirection.X, dy2 = dy1+LineDirection.Y;
		
		double ddx = dx2-dx1, ddy = dy2-dy1;
		double dr2 = ddx*ddx + ddy*ddy;
		// D is the cross product of the two relative points; D*D compared with r*r*dr2 decides the
		// case. Example: center (0,0), r=1, line start (0,-2), direction (1,0): D=2, discriminant
		// 1-4 < 0, no hit.
		double D = dx1*dy2 - dx2*dy1;
		
		Discriminant = CircleRadius*CircleRadius*dr2 - D*D;
		
		if(Discriminant < 0.0)
		{
			CollisionType = CircleLineCollisionType.NoIntersection;
			Pos1Ok = false;
			Pos2Ok = false;
			return;
		}
		// Exact floating-point zero is rare, so nearly tangent lines usually land in the
		// Intersection branch with two almost equal points.
		if(Discriminant == 0.0)
		{
			CollisionType = CircleLineCollisionType.Tangent;
			Pos1Ok = true;
			Pos2Ok = false;
			
			Pos1.X = (D*ddy)/dr2 + CircleCenter.X;
			Pos1.Y = (-D*ddx)/dr2 + CircleCenter.Y;
			return;
		}
		
		CollisionType = CircleLineCollisionType.Intersection;
		Pos1Ok = true;
		Pos2Ok = true;
		
		double discriminantSqrt = Math.sqrt(Discriminant);
		
		// The sign of ddy makes Pos1 and Pos2 swap together, keeping X and Y of each point paired.
		// A zero ddy counts as positive.
		double sgnX = (ddy<0 ? -1:1) * ddx * discriminantSqrt;
		double Dxy = D*ddy;
		Pos1.X = (Dxy + sgnX)/dr2 + CircleCenter.X;
		Pos2.X = (Dxy - sgnX)/dr2 + CircleCenter.X;
		
		double sgnY = Math.abs(ddy)*discriminantSqrt;
		double Dyx = -D*ddx;
		Pos1.Y = (Dyx + sgnY)/dr2 + CircleCenter.Y;
		Pos2.Y = (Dyx - sgnY)/dr2 + CircleCenter.Y;
	}
	
	/** <b>needs<b>:<br>collision points (<code>Pos1 &amp; Pos2</code>)<br>line (<code>LineStart, LineDirection</code>)*/
	public void checkLines()
	{
		if(CollisionType == CircleLineCollisionType.NoIntersection)
			return;
		
		// Line1/Line2 are the points' positions along the line, measured in multiples of
		// LineDirection. Example: direction (2,0), point 4 units ahead gives 2.
		double unitLength = LineDirection.getLength();
		double rotation = LineDirection.getAngle();
		
		_temp.put(Pos1);
		_temp.subSelf(LineStart);
		_temp.rotateSelf(-rotation);
		Line1 = _temp.X / unitLength;
		
		// Pos2 and Line2 are only refreshed when Pos2Ok, so after a tangent Line2 keeps an older
		// value.
		if(Pos2Ok)
		{
			_temp.put(Pos2);
			_temp.subSelf(LineStart);
			_temp.rotateSelf(-rotation);
			Line2 = _temp.X / unitLength;
		}
		// LineMin defaults to 0.0, which rejects points behind LineStart (a ray). Set it to null
		// for an infinite line.
		if(LineMin != null)
		{
			double lineMin = LineMin;
			if(Line1 < lineMin)
				Pos1Ok = false;
			if(Pos2Ok && Line2 < lineMin)
				Pos2Ok = false;
		}
		if(LineMax != null && (Pos1Ok||Pos2Ok))
		{
			double lineMax = LineMax;
			if(Pos1Ok && Line1 > lineMax)
				Pos1Ok = false;
			if(Pos2Ok && Line2 > lineMax)
				Pos2Ok = false;
		}
	}
	
	/** <b>needs<b>:<br>tangent or intersection data (<code>Pos1Ok,  Pos2Ok, Pos1,Pos2, Line1,Line2</code>)*/
	public Vector2D getClosestPoint()
	{
		if(!Pos1Ok && !Pos2Ok)
			throw new IllegalStateException("No intersection or tangent");
		
		if(Pos1Ok != Pos2Ok)
			return Pos1Ok ? Pos1 : Pos2;
		
		// With both points valid, the one nearer LineStart along the line wins, counting distance
		// on either side.
		return Math.abs(Line1) < Math.abs(Line2) ? Pos1 : Pos2;
	}
}
