package com.bellavio.iogame.tilebased.pathfinding;

/**
 * One edge of the graph: the neighbouring tile and the cost of stepping onto it.
 */
public class PathfindingLink<T, Cd>
{
	/** pointer to adjacent tile */
	public T ToTile;

	/** Cost of this part */
	public Cd Cost;

	public PathfindingLink(T toTile, Cd cost)
	{
		ToTile = toTile;
		Cost = cost;
	}
}
