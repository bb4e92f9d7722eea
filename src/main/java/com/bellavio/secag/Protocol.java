/*
 * Game-specific protocol settings layered on GameProtocol: message type ids, flag bits, command
 * strings, action codes, network ports and player limits.
 */
package com.bellavio.secag;

import com.bellavio.ioengine.game.GameProtocol;

public class Protocol extends GameProtocol
{
	public static final byte C_MSG_ACTION = 30;

	/**
	 * Message ids 50 to 58 are consecutive single bytes, so a new id must not reuse any of these
	 * values.
	 */
	public static final byte S_MSG_GAMESTATE = 50;
	public static final byte S_MSG_STATUS = 51;
	public static final byte S_MSG_MOVE = 52;
	public static final byte S_MSG_TIPACCEPTED = 53;
	public static final byte S_MSG_GAMEOVER = 54;
	public static final byte S_MSG_STATUS_ROLLTHEDICE = 55;
	public static final byte S_MSG_STATUS_TURN = 56;
	public static final byte S_MSG_STATUS_CHOOSESAFEPOS = 57;
	public static final byte S_MSG_STATUS_SAFEPLACED = 58;

	/**
	 * 64 is bit 6, and SERVERFLAG_SECRETPAPER below uses the same bit value.
	 */
	public static final int PLAYERFLAG_IN_GAMEOVER = 64;

	public static final String S_CMD_FIXTHIS = "wrong_number_of_players";
	/**
	 * These command strings end in a space, unlike S_CMD_FIXTHIS, so any argument text follows
	 * directly after them.
	 */
	public static final String C_CMD_LIMIT = "limit ";
	public static final String C_CMD_SECRETPAPERQUOTA = "secpap_quota ";
	public static final String C_CMD_SECRETPAPER = "secpap ";

	public static final int SERVERUPDATE_LIMIT = 7;
	public static final int SERVERFLAG_SECRETPAPER = 64;

	public static final int DISCONNECT_AFTER_SECRETPAPER = 101;

	public Protocol(String gameName)
	{
		super(gameName);
	}

	@Override
	protected char makeDefaultPort()
	{
		// Ports are returned as char, Java's unsigned 16-bit type, so any port from 0 to 65535
		// fits.
		return 4401;
	}

	@Override
	protected char[] makeExtraLANPorts()
	{
		return new char[] { 10000, 33333 };
	}

	@Override
	public String getMasterServerURL()
	{
		return SecretAgents.BaseUrl+"browser.php";
	}

	@Override
	protected int getMulticastNumber() { return 1; }

	@Override
	public int getMaxPlayers()
	{
		// Tied to Shared.MAX_AGENTS, so the player cap of 7 follows that constant.
		return Shared.MAX_AGENTS;
	}

	@Override
	public int getMaxPlayerNameLength()
	{
		return 12;
	}

	/**
	 * Action codes run from 0 to 9 without gaps.
	 */
	public static final int ACTION_START = 0;
	public static final int ACTION_READY = 1;
	public static final int ACTION_KICK = 2;
	public static final int ACTION_BAN = 3;
	public static final int ACTION_ADDAI = 4;
	public static final int ACTION_ROLLTHEDICE = 5;
	public static final int ACTION_TURNDONE = 6;
	public static final int ACTION_PLACESAFE = 7;
	public static final int ACTION_SUBMITSECRETPAPER = 8;
	public static final int ACTION_REPLAY = 9;
}
