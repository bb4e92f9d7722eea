package com.bellavio.iogame.tilebased.pathfinding;

import java.util.Comparator;
import java.util.function.Predicate;

/** Description of a pathfinding model. */
public interface IPathfindingModel<T, Ch, Ct, Ce, Cd> extends Comparator<Ce>
{
    /** Gets all adjacent tiles to the given tile, for which the filter test succeeds. */
    Iterable<PathfindingLink<T, Cd>> getAdjacentTiles(T tile, Ct cost, Predicate<T> filter);


    /** Adds a delta to the current cost. */
    Ct addDelta(Ct cost, Cd delta);

    /** Gets the estimated cost from this point to the target (but NOT the cost from the start point). */
    Ch getHeuristicCost(T from, T to, Ct cost);
    /** Adds the heuristic to the current cost to get an estimated path cost. */
    Ce addHeuristic(Ct cost, Ch deltaHeuristic);


    /** Gets the current-cost of a single starting tile, before any deltas. */
    Ct getStartingCost(T tile);

    /** Checks whether the new cost should be preferred over the old cost. */
    boolean shouldReplace(Ct oldCost, Ct newCost);


    /** Called when an entry is taken from the "Open List" to be evaluated. */
    default void onEvaluated(PathfindingEntry<T, Ch, Ct, Ce> entry) { }
}
