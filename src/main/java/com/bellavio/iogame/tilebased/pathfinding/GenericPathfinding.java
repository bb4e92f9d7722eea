package com.bellavio.iogame.tilebased.pathfinding;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.MutableBool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Generic pathfinding over a graph described by an {@link IPathfindingModel}. */
public class GenericPathfinding<T, Ch, Ct, Ce, Cd>
{
    private final IPathfindingModel<T, Ch, Ct, Ce, Cd> _model;
    private final Function<T, CheckingResult> _filter;

    /**
     * When true, closing a tile that is already closed throws; when false, that duplicate is
     * silently tolerated.
     */
    public boolean StrictClosedListCheck = true;

    /** The initial size used by the Open List. If null, will use the default initial size. <br> If you suspect that the Open List will often have a certain number of elements, then this may (or may not) boost performance. */
    public Integer OpenListStartSize = null;


    /**
     * Without a filter, any tile not yet closed is accepted as a neighbour.
     */
    public GenericPathfinding(IPathfindingModel<T, Ch, Ct, Ce, Cd> model) { this(model, null); }
    public GenericPathfinding(IPathfindingModel<T, Ch, Ct, Ce, Cd> model, Function<T, CheckingResult> filter)
    {
        _model = Misc.notNull(model);
        _filter = filter;
    }


    /** Runs the pathfinding algorithm in a "visition" manner. <br> Exhaustively checks every accessible point in the path. Repeatedly calls the provided consumer on each point. */
    public void visitAll(Consumer<PathfindingEntry<T, Ch, Ct, Ce>> consumer, T... starts) { visitAll(new HashSet<>(Arrays.asList(starts)), consumer); }
    /** Runs the pathfinding algorithm in a "visition" manner. <br> Exhaustively checks every accessible point in the path. Repeatedly calls the provided consumer on each point. */
    public void visitAll(Set<T> starts, Consumer<PathfindingEntry<T, Ch, Ct, Ce>> consumer)
    {
        // The callback never reports a target and never stops the search, so every reachable entry
        // is visited exactly once and the returned map is empty.
        runMultiTarget(starts, (node, out_hasMoreTargets) -> { consumer.accept(node); return false; });
    }
    /** Runs the pathfinding algorithm in a "visition" manner. <br> Repeatedly calls the provided visitor on each point, until the visitor returns false or until there are no more points to check. */
    public void visit(Predicate<PathfindingEntry<T, Ch, Ct, Ce>> visitor, T... starts) { visit(new HashSet<>(Arrays.asList(starts)), visitor); }
    /** Runs the pathfinding algorithm in a "visition" manner. <br> Repeatedly calls the provided visitor on each point, until the visitor returns false or until there are no more points to check. */
    public void visit(Set<T> starts, Predicate<PathfindingEntry<T, Ch, Ct, Ce>> visitor)
    {
        runMultiTarget(starts, (node, out_hasMoreTargets) -> {
            // Returning false from the visitor stops the search after the current entry; nothing
            // is collected as a result.
            if (!visitor.test(node)) out_hasMoreTargets.Value = false;
            return false;
        });
    }


    /** Runs the pathfinding algorithm between two single points, and returns the results. */
    public PathfindingResult<T, Ch, Ct, Ce> run(T start, T target)
    {
        Misc.notNull(start);
        Misc.notNull(target);
        // Start and target are passed in swapped order, which matches the
        // runMultiStart(tileTarget, starts...) signature.
        return runMultiStart(target, start);
    }

    /** Runs the pathfinding algorithm between a single starting point and a multi-target, and returns the results. */
    public Map<T, PathfindingResult<T, Ch, Ct, Ce>> run(T start, IMultiTarget<T, Ch, Ct, Ce> multiTarget)
    {
        Misc.notNull(start);
        Misc.notNull(multiTarget);
        return runMultiTarget(new HashSet<>(Arrays.asList(start)), multiTarget);
    }

    /** Checks to see if all the given points are reachable from the first point, returning the number of points that couldn't be reached. */
    public AllReachableResult runAllReachable(Collection<T> points)
    {
        // The first point is the start, all other points are the targets.
        // If fewer results than targets come back, then some points were missing.
        var iter = points.iterator();
        // Empty input counts as fully reachable.
        if (!iter.hasNext())
            return new AllReachableResult(0);
        // The first element is the start; a start that is also listed later is not a target,
        // because it comes out of the iterator only once.
        T start =         iter.next();

        var targets = new HashSet<T>();
        while (iter.hasNext())
            targets.add(iter.next());

        // A single point needs no search and is trivially reachable.
        if (targets.isEmpty())
            return new AllReachableResult(0);


        // The result map holds only targets that were actually found, so its size is the number
        // reached.
        var results = runMultiTarget(targets, start);
        if (results.size() > targets.size())
            throw new IllegalStateException("Wtf");


        // For example, 4 targets with 3 found gives NumMissing 1.
        return new AllReachableResult(targets.size() - results.size());
    }


    /** Runs the pathfinding algorithm between multiple starting points, and returns the results. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStart2(Predicate<T> isGoodTarget, T... starts) { return runMultiStartHeuristicTarget2(isGoodTarget, null, starts); }

    /** Runs the pathfinding algorithm between multiple starting points, and returns the results. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStart(Predicate<PathfindingEntry<T, Ch, Ct, Ce>> isGoodTarget, T... starts) { return runMultiStartHeuristicTarget(isGoodTarget, null, starts); }
    /** Runs the pathfinding algorithm between multiple starting points, and returns the results. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStart(Set<T> starts, Predicate<PathfindingEntry<T, Ch, Ct, Ce>> isGoodTarget) { return runMultiStartHeuristicTarget(starts, isGoodTarget, null); }

    /** Runs the pathfinding algorithm between multiple starting points, and returns the results. */
    public final PathfindingResult<T, Ch, Ct, Ce> runMultiStart(Set<T> starts, T tileTarget)
    {
        Misc.notNull(starts);
        Misc.notNull(tileTarget);
        // Returns null when the target was unreachable, because the result map is then empty.
        return getSingle(runMultiTarget(starts, Collections.singleton(tileTarget)), tileTarget);
    }
    /** Runs the pathfinding algorithm between multiple starting points, and returns the results. */
    @SafeVarargs
    public final PathfindingResult<T, Ch, Ct, Ce> runMultiStart(T tileTarget, T... starts)
    {
        Misc.notNull(tileTarget);
        return getSingle(runMultiTarget(Collections.singleton(tileTarget), starts), tileTarget);
    }
    /** Extracts the single result of the given target, or null if the result map is empty. <br> This is expected to be used as a helper method for other pathfinding methods. */
    public PathfindingResult<T, Ch, Ct, Ce> getSingle(Map<T, PathfindingResult<T, Ch, Ct, Ce>> result, T target)
    {
        // Returning null for an empty map spares the caller a lookup of a key that was never
        // added.
        if (result.isEmpty())
            return null;
        else
            return Misc.get(result, target);
    }


    /** Runs the pathfinding algorithm from multiple starting points until a tile matching the predicate is found. <br> The given heuristic target (may be null) guides the search. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStartHeuristicTarget2(Predicate<T> isGoodTarget, T heuristicTarget, T... starts)
    {
        return runMultiStartHeuristicTarget(x -> isGoodTarget.test(x.Tile), heuristicTarget, starts);
    }
    /** Runs the pathfinding algorithm from multiple starting points until an entry matching the predicate is found. <br> The given heuristic target (may be null) guides the search. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStartHeuristicTarget(Predicate<PathfindingEntry<T, Ch, Ct, Ce>> isGoodTarget, T heuristicTarget, T... starts)
    {
        return runMultiStartHeuristicTarget(new HashSet<>(Arrays.asList(starts)), isGoodTarget, heuristicTarget);
    }
    /** Runs the pathfinding algorithm from multiple starting points until an entry matching the predicate is found. <br> The given heuristic target (may be null) guides the search. */
    public PathfindingResult<T, Ch, Ct, Ce> runMultiStartHeuristicTarget(Set<T> starts, Predicate<PathfindingEntry<T, Ch, Ct, Ce>> isGoodTarget, T heuristicTarget)
    {
        Misc.notNull(isGoodTarget);
        var result = runMultiTarget(starts, new IMultiTarget<T, Ch, Ct, Ce>() {
            public boolean isTarget(PathfindingEntry<T, Ch, Ct, Ce> tile, MutableBool out_moreTargetsRemaining)
            {
                if (isGoodTarget.test(tile))
                {
                    // The first matching entry ends the search, so at most one result is ever
                    // produced.
                    out_moreTargetsRemaining.Value = false;
                    return true;
                }

                // No match
                return false;
            }
            public T getHeuristicTarget() { return heuristicTarget; }
        });
        // The map holds at most one entry here, so first() is that single result.
        if (result.isEmpty())
            return null;
        else
            return MiscLINQ.first(result.values());
    }

    /** Runs the pathfinding algorithm between a single starting point and multiple targets. */
    public Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(T start, T... targets)
    {
        Misc.notNull(start);
        return runMultiTarget(new HashSet<>(Arrays.asList(targets)), start);
    }
    /** Runs the pathfinding algorithm between multiple starting points and multiple targets. */
    @SafeVarargs
    public final Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(Set<T> targets, T... starts)
    {
        return runMultiTarget(new HashSet<>(Arrays.asList(starts)), targets);
    }
    /** Runs the pathfinding algorithm between multiple starting points and multiple targets. <br> The remaining targets are used as heuristic targets. */
    public Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(Set<T> starts, Set<T> targets)
    {
        Misc.notNull(targets);
        // The heuristic target moves to one of the targets still remaining each time a target is
        // found.
        return runMultiTarget(starts, new HeuristicMultiTarget<>(targets));
    }
    /** Runs the pathfinding algorithm between multiple starting points and a multi-target function. <br> The given heuristic target (may be null) guides the search. */
    @SafeVarargs
    public final Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(T heuristicTarget, IMultiTargetFunction<T, Ch, Ct, Ce> multiTargetFunc, T... starts)
    {
        return runMultiTarget(new HashSet<>(Arrays.asList(starts)), new MultiTargetFixedHeuristicTarget<>(multiTargetFunc, heuristicTarget));
    }
    /** Runs the pathfinding algorithm between multiple starting points and a multi-target function, without a heuristic target. */
    @SafeVarargs
    public final Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(IMultiTargetFunction<T, Ch, Ct, Ce> multiTargetFunc, T... starts)
    {
        return runMultiTarget(/*heuristicTarget: */null, multiTargetFunc, starts);
    }
    /** Runs the pathfinding algorithm between multiple starting points and a multi-target function, without a heuristic target. */
    public final Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(Set<T> starts, IMultiTargetFunction<T, Ch, Ct, Ce> multiTargetFunc)
    {
        return runMultiTarget(starts, new MultiTargetFixedHeuristicTarget<>(multiTargetFunc, null));
    }

    /** Runs the pathfinding algorithm between multiple starting points and a multi-target. <br> The multi-target's heuristic target is re-checked whenever a target is found. */
    public Map<T, PathfindingResult<T, Ch, Ct, Ce>> runMultiTarget(Set<T> starts, IMultiTarget<T, Ch, Ct, Ce> multiTarget)
    {
        // Starts are not null-checked as a set; each individual start is checked when its entry is
        // built.
        Misc.notNull(multiTarget);

        var closedList = new HashSet<T>();
        var permaAllowedList = new HashSet<T>();
        var openListLookup = new HashMap<T, PathfindingEntry<T, Ch, Ct, Ce>>();
        // The open list is kept sorted in descending order so the cheapest entry is removed from
        // the end in constant time, with no shifting of elements.
        var openList = (OpenListStartSize == null) ? new ArrayList<PathfindingEntry<T, Ch, Ct, Ce>>() : new ArrayList<PathfindingEntry<T, Ch, Ct, Ce>>(OpenListStartSize.intValue());

        var heuristicTarget = new Mutable<T>(multiTarget.getHeuristicTarget());
        // Returns true only when the heuristic target changed; in that case it recomputes the
        // heuristic of every open entry, and the caller must then re-sort. The comparison uses
        // identity, not equals.
        BooleanSupplier checkHeuristicTarget = () -> {
            T newHeuristicTarget = multiTarget.getHeuristicTarget();
            if (newHeuristicTarget == heuristicTarget.Value)
                return false;
            else
            {
                heuristicTarget.Value = newHeuristicTarget;
                for (var entry : openList)
                    entry.setHeuristic(heuristicTarget.Value, _model);
                return true;
            }
        };

        // Step 1: starting points
        // Sort them based on which are most likely to be near a target, based on the heuristic
        for (T start : starts)
        {
            // Start entries have no parent, and their cost comes from the model's getStartingCost
            // rather than a delta.
            var entryStart = new PathfindingEntry<T, Ch, Ct, Ce>(Misc.notNull(start), null, _model.getStartingCost(start), _model, heuristicTarget.Value);
            openList.add(entryStart);
            openListLookup.put(start, entryStart);
        }
        // Sorted descending by estimated cost, so the cheapest entry is at the end of the list
        Comparator<PathfindingEntry<T, Ch, Ct, Ce>> openListComparer = (entryA, entryB) -> _model.compare(entryB.CostEstimated, entryA.CostEstimated);

        
        //Step 1b: cache the tile heuristic target for this search (if there is any)
        checkHeuristicTarget.getAsBoolean();


        openList.sort(openListComparer);

        Predicate<T> filter;
        if (_filter == null)
            filter = (x -> !closedList.contains(x));
        else
        {
            // The closed list is checked first, so tiles rejected with BadAlways are skipped
            // before the filter can run again; tiles accepted with GoodAlways skip the filter for
            // the rest of this search.
            filter = (x -> {
                if (closedList.contains(x))
                    return false;


                if (permaAllowedList.contains(x))
                    return true;

                CheckingResult result = _filter.apply(x);
                switch (result)
                {
                    case GoodRecheck: return true;
                    case BadRecheck: return false;

                    case GoodAlways:
                        permaAllowedList.add(x);
                        return true;

                    case BadAlways:
                        // Putting a rejected tile in the closed list caches the rejection. If it
                        // was already open, it is taken out of the open list as well.
                        closedList.add(x);
                        var openEntry = openListLookup.remove(x);
                        if (openEntry != null)
                            openList.remove(openEntry);
                        return false;

                    default: throw new IllegalStateException("Unknown result " + result);
                }
            });
        }


        // Step 2: iterate the tiles in the open list
        var targets = new HashMap<T, PathfindingEntry<T, Ch, Ct, Ce>>();
        var hasMoreTargets = new MutableBool(true);
        // The search ends when the open list is exhausted or when the multi-target clears
        // hasMoreTargets.
        while (!openList.isEmpty())
        {
            // Find the lowest cost item in the open list
            PathfindingEntry<T, Ch, Ct, Ce> currentEntry = openList.remove(openList.size() - 1);


            // The callback fires before the target check, so it also sees the entry that ends the
            // search.
            _model.onEvaluated(currentEntry);


            // See if we found a target
            boolean foundTarget = multiTarget.isTarget(currentEntry, hasMoreTargets);
            // A tile found more than once keeps its latest entry.
            if (foundTarget)
                targets.put(currentEntry.Tile, currentEntry);

            // Were we told to stop now?
            if (!hasMoreTargets.Value)
                break;


            boolean openListChanged = false;


            // Prep for step #b: see if our heuristic target changed.
            // If it did, then we'll need to re-set the heuristic costs for the other nodes in the Open List (and re-sort the Open List).
            if (foundTarget)
                openListChanged = checkHeuristicTarget.getAsBoolean();


            // Step 2a: this node has now been "closed".
            if (!closedList.add(currentEntry.Tile) && StrictClosedListCheck)
                throw new IllegalStateException("Could not add " + currentEntry.Tile + " to the closed list!?");


            // Step 2b: iterate adjacent tiles
            for (PathfindingLink<T, Cd> link : _model.getAdjacentTiles(currentEntry.Tile, currentEntry.CostCurrentTotal, filter))
            {
                // Find an existing entry for this adjacent node
                PathfindingEntry<T, Ch, Ct, Ce> entry;
                if (openListLookup.containsKey(link.ToTile))
                    entry = openListLookup.get(link.ToTile);
                else
                    entry = null;
                // The cost of reaching the neighbour through the current entry is computed before
                // deciding whether to create the entry or update it.
                Ct costFromThisTile = _model.addDelta(currentEntry.CostCurrentTotal, link.Cost);

                if (entry == null)
                {
                    // New entry
                    entry = new PathfindingEntry<T, Ch, Ct, Ce>(link.ToTile, currentEntry, costFromThisTile, _model, heuristicTarget.Value);
                    openList.add(entry);
                    openListLookup.put(link.ToTile, entry);

                    if (!openListChanged)
                        openListChanged = true;
                }
                else if (entry.trySetParent(currentEntry, costFromThisTile, _model))
                    if (!openListChanged)
                        openListChanged = true;

                // else, no change
            }


            // Step 2c: re-sort the open list.
            if (openListChanged)
                openList.sort(openListComparer);
        }


        // Stage 3: convert the intermediate 'targets' object into the results to return
        return targets.entrySet().stream().collect(Collectors.toMap(x -> x.getKey(), x -> new PathfindingResult<T, Ch, Ct, Ce>(x.getValue())));
    }
}
