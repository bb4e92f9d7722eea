package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.MutableBool;

import java.util.Collection;
import java.util.Comparator;

/** An {@link HeuristicMultiTarget} which keeps track of the evaluated {@link PathfindingEntry} that is the smallest according to the given comparer. */
public class ClosestTileMultiTarget<T, Ch, Ct, Ce> extends HeuristicMultiTarget<T, Ch, Ct, Ce>
{
    private PathfindingEntry<T, Ch, Ct, Ce> _closestEntry;
    private final Comparator<PathfindingEntry<T, Ch, Ct, Ce>> _entryComparer;


    /**
     * The comparator orders entries so that the smallest one counts as closest; the targets are
     * handed to the heuristic multi-target unchanged.
     */
    public ClosestTileMultiTarget(Collection<T> targets, Comparator<PathfindingEntry<T, Ch, Ct, Ce>> entryComparer)
    {
        super(targets);

        _entryComparer = entryComparer;
    }


    /**
     * Every evaluated entry is compared, target or not, so the closest entry can be tracked even
     * when no target is ever reached.
     */
    @Override
    public boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining)
    {
        // Are we the new closest tile?
        if (_closestEntry == null || _entryComparer.compare(_closestEntry, tile) > 0)
            _closestEntry = tile;

        // Target handling and the heuristic target update are left to the base class, so this
        // override only adds the tracking.
        return super.isTarget(tile, out_moreTargetsRemaining);
    }


    /** Gets the evaluated {@link PathfindingEntry} that is the smallest according to the comparer. <br> If the pathfinding has not been run yet, or if the search tree was empty, then this method returns null. */
    public PathfindingEntry<T, Ch, Ct, Ce> getClosestEntry() { return _closestEntry; }
    /** Gets the {@link PathfindingEntry#Tile} of the evaluated {@link PathfindingEntry} that is the smallest according to the comparer. <br> If the pathfinding has not been run yet, or if the search tree was empty, then this method returns null. */
    public T getClosestTile() { return _closestEntry == null ? null : _closestEntry.Tile; }
}
