/*
 * Supplies neighbours for tiles addressed by java.awt.Point by stepping from a tile along each of
 * a fixed set of directions. Subclasses decide which steps are allowed through isValid and what
 * each step costs through tryGetCost. The point's own x and y serve as its position for the
 * heuristic.
 */
package com.bellavio.iogame.tilebased.rect;

import com.bellavio.helpers.game.IDirection;
import com.bellavio.helpers.iter.SkippingIterator;
import com.bellavio.helpers.math.Vector2D;
import com.bellavio.iogame.tilebased.pathfinding.PathfindingLink;

import java.awt.Point;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

public abstract class PointPathfindingModel<T extends IDirection> extends TilePathfindingModel<Point>
{
	final Iterable<T> _directions;

	public PointPathfindingModel(Iterable<T> directions)
	{
		_directions = directions;
	}
	public PointPathfindingModel(T[] directions)
	{
		_directions = Arrays.asList(directions);
	}

	@Override
	protected boolean getPosition(Point tile, Vector2D out_pos)
	{
		out_pos.put(tile.x, tile.y);
		return true;
	}
	@Override
	protected Iterable<PathfindingLink<Point, Double>> getAdjacentTiles(final Point tile, final double costSoFar, final Predicate<Point> filter)
	{
		return () -> new SkippingIterator<PathfindingLink<Point, Double>>()
		{
			// A fresh direction iterator per iterator() call lets the returned Iterable be walked
			// more than once.
			final Iterator<T> iterDirection = _directions.iterator();
			@Override protected PathfindingLink<Point, Double> findNextElement()
			{
				while (iterDirection.hasNext())
				{
					T direction = iterDirection.next();
					Point neighbour = direction.move(tile);

					// isValid runs first, so the caller's filter is only tested on neighbours the
					// subclass already accepts.
					if (isValid(tile, neighbour, direction, costSoFar) && filter.test(neighbour))
					{
						Double cost = tryGetCost(tile, neighbour, direction, costSoFar);
						// A null cost drops this neighbour and moves on to the next direction, so
						// tryGetCost can forbid a step as well as price it.
						if (cost == null)
							continue;

						return new PathfindingLink<Point, Double>(neighbour, cost);
					};
				}

				onEndReached();
				return null;
			}
		};
	}

	protected abstract Double tryGetCost(Point start, Point end, T direction, double costSoFar);
	protected boolean isValid(Point start, Point end, T direction, double costSoFar) { return true; }
}
