/*
 * Stores one search node: a tile, the entry it was reached from, and three model-typed costs
 * (total so far, heuristic to a target, and their combined estimate). All cost arithmetic and
 * comparison goes through the IPathfindingModel passed into each call, so the entry never
 * interprets the cost types itself. The parent links form a chain that tracePathBack walks toward
 * the start, and createPathFromStart reverses that chain into start-first order.
 */
package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Mutable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class PathfindingEntry<T, Ch, Ct, Ce>
{
	public final T Tile;

	public PathfindingEntry<T, Ch, Ct, Ce> CurrentParent;
	public Ce      CostEstimated;
	public Ct      CostCurrentTotal;
	public Ch      CostHeuristic;

	public PathfindingEntry(T tile, PathfindingEntry<T, Ch, Ct, Ce> newParent, Ct newTotalCost, IPathfindingModel<T, Ch, Ct, Ce, ?> model, T heuristicTarget)
	{
		Tile = tile;
		// The total cost must be set before the heuristic, because getHeuristicCost receives
		// CostCurrentTotal; the estimate is computed last, from both.
		setParent(newParent, newTotalCost, model);
		setHeuristicCost(heuristicTarget, model);
		calculateEstimation(model);
	}

	public void setHeuristic(T target, IPathfindingModel<T, Ch, Ct, Ce, ?> model)
	{
		setHeuristicCost(target, model);
		calculateEstimation(model);
	}

	private void setHeuristicCost(T target, IPathfindingModel<T, Ch, Ct, Ce, ?> model)
	{
		CostHeuristic = model.getHeuristicCost(Tile, target, CostCurrentTotal);
	}

	public boolean trySetParent(PathfindingEntry<T, Ch, Ct, Ce> newParent, Ct newTotalCost, IPathfindingModel<T, Ch, Ct, Ce, ?> model)
	{
		if (!model.shouldReplace(CostCurrentTotal, newTotalCost))
			return false;
		setParent(newParent, newTotalCost, model);
		// Only the total and the estimate change here and the heuristic stays as it was, so with
		// additive costs a new total of 3 and a kept heuristic of 4 give an estimate of 7.
		calculateEstimation(model);
		return true;
	}

	private void setParent(PathfindingEntry<T, Ch, Ct, Ce> newParent, Ct newTotalCost, IPathfindingModel<T, Ch, Ct, Ce, ?> model)
	{
		CurrentParent = newParent;
		CostCurrentTotal = newTotalCost;
	}

	private void calculateEstimation(IPathfindingModel<T, Ch, Ct, Ce, ?> model)
	{
		CostEstimated = model.addHeuristic(CostCurrentTotal, CostHeuristic);
	}

	public Iterable<PathfindingEntry<T, Ch, Ct, Ce>> tracePathBack()
	{
		return () ->
		{
			// Each iterator starts again from this entry and follows CurrentParent until it
			// reaches null, so the entry built with a null parent comes last.
			Mutable<PathfindingEntry<T, Ch, Ct, Ce>> entry = new Mutable<>(this);
			return new Iterator<PathfindingEntry<T,Ch,Ct,Ce>>()
			{
				@Override public boolean hasNext() { return entry.Value != null; }
				@Override public PathfindingEntry next()
				{
					PathfindingEntry<T, Ch, Ct, Ce> currentEntry = entry.Value;
					entry.Value = currentEntry.CurrentParent;
					return currentEntry;
				}
			};
		};
	}

	public ArrayList<PathfindingEntry<T, Ch, Ct, Ce>> createPathFromStart()
	{
		ArrayList<PathfindingEntry<T, Ch, Ct, Ce>> list = MiscLINQ.toList(tracePathBack());
		Collections.reverse(list);
		return list;
	}
}
