package com.bellavio.helpers.math;

import com.bellavio.helpers.Misc;

public final class Misc2D
{
	private Misc2D()
	{
		//util class
	}
	
	/** Conversion constant between degrees and rotation. Multiply with this constant to convert degrees to rotation.<br>
	 * Same as {@link Math#toRadians(double angdeg)}*/
	public static final double DEG2RAD = Math.PI/180;
	
	/** Conversion constant between rotation and degrees. Multiply with this constant to convert rotation to degrees.<br>
	 * Same as {@link Math#toDegrees(double angrad)}*/
	public static final double RAD2DEG = 180/Math.PI;//57.295779513082320876798154814105
	
	/** PI (3.1415)/2*/
	public static final double HALFPI = 0.5*Math.PI;
	
	/** PI (3.1415)*2*/
	public static final double TWOPI = 2.0*Math.PI;
	
	/** PI (3.1415)/3*/
	public static final double THIRDPI = Math.PI/3.0;
	
	/** PI (3.1415)/4*/
	public static final double QUARTPI = Math.PI/4.0;
	
	/** PI (3.1415)/6*/
	public static final double SIXTHPI = Math.PI/6.0;
	
	public static final double LOG2 = Math.log(2);
	
	/** TWOPI / 256*/
	private static final double byteToRotation = TWOPI/256;
	/** TWOPI / 65536*/
	private static final double shortToRotation = TWOPI/65536;
	
	/**
	 * Result is in [0, TWOPI): how far angle2 is counter-clockwise from angle1. Example: 350° to
	 * 10° gives 20°.
	 */
	public static double getAngle(double angle1, double angle2)
	{
		return normalizeRotation(angle2-angle1);
	}
	
	/** @param step a <b>positive</b> value*/
	public static double rotateStep(double rotation, double target, double step)
	{
		double an1 = getAngle(rotation,target);
		double an2 = getAngle(target,rotation);
		
		// Comparing both directions picks the shorter way around. When it is closer than step,
		// only the remaining gap is returned, so there is no overshoot.
		boolean mode = an1 < an2;
		if(an1 < step || an2 < step)
			step = mode ? an1 : an2;
		step *= (mode ? 1 : -1);
		
		return step;
	}
	
	/**
	 * @param step a positive value
	 * @return the new rotation (which is the "rotation" argument + (a positive or negative "step" value))*/
	public static double rotateTo(double rotation, double target, double step)
	{
		double an1 = getAngle(rotation,target);
		double an2 = getAngle(target,rotation);
		
		// Once within step of target, this snaps exactly to target. Otherwise the result is not
		// normalized and can leave [0, TWOPI).
		if(an1 < step || an2 < step)
		{
			rotation = target;
		}
		else
		{
			rotation += (an1 < an2 ? 1 : -1) * step;
		}
		
		return rotation;
	}
	
	public static boolean compareRotationsByDegrees(double rot1, double rot2)
	{
		// Floor buckets each angle into whole degrees, so 0.9° and 0.1° match but 0.99° and 1.01°
		// do not.
		int deg1 = (int)Math.floor(normalizeRotation(rot1)*RAD2DEG);
		int deg2 = (int)Math.floor(normalizeRotation(rot2)*RAD2DEG);
		
		if(deg1 == deg2)
			return true;
		return false;
	}
	
	public static double positionsToRotation(double x1, double y1, double x2, double y2)
	{
		return Math.atan2(y2-y1, x2-x1);
	}
	
	public static double randomRotation()
	{
		return Misc.random(TWOPI);
	}
	
	/** Normalizes a rotation value to a positive range.<br>
	 * {@link Misc#modNegToPos(double, double) modNegToPos(value, TWOPI)} - the range is [0-TWOPI[
	 * @param value any rotation
	 * @return the normalized rotation, in positive range*/
	public static double normalizeRotation(double value)
	{
		return Misc.modNegToPos(value, TWOPI);
	}
	
	/** @param rotation the rotation to check<br>
	 * @param start the start of the interval<br>
	 * @param end the end of the interval<br>
	 * @return true if the rotation equals start or end or is in between*/
	public static boolean isInInterval(double rotation, double start, double end)
	{
		rotation = normalizeRotation(rotation);
		start = normalizeRotation(start);
		end = normalizeRotation(end);
		
		// If start == end, this falls through and matches every angle except exactly start.
		if(start < end)
		{
			//standard-case: the start of the angle is at lower value then the end
			return rotation >= start && rotation <= end;
		}
		//else
		//scenario: the start of the angle is at higher value then the end.
		//        : -check if above "start" OR below "end"
		//        : -this scenario also includes "angle == 0" since "start" == "end" and rotation can not be "start" or "end" and "above"
		return rotation > start || rotation < end;
	}
	/**
	 * A halfAngle of PI or more wraps around the circle and no longer means "all angles".
	 */
	public static boolean isInAngle(double rotation, double baseRotation, double halfAngle)
	{
		return isInInterval(rotation, baseRotation - halfAngle, baseRotation + halfAngle);
	}
	
	public static double getDistance(double x1, double y1, double x2, double y2)
	{
		return Math.sqrt(getDistanceSq(x1, y1, x2, y2));
	}
	public static double getDistanceSq(double x1, double y1, double x2, double y2)
	{
		double dX = x2-x1;
		double dY = y2-y1;
		return dX*dX + dY*dY;
	}
	
	public static int rotationNetworked1(double rotation)
	{
		// Rounding near TWOPI gives 256; the % 256 folds that back to 0.
		return (int)Math.round(normalizeRotation(rotation) / byteToRotation) % 256;
	}
	public static double rotationDenetworked1(int net)
	{
		return net * byteToRotation;
	}
	
	public static char rotationNetworked2(double rotation)
	{
		// Quantized to 65536 steps, about 0.0055° each; rotationDenetworked2 reverses it into [0,
		// TWOPI).
		return (char)(Math.round(normalizeRotation(rotation) / shortToRotation) % 65536);
	}
	public static double rotationDenetworked2(char net)
	{
		return net * shortToRotation;
	}
	
	/** @param now the current rotation
	 * @param target the target rotation
	 * @param percent the blending between now and target rotations
	 * @return a rotation that is between now and target*/
	public static double interpolateRotation(double now, double target, double percent)
	{
		double angle = getAngle(now, target);
		double angle2 = getAngle(target, now);
		// The result is not normalized. Example: now 350°, target 10°, percent 0.5 gives 360°.
		return now + percent*(angle < angle2 ? angle : -angle2);
	}
	
	/** @param now the current value
	 * @param target the target value
	 * @return the part that is between now and target*/
	public static double interpolateRotationSegment(double now, double target)
	{
		double angle = getAngle(now, target);
		double angle2 = getAngle(target, now);
		return angle < angle2 ? angle : -angle2;
	}
	
	/** Adds change to value until it reaches target.*/
	public static double convergeTo(double value, double target, double change)
	{
		if(value < target)
		{
			value += change;
			if(value > target)
				value = target;
		}
		else if(value > target)
		{
			value -= change;
			if(value < target)
				value = target;
		}
		return value;
	}
	
	/** @return small valued negative or positive value, so if needing to undo this rotation use "rot+=return"*/
	public static double getAimAngle(Vector2D start, Vector2D target, double now)
	{
		double angle = start.getAngle(target);
		
		double angle1 = getAngle(angle, now);
		double angle2 = getAngle(now, angle);
		
		// A negative result means target is clockwise from now.
		return (angle1 < angle2 ? -angle1 : angle2);
	}
	
	/**
	 * 
	 * @param pos the actor with the FoV
	 * @param targetPos the other actor in the field-of-view
	 * @param fov Field-of_view half-angle
	 * @return true if the other actor is in the FoV 
	 */
	public static boolean isInFoV(Pos2D pos, Vector2D targetPos, double fov)
	{
		return isInFoV(pos.Position.X, pos.Position.Y, pos.Rotation, targetPos.X, targetPos.Y, fov);
	}
	
	public static boolean isInFoV(Vector2D pos, double rot, Vector2D targetPos, double fov)
	{
		return isInFoV(pos.X, pos.Y, rot, targetPos.X, targetPos.Y, fov);
	}
	
	public static boolean isInFoV(double posX, double posY, double rot, double tarX, double tarY, double fov)
	{
		double realAngle = Misc2D.positionsToRotation(posX, posY, tarX, tarY);
		
		// The check passes if the smaller of the two gaps is at most fov, so fov is a half-angle.
		double an1 = Misc2D.getAngle(realAngle, rot);
		double an2 = Misc2D.getAngle(rot,realAngle);
		
		if(an1 < an2)
		{
			if(an1 <= fov)
				return true;
		}
		else if(an2 <= fov)
		{
			return true;
		}
		return false;
	}
	
	/** Calculates the crossing of two lines
	 * @param p1 position of the first line.
	 * @param p2 position of the second line.
	 * @param dir1 direction of the first line.
	 * @param dir2 direction of the second line.
	 * @param results is filled with the results
	 * @return true if there is a result, false if the two lines do not intersect*/
	public static boolean getLineCrossing(Vector2D p1, Vector2D p2, Vector2D dir1, Vector2D dir2, Vector2D results)
	{
		return getLineCrossing(p1.X, p1.Y, p2.X, p2.Y, dir1.X, dir1.Y, dir2.X, dir2.Y, results);
	}
	
	public static boolean getLineCrossing(double p1X, double p1Y, double p2X, double p2Y, double d1X, double d1Y, double d2X, double d2Y, Vector2D results)
	{
		double dx = p2X-p1X;
		double dy = p2Y-p1Y;
		// A zero cross product means the directions are parallel, and no crossing is reported.
		double multiplier = d1Y*d2X - d2Y*d1X;
		
		if(multiplier == 0)
		{
			return false;
		}
		// results.X is the crossing's parameter along dir1. results.Y is the parameter along dir2,
		// solved from whichever component of dir2 is non-zero.
		results.X = (dy*d2X - dx*d2Y)/multiplier;
		if(d2X == 0)
			results.Y = (d1Y*results.X - dy)/d2Y;
		else
			results.Y = (d1X*results.X - dx)/d2X;
		
		return true;
	}
	
	public static boolean getLineCrossingPoint(Vector2D p1, Vector2D p2, Vector2D dir1, Vector2D dir2, Vector2D results)
	{
		if(!getLineCrossing(p1, p2, dir1, dir2, results))
			return false; //parallel
		
		// Both parameters must be in [0,1], so the directions act as segment lengths. Afterwards
		// results is turned into the actual point p1 + dir1*t.
		if(results.X<0 || results.Y<0 || results.X>1 || results.Y > 1)
			return false; //outside
		
		double a = results.X;
		results.put(dir1);
		results.mulSelf(a);
		results.addSelf(p1);
		return true;
	}
	
	/**
	 * @return a rotation to shoot at
	 */
	public static double simpleLeadTarget(Vector2D posMe, Vector2D posTarget, Vector2D velMe, Vector2D velTarget, double bulletSpeed)
	{
		return simpleLeadTarget(posTarget.X-posMe.X, posTarget.Y-posMe.Y, velTarget.X-velMe.X, velTarget.Y-velMe.Y, bulletSpeed, 10);
	}
	
	/**
	 * @return a rotation to shoot at
	 */
	public static double simpleLeadTarget(double px, double py, double vx, double vy, double bulletSpeed, int maxIterations)
	{
		// Each pass aims at where the target will be after the bullet's flight time to the
		// previous guess. This stops when the guess moves less than 1 unit or maxIterations is
		// reached.
		double tarX=px, tarY=py, prevTarX, prevTarY;
		
		// If bulletSpeed is not positive, the aim goes straight at the current relative position.
		if(bulletSpeed > 0)
		{
			int iterations = 0;
			
			do
			{
				if(iterations >= maxIterations)
					break;
				iterations++;
				double dist = getDistance(0, 0, tarX, tarY);
				double time = dist / bulletSpeed;
				
				prevTarX = tarX;
				prevTarY = tarY;
				
				tarX = px + vx*time;
				tarY = py + vy*time;
			}
			while(!(getDistanceSq(tarX, tarY, prevTarX, prevTarY) < 1.0));
		}
		return Math.atan2(tarY, tarX);
	}
	
	public static int taxiDistance(int x1, int y1, int x2, int y2)
	{
		return Math.abs(x2-x1) + Math.abs(y2-y1);
	}
	
	/** result = start + (end - start)*progress<br>
	 *  progress = 0 --> result = start<br>
	 *  progress = 0.5 --> result = between start and end<br>
	 *  progress = 1 --> result = end*/
	public static void lerp(Vector2D start, Vector2D end, double progress, Vector2D _result)
	{
		_result.X = start.X + (end.X - start.X)*progress;
		_result.Y = start.Y + (end.Y - start.Y)*progress;
	}
}
