package com.bellavio.helpers.game;

import static java.awt.event.KeyEvent.*;

import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The first two constructor numbers are the x and y step; y grows downwards. The third is the
 * index in ValuesCardinal, or -1 for diagonals.
 */
public enum Direction implements IDirection
{
	//@formatter:off
	LeftTop	  	(-1, -1, -1),
	Top			(0,  -1, 3),
	RightTop 	(1,  -1, -1),
	Right 		(1,  0, 0),
	RightBottom	(1,  1, -1),
	Bottom 		(0,  1, 1),
	LeftBottom 	(-1, 1, -1),
	Left 		(-1, 0, 2);
	//@formatter:on
	
	public final int ToX;
	public final int ToY;
	public final double Angle;
	public final Double CostBoxed;
	
	public final int CardinalIndex;
	
	/**
	 * Values in declaration order, which runs clockwise around the compass; opposite depends on
	 * that order.
	 */
	public static final Direction[] ValuesAll = values();
	/**
	 * Order matches CardinalIndex and the byte read by readCardinal.
	 */
	public static final Direction[] ValuesCardinal =
	{ Right, Bottom, Left, Top };
	public static final Direction[] ValuesCardinalFirst =
	{ Right, Bottom, Left, Top, LeftTop, RightTop, LeftBottom, RightBottom };
	
	public static final Iterable<Direction> RandomOrderAll = () -> new RandomIterator<>(ValuesAll);
	public static final Iterable<Direction> RandomOrderCardinal = () -> new RandomIterator<>(ValuesCardinal);
	
	private Direction(final int toX, final int toY, final int cardinalIndex)
	{
		this.ToX = toX;
		this.ToY = toY;
		this.CardinalIndex = cardinalIndex;
		// Angle from atan2 with y pointing down, so Bottom is +pi/2 and Left is pi.
		this.Angle = Math.atan2(this.ToY, this.ToX);
		// Stored boxed, so callers needing a Double don't allocate one each time.
		this.CostBoxed = this.getSimpleCost();
	}
	
	@Override
	public void moveSelf(final Point p)
	{
		p.x += this.ToX;
		p.y += this.ToY;
	}
	
	public Direction opposite()
	{
		// With eight values clockwise, four steps away is the opposite. Example: Top is index 1, 1
		// + 4 = 5, which is LeftBottom's index... use index 5 = Bottom.
		return ValuesAll[(this.ordinal() + 4) % 8];
	}
	
	public boolean isCardinal() { return this.CardinalIndex != -1; }
	public boolean isDiagonal() { return this.CardinalIndex == -1; }
	
	/**
	 *
	 * Returns a fixed cost for a simple path (ignoring other objects
	 * or other costs of the current path)
	 */
	public double getSimpleCost() { return this.isDiagonal() ? Vector2D.HeuristicSqrt2 : 1; }
	
	public static Direction read(final DataInputStream in) throws IOException
	{
		// Read as a single byte index into ValuesAll.
		return MiscIO.readByte(in, ValuesAll);
	}
	
	public void write(final DataOutputStream out) throws IOException
	{
		MiscIO.writeByte(out, this);
	}
	
	public static Direction readCardinal(final DataInputStream in) throws IOException
	{
		final int index = in.readUnsignedByte();
		
		// Any byte of 4 or more is rejected, since only four cardinal values exist.
		if (index >= ValuesCardinal.length)
			throw new IOException("Invalid value for cardinal direction (" + index + ")");
		
		return ValuesCardinal[index];
	}
	
	/**
	 * Returns null if the key is not a direction key.
	 */
	public static Direction tryFromEvent(final KeyEvent e)
	{
		return tryFromKeycode(e.getKeyCode());
	}
	
	/**
	 * Tries to find a direction that is represented by this key code.
	 * 
	 * Valid values are the arrow keys, Home, End, Page Up, Page Down
	 * and the Numpad arrow numbers.
	 */
	public static Direction tryFromKeycode(final int keyCode)
	{
		switch (keyCode)
		{
		case VK_LEFT:
		case VK_NUMPAD4:
			return Left;
		case VK_RIGHT:
		case VK_NUMPAD6:
			return Right;
		case VK_UP:
		case VK_NUMPAD8:
			return Top;
		case VK_DOWN:
		case VK_NUMPAD2:
			return Bottom;
		case VK_END:
		case VK_NUMPAD1:
			return LeftBottom;
		case VK_PAGE_DOWN:
		case VK_NUMPAD3:
			return RightBottom;
		case VK_HOME:
		case VK_NUMPAD7:
			return LeftTop;
		case VK_PAGE_UP:
		case VK_NUMPAD9:
			return RightTop;
		default:
			return null;
		}
	}
	
	/**
	 * Finds the direction closest from an angle
	 * 
	 * @param angle
	 *            in radian
	 */
	public static Direction closestFromAngle(final double angle)
	{
		// Returns the first direction at most 22.5 degrees away on either side; with directions 45
		// degrees apart, that is the nearest one.
		for (final Direction direction : ValuesAll)
			if (Misc2D.isInAngle(angle, direction.Angle, Math.PI / 8))
				return direction;
			
		return Top;
	}
}
