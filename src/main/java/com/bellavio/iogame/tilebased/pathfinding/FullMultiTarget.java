package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

/** Finds ALL possible paths/tiles in the graph; never finds a specific tile. */
public final class FullMultiTarget
{
    private FullMultiTarget() {}
    
    /**
     * Makes a multi-target that never matches and never clears the more-targets flag, so the
     * search runs until the open list is empty.
     */
    public static <T, Ch, Ct, Ce> IMultiTarget<T, Ch, Ct, Ce> create()
    {
        return new IMultiTarget<T, Ch, Ct, Ce>() {
            public boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining)
            {
                // Never find any tile; always explore everything in the graph. Search will end automatically when all nodes reachable from the starting point have been exhausted.
                return false;
            }
            public T getHeuristicTarget() {
                // No need for a heuristic target
                return null;
            }
        };
    }
}
