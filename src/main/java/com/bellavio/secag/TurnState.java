/*
 * Turn phases are sent as one byte holding the ordinal, so the constant order must match on both
 * ends.
 */
package com.bellavio.secag;

import com.bellavio.helpers.io.MiscIO;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum TurnState
{
	RollTheDice,
	Turn,
	TurnWait,
	ChooseSafePos,
	SafePlaced,
	SubmitSecretPaper,
	GameOver;

	/**
	 * Cached because values() returns a new array on each call.
	 */
	private static final TurnState[] Values = values();

	public static TurnState read(DataInputStream in) throws IOException
	{
		return MiscIO.readByte(in, Values);
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.write(this.ordinal());
	}
}
