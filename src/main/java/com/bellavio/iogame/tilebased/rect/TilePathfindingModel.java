/*
 * Fixes every cost type to Double for tile grids: costs add, start at zero and compare in natural
 * order. The heuristic is the taxi distance with diagonals between the two tiles' positions, as
 * getPosition reports them.
 */
package com.bellavio.iogame.tilebased.rect;

import com.bellavio.helpers.math.Vector2D;
import com.bellavio.iogame.tilebased.pathfinding.IPathfindingModel;
import com.bellavio.iogame.tilebased.pathfinding.PathfindingLink;

import java.util.function.Predicate;

public abstract class TilePathfindingModel<T> implements IPathfindingModel<T, Double, Double, Double, Double>
{
	private static final Double Zero = 0.0;

	protected abstract boolean getPosition(T tile, Vector2D out_pos);
	protected boolean _diagonalSameCostAsCardinal = false;

	@Override public Iterable<PathfindingLink<T, Double>> getAdjacentTiles(T tile, Double costSoFar, Predicate<T> filter)
	{
		return getAdjacentTiles(tile, costSoFar.doubleValue(), filter);
	}

	protected abstract Iterable<PathfindingLink<T, Double>> getAdjacentTiles(T tile, double costSoFar, Predicate<T> filter);


	/**
	 * Scratch vectors reused by every heuristic call to avoid allocating, so calls on one model
	 * instance must not overlap.
	 */
	private final Vector2D _pos1 = new Vector2D();
	private final Vector2D _pos2 = new Vector2D();
	@Override public Double getHeuristicCost(T start, T end, Double currentCost)
	{
		if (end == null)
			return Zero;
		if (getPosition(start, _pos1) && getPosition(end, _pos2))
		{
			return _pos1.getTaxiDistanceWithDiagonal(_pos2, _diagonalSameCostAsCardinal);
		}
		// A tile without a position gets a very large heuristic in place of a distance.
		return (double) Integer.MAX_VALUE;
	}

	/**
	 * The comparison is strict: an equal new cost, such as 5.0 against an existing 5.0, keeps the
	 * current parent.
	 */
	@Override public boolean shouldReplace(Double oldCost, Double newCost) { return oldCost.compareTo(newCost) > 0; }

	@Override public int compare(Double o1, Double o2) { return o1.compareTo(o2); }

	@Override public Double addDelta(Double cost1, Double cost2) { return cost1 + cost2; }
	@Override public Double addHeuristic(Double cost1, Double cost2) { return cost1 + cost2; }
	@Override public Double getStartingCost(T tile) { return Zero; }
}
