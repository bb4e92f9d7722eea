package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

/** A simple implementation of {@link IMultiTarget} which takes in a {@link IMultiTargetFunction} to define the terminal nodes, and a fixed heuristic target. */
public class MultiTargetFixedHeuristicTarget<T, Ch, Ct, Ce> implements IMultiTarget<T, Ch, Ct, Ce>
{
    private final IMultiTargetFunction<T, Ch, Ct, Ce> _function;
    private final T _heuristicTarget;


    /**
     * Neither argument is null-checked; a null heuristic target means the search is guided by no
     * heuristic target.
     */
    public MultiTargetFixedHeuristicTarget(IMultiTargetFunction<T, Ch, Ct, Ce> function, T heuristicTarget)
    {
        _function = function;
        _heuristicTarget = heuristicTarget;
    }


    /**
     * Both the target decision and the setting of the more-targets flag are left entirely to the
     * function.
     */
    public boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining) { return _function.isTarget(tile, out_moreTargetsRemaining); }

    public T getHeuristicTarget() { return _heuristicTarget; }
}
