package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

/** During {@link GenericPathfinding#runMultiTarget}, tells whether an evaluated tile is a target. */
@FunctionalInterface
public interface IMultiTargetFunction<T, Ch, Ct, Ce>
{
    /** Returns whether the given tile is a valid target for ending a path on. Also sets whether more targets are available. */
    boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining);
}
