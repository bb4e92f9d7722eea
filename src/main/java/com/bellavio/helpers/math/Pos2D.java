/*
 * Holds a position and a rotation; values are copied into the final Position vector through put
 * instead of sharing the caller's vector. write and read use the same order, vector then rotation.
 */
package com.bellavio.helpers.math;

import com.bellavio.helpers.io.MiscIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Pos2D
{
	public final Vector2D Position = new Vector2D();
	public double Rotation;
	
	public Pos2D(double x, double y, double rot)
	{
		Position.put(x, y);
		Rotation = rot;
	}
	
	public Pos2D(Vector2D pos, double rot)
	{
		Position.put(pos);
		Rotation = rot;
	}
	
	public Pos2D(Pos2D pos)
	{
		put(pos);
	}
	
	public void put(Pos2D pos)
	{
		Position.put(pos.Position);
		Rotation = pos.Rotation;
	}
	
	public void put(Vector2D pos, double rotation)
	{
		Position.put(pos);
		Rotation = rotation;
	}
	
	public void write(DataOutputStream out) throws IOException
	{
		MiscIO.writeVector2DDouble(out, Position);
		// Packs the normalized rotation into 65536 steps of a full turn, so read gets it back in
		// [0, 2π) in steps of about 0.0055 degrees.
		out.writeChar(Misc2D.rotationNetworked2(Rotation));
	}
	
	public void read(DataInputStream in) throws IOException
	{
		MiscIO.readVector2DDouble(in, Position);
		Rotation = Misc2D.rotationDenetworked2(in.readChar());
	}
}
