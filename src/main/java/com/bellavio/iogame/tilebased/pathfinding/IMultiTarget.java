package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

/** During {@link GenericPathfinding#runMultiTarget}, tells whether an evaluated tile is a target, and which tile to use as the heuristic target. */
public interface IMultiTarget<T, Ch, Ct, Ce>
{
    /** Whether the given tile is a valid target for ending a path on. Also sets whether more targets are available. */
    boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining);
    /** The single tile to use as a heuristic for pathfinding. This tile does NOT need to be a single "target", but should be a place to try and move toward. */
    T getHeuristicTarget();
}
