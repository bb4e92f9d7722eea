package com.bellavio.iogame.tilebased.pathfinding;

/** Encodes the result of a pathfinding filter, along with caching information. */
public enum CheckingResult
{
    /** Accepts this tile. Does NOT cache the result; when searching, we will need to re-evaluate this tile again later. */
    GoodRecheck(true, false),
    /** Skips this tile. Does NOT cache the result; when searching, we will need to re-evaluate this tile again later. */
    BadRecheck(false, false),
    /** Accepts this tile. Caches the result for the current search; after the filter has been evaluated once for this tile, it won't be evaluated again. */
    GoodAlways(true, true),
    /** Skips this tile. Caches the result for the current search; after the filter has been evaluated once for this tile, it won't be evaluated again. */
    BadAlways(false, true);
    
    
    /**
     * Builds a result whose outcome is not cached, so the filter runs again each time the tile is
     * reached.
     */
    public static CheckingResult recheck(boolean result)
    {
        return result ? GoodRecheck : BadRecheck;
    }
    /**
     * Builds a result whose outcome is cached for the current search, so the filter runs at most
     * once for that tile.
     */
    public static CheckingResult always(boolean result)
    {
        return result ? GoodAlways : BadAlways;
    }
    
    
    /**
     * IsGood decides acceptance; IsAlways decides whether the search remembers that decision.
     */
    public final boolean IsGood, IsAlways;
    CheckingResult(boolean isGood, boolean isAlways)
    {
        IsGood = isGood;
        IsAlways = isAlways;
    }
}
