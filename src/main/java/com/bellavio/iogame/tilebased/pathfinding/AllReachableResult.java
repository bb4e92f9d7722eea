package com.bellavio.iogame.tilebased.pathfinding;

import java.util.function.BooleanSupplier;

/**
 * Result of a reachability check; as a BooleanSupplier it yields true only when every target was
 * reached, so it can be used directly as a yes/no answer.
 */
public class AllReachableResult implements BooleanSupplier
{
    /** Gets the number of target points that could not be reached from the starting point. */
    public final int NumMissing;


    public AllReachableResult(int numMissing)
    {
        NumMissing = numMissing;
    }


    public boolean getAsBoolean()
    {
        if (NumMissing == 0)
            return true;
        else
            return false;
    }
}
