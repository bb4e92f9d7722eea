/*
 * Program entry point that wires the game's client, server, protocol, settings and headless mode
 * into the NetworkGameNoshared framework through its factory overrides. It also adds the PropDB
 * text resources to localization and pushes the saved game limits into the server after it starts
 * up. Media loading is chained onto the base asset tasks unless it is skipped.
 */
package com.bellavio.secag;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.EDTDispatcher;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.ioengine.game.NetworkGameNoshared;
import com.bellavio.iogame.Game;
import com.bellavio.secag.client.GameClient;
import com.bellavio.secag.client.ui.MediaLib;
import com.bellavio.secag.server.GameServer;
import com.bellavio.secag.server.SecAgData;

public class SecretAgents extends NetworkGameNoshared<GameClient, GameServer, Protocol, Settings>
{
	private static final String VERSION = "1.6.0";

	/** The game's web server; the system property secag.baseurl points it elsewhere, e.g. at a stand-in on this machine. */
	public static final String BaseUrl = System.getProperty("secag.baseurl", "https://games.example/secag/");

	/**
	 * Same address that Protocol.getMasterServerURL builds, since both are derived from BaseUrl.
	 */
	static final String URL_MASTERSERVER = BaseUrl+"browser.php";
	static final String OFFICIAL_UPDATE_SITE = BaseUrl+"update.txt";

	public static void main(String[] args)
	{
		new SecretAgents().start(args);
	}

	@Override
	protected Dispatcher createUIDispatcher()
	{
		return EDTDispatcher.initialize();
	}

	@Override
	protected boolean hasNonHeadlessDedicated()
	{
		return true;
	}

	@Override
	protected void addLocalizationPaths(LocalizationParser parser)
	{
		super.addLocalizationPaths(parser);
		// Registered after the base paths, as PropDB texts under /res/text/.
		parser.addTextsPropDB(new Resource("/res/text/"));
	}

	@Override
	protected Settings createSettings()
	{
		return new Settings();
	}

	@Override
	protected void initializeServer()
	{
		super.initializeServer();

		// Copies the limit and secret-paper settings into the server's data once the base
		// initialization is done.
		SecAgData data = _server.getData();
		data.setLimit(Settings.getLimit(), Settings.getSecretPaperQuota());
		data.setUseSecretPaper(Settings.getUseSecretPaper());
	}

	@Override
	protected GameClient createClient()
	{
		return new GameClient(this);
	}

	@Override
	protected GameServer createServer()
	{
		return new GameServer(this);
	}

	@Override
	public String getGameName()
	{
		return "SecAg";
	}

	@Override
	public String getVersion()
	{
		return VERSION;
	}

	@Override
	protected Protocol createProtocol(String gameName)
	{
		return new Protocol(gameName);
	}

	@Override
	protected SecAgHeadlessMode createHeadlessMode()
	{
		return new SecAgHeadlessMode();
	}

	@Override
	protected Game.UpdateCheckerInfo getUpdateCheckerInfo()
	{
		return new Game.UpdateCheckerInfo(OFFICIAL_UPDATE_SITE, "secagupdate");
	}

	@Override
	protected VTask loadImportantAssetsAsync()
	{
		VTask base = super.loadImportantAssetsAsync();

		// When media loading is skipped, the base task is returned unchanged, so only the base
		// assets load.
		if (skipLoadMedia())
			return base;

		// MediaLib.loadImportant starts only after the base task finishes, as separate async work
		// through Async.runAsyncEnforced.
		return base.awaitAndContinueVTask(() -> Async.runAsyncEnforced(MediaLib::loadImportant));
	}

	@Override
	protected VTask loadAssetsAsync()
	{
		VTask base = super.loadAssetsAsync();

		if (skipLoadMedia())
			return base;

		return base.awaitAndContinueVTask(() -> {
			// Both flags are read in the continuation and captured as locals, so the async media
			// load gets the values as they were when the base task finished.
			boolean devmode = isDevmode();
			boolean dedicated = isDedicated();
			return Async.runAsyncEnforced(() -> MediaLib.load(devmode, dedicated));
		});
	}
}
