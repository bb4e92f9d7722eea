/*
 * Specialises the generic search so that all four cost types are the same type C; the one-argument
 * constructor passes a null pre-check.
 */
package com.bellavio.iogame.tilebased.pathfinding;

import java.util.function.Function;

public class SimpleGenericPathfinding<T, C> extends GenericPathfinding<T, C, C, C, C>
{
	public SimpleGenericPathfinding(IPathfindingModel<T, C, C, C, C> pathfindingModel)
	{
		this(pathfindingModel, null);
	}

	public SimpleGenericPathfinding(IPathfindingModel<T, C, C, C, C> pathfindingModel, Function<T, CheckingResult> preCheck)
	{
		super(pathfindingModel, preCheck);
	}
}
