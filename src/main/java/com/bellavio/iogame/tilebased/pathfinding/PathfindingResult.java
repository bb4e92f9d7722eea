/*
 * Wraps the entry where a search ended and gives its path as entries or as tiles, ordered from the
 * start tile to the target.
 */
package com.bellavio.iogame.tilebased.pathfinding;

import java.util.ArrayList;
import java.util.stream.Stream;

public class PathfindingResult<T, Ch, Ct, Ce>
{
	public final Ct                                 TotalCost;
	public final PathfindingEntry<T, Ch, Ct, Ce>    TargetNode;

	public PathfindingResult(PathfindingEntry<T, Ch, Ct, Ce> targetNode)
	{
		TargetNode = targetNode;
		TotalCost = TargetNode.CostCurrentTotal;
	}

	public Stream<T> pathTiles() { return createPath().stream().map(x -> x.Tile); }

	public ArrayList<PathfindingEntry<T, Ch, Ct, Ce>> createPath()
	{
		return TargetNode.createPathFromStart();
	}

	public T tryGetNextTile(T start)
	{
		// Tiles are compared by reference, so only the exact object passed in is skipped; returns
		// null when the path holds no other tile.
		return pathTiles().filter(x -> x != start).findFirst().orElse(null);
	}
}
