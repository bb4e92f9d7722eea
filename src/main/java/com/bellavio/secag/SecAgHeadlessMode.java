/*
 * Adds the game's score-limit line to the headless server status text.
 */
package com.bellavio.secag;

import com.bellavio.ioengine.game.HeadlessMode;
import com.bellavio.secag.server.GameServer;
import com.bellavio.secag.server.SecAgDedicatedInfo;

public class SecAgHeadlessMode extends HeadlessMode<SecretAgents, GameServer, SecAgDedicatedInfo>
{
	@Override
	protected void displayGameStatus(StringBuilder text, SecAgDedicatedInfo info)
	{
		// With a game in progress at max score 30, limit 50 and secret-paper limit 35, this prints
		// "Limit: 30 / 50 (35)".
		text.append("Limit: "+(info.inProgress ? info.maxScore + " / " : "")+info.limit + (info.useSecretPaper ? " ("+info.secretPaperLimit+")" : "")+"\n");
	}
}
