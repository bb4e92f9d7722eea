/*
 * Game-wide constants; MAX_AGENTS also sets the player cap Protocol reports.
 */
package com.bellavio.secag;

public final class Shared
{
	public static final String AFTER_SECRET_PAPER = "AfterSecPap";

	private Shared() { }

	public static final int
		NUM_HOUSES = 12,
		HOUSE_RUIN = 11,
		MAX_AGENTS = 7,
		NUM_COLORS = 7,
		NUM_POSITIONS = 7;
}
