/*
 * Enumerates the eight grid steps as x and y offsets, with y growing downward, since the up key
 * maps to Top at y -1. Each step carries its atan2 angle, a step cost of 1 or a diagonal
 * heuristic, and an index among the four cardinal directions or -1. Instances move or offset
 * Points, give their opposite, and read or write themselves as bytes. They are also looked up from
 * arrow or numpad keys or from an angle. The declaration order runs clockwise from LeftTop, which
 * opposite relies on.
 */
package com.bellavio.iogame.tilebased.rect;

import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.game.RandomIterator;
import com.bellavio.helpers.math.Misc2D;
import com.bellavio.helpers.math.Vector2D;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum Direction {
	LeftTop		(-1, -1, -1),
	/**
	 * The cardinal index matches the position in ValuesCardinal (Right 0, Bottom 1, Left 2, Top
	 * 3), which readCardinal decodes by.
	 */
	Top			( 0, -1,  3),
	RightTop	( 1, -1, -1),
	
	Right		( 1, 0,  0),
	
	RightBottom	( 1, 1, -1),
	Bottom		( 0, 1,  1),
	LeftBottom	(-1, 1, -1),
	
	Left		(-1, 0,  2), 
	;
	
	public final int ToX, ToY;
	public final double Angle;

	public final Double CostBoxed;
	public final int CardinalIndex;
	
	private Direction(int toX, int toY, int cardinalIndex) {
		this.ToX = toX;
		this.ToY = toY;
		
		// -1 for diagonal directions
		this.CardinalIndex = cardinalIndex;
		
		// With y pointing down, Right gives 0, Bottom pi/2, Left pi and Top -pi/2.
		this.Angle = Math.atan2(ToY, ToX);
		// Must follow the CardinalIndex assignment, because getSimpleCost decides between diagonal
		// and straight from it.
		CostBoxed = getSimpleCost();
	}
	
	public Point move(Point p) {
		return new Point(p.x + ToX, p.y + ToY);
	}
	
	public void moveSelf(Point p) {
		p.x += ToX;
		p.y += ToY;
	}
	
	public void set(Point p, Point base) {
		p.x = base.x + ToX;
		p.y = base.y + ToY;
	}
	
	public Direction opposite() {
		// Adding 4 modulo 8 reaches the entry half way round: LeftTop at 0 gives RightBottom at 4,
		// and Left at 7 gives Right at 3.
		return ValuesAll[(ordinal() + 4) % 8];
	}
	
	/**
	 * Top, Left, Right or Bottom
	 */
	public boolean isCardinal() {
		return CardinalIndex != -1;
	}
	/**
	 * A corner direction
	 */
	public boolean isDiagonal() {
		return CardinalIndex == -1;
	}
	
	/**
	 * Cost of a step in this direction, also stored in {@link #CostBoxed}
	 */
	public double getSimpleCost() {
		return isDiagonal() ? Vector2D.HeuristicSqrt2 : 1.0;
	}
	
	public static final Direction[] ValuesAll = Direction.values();
	public static final Direction[] ValuesCardinal = {
		Right,
		Bottom,
		Left,
		Top, 
	};
	public static final Direction[] ValuesCardinalFirst = {
		Right,
		Bottom,
		Left,
		Top,
		
		LeftTop, 
		RightTop,
		LeftBottom,
		RightBottom, 
	};
	
	/**
	 * Every for-loop over these calls the lambda again and so gets a new RandomIterator over the
	 * array.
	 */
	public static final Iterable<Direction> RandomOrderAll = () -> new RandomIterator<>(ValuesAll);
	public static final Iterable<Direction> RandomOrderCardinal = () -> new RandomIterator<>(ValuesCardinal);
	
	public static Direction read(DataInputStream in) throws IOException {
		return MiscIO.readByte(in, ValuesAll);
	}
	public void write(DataOutputStream out) throws IOException {
		MiscIO.writeByte(out, this);
	}
	public static Direction readCardinal(DataInputStream in) throws IOException {
		int index = in.readUnsignedByte();
		// An unsigned byte ranges from 0 to 255, but only 0 to 3 name a cardinal direction.
		if (index >= ValuesCardinal.length)
			throw new IOException("Invalid value for cardinal direction (" + index + ")");
		return ValuesCardinal[index];
	}
	
	public static Direction tryFromEvent(KeyEvent e) {
		return tryFromKeycode(e.getKeyCode());
	}
	public static Direction tryFromKeycode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.VK_NUMPAD4: case KeyEvent.VK_LEFT: 		return Left;
		case KeyEvent.VK_NUMPAD6: case KeyEvent.VK_RIGHT: 		return Right;
		case KeyEvent.VK_NUMPAD8: case KeyEvent.VK_UP: 			return Top;
		case KeyEvent.VK_NUMPAD2: case KeyEvent.VK_DOWN: 		return Bottom;
		case KeyEvent.VK_NUMPAD7: case KeyEvent.VK_HOME: 		return LeftTop;
		case KeyEvent.VK_NUMPAD1: case KeyEvent.VK_END: 		return LeftBottom;
		case KeyEvent.VK_NUMPAD9: case KeyEvent.VK_PAGE_UP: 	return RightTop;
		case KeyEvent.VK_NUMPAD3: case KeyEvent.VK_PAGE_DOWN: 	return RightBottom;
	  }
		// Any other key code gives null, so callers must check for it.
		return null;
	}
	
	public static Direction closestFromAngle(double angle) {
		// Returns the first direction, in declaration order, that Misc2D.isInAngle accepts with
		// tolerance pi/8, or Top when none does.
		for (Direction direction : ValuesAll)
			if (Misc2D.isInAngle(angle, direction.Angle, Math.PI / 8))
				return direction;
		return Top;
	}
}
