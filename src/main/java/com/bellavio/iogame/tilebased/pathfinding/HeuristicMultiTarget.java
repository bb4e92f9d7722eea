package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.MutableBool;

import java.util.Collection;
import java.util.HashSet;

/** A {@link IMultiTarget} with a list of target points, where one of the remaining points is also used as a heuristic target. */
public class HeuristicMultiTarget<T, Ch, Ct, Ce> implements IMultiTarget<T, Ch, Ct, Ce>
{
    private final HashSet<T> _targetList;
    private T _nextTarget;
    private boolean _checkedHasAnyTargets;


    /**
     * The targets are copied, so removals while searching do not affect the caller's collection.
     */
    public HeuristicMultiTarget(Collection<T> targets)
    {
        _targetList = new HashSet<T>(targets);

        // Picks an arbitrary remaining target, in HashSet order, as the heuristic target; this is
        // null when there are no targets.
        pickNextTarget();
    }


    /**
     * Removing a matched target also ensures that revisiting the same tile does not count it a
     * second time.
     */
    public boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining)
    {
        // Can we remove this target?
        if (_targetList.remove(tile.Tile))
        {
            // We have a target
            setMoreTargetsRemaining(out_moreTargetsRemaining);
            // Pick a new heuristic target from the remaining ones
            pickNextTarget();

            return true;
        }
        else
        {
            // Is this the first time we're checking?
            if (!_checkedHasAnyTargets)
                setMoreTargetsRemaining(out_moreTargetsRemaining);

            // No match
            return false;
        }
    }


    private void setMoreTargetsRemaining(MutableBool out_moreTargetsRemaining) {
        _checkedHasAnyTargets = true;
        // The flag is cleared once the last target is removed, which stops the search.
        out_moreTargetsRemaining.Value = !_targetList.isEmpty();
    }
    private void pickNextTarget() {
        _nextTarget = MiscLINQ.firstOrDefault(_targetList);
    }

    /** Gets the current heuristic target of this multi-target object. */
    public T getHeuristicTarget() { return _nextTarget; }
}
