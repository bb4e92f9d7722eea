/*
 * Holds a dedicated game's point limits, top score and secret-paper flag.
 */
package com.bellavio.secag.server;

import com.bellavio.ioengine.game.server.GameDedicatedInfo;

public class SecAgDedicatedInfo extends GameDedicatedInfo
{
	public int limit;
	public int secretPaperLimit;
	public int maxScore;
	public boolean useSecretPaper;
}
