/*
 * Splits actors into ordered turn groups whose members act together. simultaneous gives each
 * flagged actor its own group and puts the rest in one shared group. group places each actor in
 * the earliest group after the last group holding an actor it can interact with, so interacting
 * actors keep their input order.
 */
package com.bellavio.iogame.turnbased;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public final class HybridTurnsFinder
{
	private HybridTurnsFinder() { }

	public static <T> List<List<T>> simultaneous(Iterable<T> actors, Predicate<T> needsOwnGroup, boolean simultaneousGroupFirst)
	{
		List<List<T>> groups = new ArrayList<>();
		List<T>       simultaneous = new ArrayList<>();

		for (T actor : actors)
		{
			if (needsOwnGroup.test(actor))
				groups.add(new ArrayList(Arrays.asList(actor)));
			else
				simultaneous.add(actor);
		}

		// For actors A(own), B, C(own), D with simultaneousGroupFirst true, the result is [[B, D],
		// [A], [C]]; when no actor is shared, no empty group is added.
		if (!simultaneous.isEmpty())
			if (simultaneousGroupFirst)
				groups.add(0, simultaneous);
			else
				groups.add(simultaneous);

		return groups;
	}

	public static <T> List<List<T>> group(Iterable<T> actors, BiPredicate<T, T> canInteract)
	{
		return group(actors, canInteract, x -> false);
	}

	public static <T> List<List<T>> group(Iterable<T> actors, BiPredicate<T, T> canInteract, Predicate<T> needsOwnGroup)
	{
		List<List<T>> groups = new ArrayList<>();
		List<List<T>> joinableGroups = new ArrayList<>();

		for (T actor : actors)
		{
			boolean needsOwnTurn = needsOwnGroup.test(actor);
			// findGroup scans joinableGroups newest first and returns the oldest group reached
			// before a conflicting one. For example, A, then B that interacts with A, then C that
			// interacts with neither, gives [[A, C], [B]].
			List<T>  group = needsOwnTurn ? null : findGroup(joinableGroups, actor, canInteract);

			if (group == null)
			{ // Starting a new group
				group = new ArrayList<>();
				groups.add(0, group);
				if (!needsOwnTurn) // own groups are not joinable
					joinableGroups.add(0, group);
			}
			group.add(actor);
		}

		// Groups were prepended, so reversing restores the order in which they were created.
		Collections.reverse(groups);
		return groups;
	}

	public static <T> List<T> findGroup(List<List<T>> groups, T actor, BiPredicate<T, T> canInteract)
	{
		List<T> previousGroup = null;
		for (List<T> group : groups)
		{
			if (!isGoodGroup(group, actor, canInteract))
				break;

			previousGroup = group;
		}

		return previousGroup;
	}

	public static <T> boolean isGoodGroup(List<T> group, T actor, BiPredicate<T, T> canInteract)
	{
		for (T otherActor : group)
		{
			if (canInteract.test(actor, otherActor))
				return false;
		}

		return true;
	}
}
