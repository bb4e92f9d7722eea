/*
 * Base for a networked game that owns an optional client, a server and protocol data that may be
 * shared with other instances. parseArguments decides the dedicated and headless flags from the
 * command line, and initialize then builds the headless mode, server and client from them. Loading
 * chains the base tasks with network warmup, shared-data loading and server browser icons.
 * Connection helpers drive the client, while startServerAndConnect configures and starts the
 * server, with a local client link when not dedicated. Shutdown stops the server, then the client,
 * then notifies the headless mode.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.async.dispatcher.Dispatcher;
import com.bellavio.helpers.async.dispatcher.LockingDispatcher;
import com.bellavio.helpers.awt.ImageCollection;
import com.bellavio.helpers.awt.MiscImg;
import com.bellavio.helpers.datasource.Resource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.localizer.LocalizationParser;
import com.bellavio.helpers.localizer.Localizer;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.network.IpPortBase;
import com.bellavio.helpers.network.IpPortOptional;
import com.bellavio.helpers.network.MiscNet;
import com.bellavio.helpers.network.StreamPair;
import com.bellavio.helpers.network.util.IpVersion;
import com.bellavio.ioengine.game.client.GameClientApp;
import com.bellavio.ioengine.game.client.GameState;
import com.bellavio.ioengine.game.server.GameData;
import com.bellavio.ioengine.game.server.GameDedicatedInfo;
import com.bellavio.ioengine.game.server.GameServerApp;
import com.bellavio.ioengine.game.ui.GameUI;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;
import com.bellavio.ioengine.serverbrowser.client.ui.IServerBrowserMiscProvider;
import com.bellavio.iogame.Game;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;

public abstract class NetworkGame<C extends GameClientApp<?, ?, ?>, S extends GameServerApp<?, ?, ?, ?>, P extends SharedData<? extends GameProtocol>, TSettings extends NetGameSettings>
	extends Game<TSettings>
	implements IServerBrowserMiscProvider
{
	/**
	 * Either created here (owner) or taken from another instance. Only the owner loads shared
	 * assets and fulfills the shared blocker.
	 */
	public final P SharedData;
	public final boolean OwnsSharedData;
	
	/** Dedicated server mode */
	protected boolean _dedicated;
	/** Without graphics (usually also dedicated) */
	protected boolean _headless;
	
	protected S _server;
	protected C _client;
	
	protected ImageIcon _serverBrowserIcons[];
	
	protected HeadlessMode<? extends NetworkGame<C, S, P, TSettings>, S, ? extends GameDedicatedInfo> _headlessMode;
	
	private String _headlessModeConfigSuffix = "";
	
	protected IpPortOptional _launchConnect;
	
	private boolean _hasLoaded;
	
	protected NetworkGame()
	{
		OwnsSharedData = true;
		SharedData = createSharedData();
	}
	
	/**
	 * Blocks until the source instance's shared data has been marked loaded in its onLoaded, so
	 * this copy never sees partly loaded shared data.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends NetworkGame<C, S, P, TSettings>> NetworkGame(T copyFrom)
	{
		super(copyFrom.Localizer);
		OwnsSharedData = false;
		SharedData = copyFrom.SharedData;
		SharedData.waitForLoaded().waitBlockingCrashOnInterrupt();
	}
	
	/**
	 * The headless mode is created before the server. A client exists only when not headless, and
	 * createClient may still return null, hence the null check.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override protected void initialize()
	{
		super.initialize();
		
		if(_headless)
		{
			_headlessMode = createHeadlessMode();
			((HeadlessMode)_headlessMode).setGame(this);
		}
		
		_server = createServer();
		
		if(!_headless)
		{
			_client = createClient();
			if(_client != null)
				_client.initialize();
		}
	}
	
	@Override protected void postInitialize()
	{
		super.postInitialize();
		
		if(_client != null)
			_client.doInit();
	}
	
	@Override protected void initSettings()
	{
		super.initSettings();
		// The config suffix comes from a "-dedi:" or "-dedicated:" argument parsed in
		// parseArguments. The port comes from the protocol.
		Settings.initNet(getProtocol().getDefaultPort(), _headlessModeConfigSuffix);
	}
	
	protected LoadMode getLoadMode()
	{
		LoadMode loadMode = new LoadMode();
		
		loadMode.IsDevmode = isDevmode();
		loadMode.HasClient = _client != null;
		// HasClient reflects _client as set in initialize, so the result depends on initialize
		// having run.
		loadMode.HasUI = !isHeadless();
		
		return loadMode;
	}
	
	@Override
	protected VTask loadImportantAssetsAsync()
	{
		VTask task = super.loadImportantAssetsAsync();
		
		if(OwnsSharedData)
		{
			task = task.awaitAndContinueVTask(() -> SharedData.loadImportantAssetsAsync(getLoadMode()));
		}
		
		return task;
	}
	
	@Override
	protected boolean shouldLoadLocalizations() { return OwnsSharedData; }
	
	@Override
	protected VTask loadAssetsAsync()
	{
		// Network warmup runs after the base assets. Shared assets follow only for the owner, and
		// server browser icons follow last unless media loading is skipped, as it is when
		// headless.
		VTask task = super.loadAssetsAsync()
			.awaitAndContinueVTask(() -> VTask.runAsync(MiscNet::ensureNetworkingWarmupIsDone));
		
		if(OwnsSharedData)
		{
			task = task.awaitAndContinueVTask(() -> SharedData.loadAssetsAsync(getLoadMode()));
		}
		
		if(skipLoadMedia())
		{
			return task;
		}
		else
		{
			return task.awaitAndContinueVTask(() -> Async.runAsyncEnforced(
					() -> new Pair<>(new ImageCollection(MiscImg.loadImage("/res/ioengine/images/serverbrowser.png"), 6, 1).Images,
						MiscImg.loadImage("/res/ioengine/images/serverbrowser_sort.png")))
				.awaitAndContinue((images) ->
				{
					// Icon layout: index 0 is the sort image, index 1 is the same image turned by
					// two 90-degree steps, and from index 2 on come the strip images. For example,
					// 6 strip images give an array of 8 with strip images at 2 to 7.
					_serverBrowserIcons = new ImageIcon[images.V1.length + 2];
					_serverBrowserIcons[0] = new ImageIcon(images.V2);
					
					_serverBrowserIcons[1] = new ImageIcon(MiscImg.rotate90DegreeSteps(images.V2, 2));
					
					for(int i = 0; i < images.V1.length; i++)
						_serverBrowserIcons[i+2] = new ImageIcon(images.V1[i]);
				}));
		}
	}
	
	@Override
	protected void onImportantLoaded()
	{
		super.onImportantLoaded();
		
		if(_client != null)
			_client.onImportantLoaded();
	}
	
	@Override
	protected void onLoaded()
	{
		// The shared blocker is fulfilled first, releasing copy-constructed instances waiting on
		// it. The client is notified before the base class, and the headless mode starts last.
		if(OwnsSharedData)
			SharedData.onEverythingLoaded();
		
		if(_client != null)
			_client.onLoaded();
		
		super.onLoaded();
		
		if(_headless)
			_headlessMode.start();
	}
	
	protected abstract P createSharedData();
	
	@SuppressWarnings("unchecked")
	@Override
	public GameProtocol getProtocol() { return SharedData.Protocol; }
	
	/**
	 * Headless runs use a LockingDispatcher instead of a UI one. Its first queued task disposes
	 * the dispatcher once ShutdownDone completes.
	 */
	@Override protected Dispatcher createDispatcher()
	{
		if(!_headless)
			return createUIDispatcher();
		
		LockingDispatcher dispatcher = new LockingDispatcher();
		dispatcher.dispatch(() -> ShutdownDone.await(dispatcher::dispose));
		return dispatcher;
	}
	protected abstract Dispatcher createUIDispatcher();
	
	public boolean tryConnectTo(SocketAddress address)
	{
		return tryConnectTo(Collections.singletonList(address));
	}
	
	/**
	 * Tries each address in turn and returns true once the first attempt starts, not when it
	 * succeeds. A handler on ConnectionStateChanged stops once connected. If the client is still
	 * connectable after a state change, it yields and connects to the next address. Taking the
	 * last address unregisters the handler before connecting. For example, with [A, B], A is tried
	 * and fails, then B is taken and the handler removed, then B is tried. Mutable lets the
	 * handler refer to itself when unregistering.
	 */
	@Override
	public boolean tryConnectTo(Iterable<SocketAddress> addresses)
	{
		if(!_client.isConnectable())
			return false;
		
		Iterator<SocketAddress> iter = addresses.iterator();
		if(!iter.hasNext())
			return false;
		
		Mutable<Runnable> mutHandler = new Mutable<>();
		
		Runnable stop = () -> _client.ConnectionStateChanged.unregister(mutHandler.Value);
		Runnable connectNext = () ->
		{
			SocketAddress address = iter.next();
			if(!iter.hasNext())
				stop.run();
			
			_client.connect(address);
		};
		
		mutHandler.Value = () ->
		{
			if(_client.isConnected())
				stop.run();
			else if(_client.isConnectable())
				VTask.yield().await(() ->
				{
					if(!_client.isConnectable())
						stop.run();
					else
						connectNext.run();
				});
		};
		
		_client.ConnectionStateChanged.register(mutHandler.Value);
		connectNext.run();
		
		return true;
	}
	
	@Override public boolean tryConnectTo(IpPortBase target)
	{
		if(!_client.isConnectable())
			return false;
		
		// An IpPort is used as is. Any other target is treated as an IpPortOptional, whose missing
		// port is filled with the protocol's default port.
		_client.connect((target instanceof IpPort)
			? (IpPort)target
			: ((IpPortOptional)target).withFallbackPort(getProtocol().getDefaultPort()));
		return true;
	}
	
	@Override
	public boolean isCompatible(String version)
	{
		// Compatible only on an exact string match with this game's version.
		return getVersion().equals(version);
	}
	
	/**
	 * Indices outside the loaded icon array give null.
	 */
	@Override public ImageIcon getServerBrowserIcon(int nr)
	{
		if(nr >= 0 && nr < _serverBrowserIcons.length)
			return _serverBrowserIcons[nr];
		return null;
	}
	
	public String translateDisconnectReason(TextWithArguments reason)
	{
		// Looks up the key "_DisconnectReason_" plus the reason text, so "Kicked" becomes
		// "_DisconnectReason_Kicked", with the reason's arguments.
		return Localizer.translate("_DisconnectReason_" + reason.Text, reason.Args);
	}
	
	/**
	 * Should return a path to a resource that needs to load when not headless (good enough to
	 * determine if we were launched 'headless'),
	 * if null we do not check
	 */
	protected String getForceHeadlessCheckResourcePath() { return "/res/ioengine/images/serverbrowser.png"; }
	
	@Override protected boolean skipLoadMedia()
	{
		return _headless;
	}
	
	/**
	 * If the check resource is absent from the classpath, the run is treated as headless. A null
	 * path disables the check.
	 */
	protected boolean isProbablyHeadless()
	{
		String res = getForceHeadlessCheckResourcePath();
		if(res != null && !MiscIO.resourceExists(res))
			return true;
		return false;
	}
	
	// |- > java.lang.InternalError: Can't connect to X11 window server using ':0.0' as the value of the DISPLAY variable.
	// |- > java.awt.HeadlessException
	
	@Override protected void parseArguments(List<String> cmds)
	{
		super.parseArguments(cmds);
		
		if(cmds.contains("-dedicated")||cmds.contains("-dedi"))
		{
			_dedicated = true;
			if(!hasNonHeadlessDedicated())
				_headless = true;
		}
		
		if(cmds.contains("-console")||cmds.contains("-headless"))
		{
			_headless = true;
		}
		
		
		for(String cmd : cmds)
		{
			if(cmd.startsWith("-dedi:"))
			{
				_headlessModeConfigSuffix = cmd.substring("-dedi:".length());
				_dedicated = true;
				if(!hasNonHeadlessDedicated())
					_headless = true;
			}
			else if(cmd.startsWith("-dedicated:"))
			{
				_headlessModeConfigSuffix = cmd.substring("-dedicated:".length());
				_dedicated = true;
				if(!hasNonHeadlessDedicated())
					_headless = true;
			}
		}
		
		if(!_headless && isProbablyHeadless())
			_headless = true;
		
		if(_headless && !hasHeadlessClient())
			_dedicated = true;
		
		
		// The argument after "-connect" is kept in _launchConnect and only used by
		// checkLaunchConnect once launching a connection is allowed.
		String connectTo = Misc.tryGetNextCmdArg(cmds, "-connect");
		if(connectTo != null)
		{
			_launchConnect = IpPortOptional.tryParse(connectTo);
		}
	}
	
	@Override
	protected void addLocalizationPaths(LocalizationParser parser)
	{
		super.addLocalizationPaths(parser);
		parser.addTextsPropDB(new Resource("/res/ioengine/text/"), "languages_network.txt");
	}
	
	@Override
	protected void onUpdateFound(String newVersion, String otherData)
	{
		// The banner is always logged. The client UI is told only when a UI exists.
		Log.App.info("*******************");
		Log.App.info(" Update available! ");
		Log.App.info(" " + newVersion);
		Log.App.info("*******************");
		
		if(!isHeadless())
			_client.getAppState().getUI().onUpdateFound(newVersion, otherData);
	}
	
	/**
	 * Both hooks default to false for subclasses to override. False here means dedicated forces
	 * headless and headless forces dedicated.
	 */
	protected boolean hasNonHeadlessDedicated()
	{
		return false;
	}
	protected boolean hasHeadlessClient()
	{
		return false;
	}
	
	public boolean isDedicated() { return _dedicated; }
	public boolean isHeadless() { return _headless; }
	
	@Override
	@SuppressWarnings("unchecked")
	protected TSettings createSettings()
	{
		// The cast is unchecked, so subclasses with a more specific settings type need to override
		// this.
		return (TSettings)new NetGameSettings();
	}
	
	protected HeadlessMode<? extends NetworkGame<C, S, P, TSettings>, S, ? extends GameDedicatedInfo> createHeadlessMode()
	{
		return new HeadlessMode<>();
	}
	
	/**
	 * Copies the open-game flag and player limit from settings into the freshly initialized server
	 * data.
	 */
	protected void initializeServer()
	{
		_server.initialize();
		
		GameData data = _server.getData();
		data.setOpenGame(Settings.OpenGame);
		data.setMaxPlayers(Settings.Maxplayers);
	}
	
	public final void startServerAndConnectDirect(
		boolean network, char hostPort,
		boolean announceLAN, boolean announceInternet, Character udpPort,
		boolean dedicated, String serverName)
	{
		initializeServer();
		startServerAndConnect(network, hostPort, announceLAN, announceInternet, udpPort, dedicated, serverName);
	}
	
	/**
	 * Host options are saved only for network games. A dedicated server just starts. Otherwise the
	 * client's self-connection stream pair is created before the server starts and is attached to
	 * it afterwards.
	 */
	protected final void startServerAndConnect(
		boolean network, char hostPort,
		boolean announceLAN, boolean announceInternet, Character udpPort,
		boolean dedicated, String serverName)
	{
		if(network)
		{
			Settings.setHostOptions(hostPort, announceLAN, announceInternet, udpPort);
		}
		
		_server.setNetwork(network);
		_server.setAnnounce(announceLAN, announceInternet, udpPort);
		_server.setDedicated(dedicated);
		_server.setName(serverName);
		_server.setPort(hostPort);
		
		if(dedicated)
		{
			_server.start();
		}
		else
		{
			StreamPair lc = _client.connectToSelf();
			_server.start();
			_server.connectLocal(lc);
		}
	}
	
	protected abstract C createClient();
	
	protected abstract S createServer();
	
	public C getClient()
	{
		return _client;
	}
	
	public S getServer() { return _server; };
	
	@Override
	protected void onFatalError(Throwable ex)
	{
		// Headless runs show nothing. In UI runs, each link from client to state to UI is
		// null-checked, since errors may occur before they exist.
		if(!isHeadless())
			onFatalErrorUI(ex);
	}
	
	protected void onFatalErrorUI(Throwable ex)
	{
		if(_client != null)
		{
			GameState as = _client.getAppState();
			if(as != null)
			{
				GameUI ui = as.getUI();
				if(ui != null)
				{
					ui.onError(ex);
				}
			}
		}
	}
	
	@Override
	protected void onStop()
	{
		// Server stop and client shutdown each have their own try, so a failure in one still lets
		// the other run and the headless mode be notified.
		super.onStop();
		
		if(_server != null)
		{
			try
			{
				_server.tryStop();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(_client != null)
		{
			try
			{
				_client.shutdown();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if(_headlessMode != null)
		{
			_headlessMode.onServerExit();
		}
	}
	
	@Override
	protected final VTask doShutDownAsync()
	{
		// Completes only after both a VTask.delay(1) and the game's own shutdown task have
		// finished.
		return Async.awaitAll(true,
			VTask.delay(1),
			doShutDownGameAsync());
	}
	protected VTask doShutDownGameAsync()
	{
		return super.doShutDownAsync();
	}
	
	public String getGameName()
	{
		return getName();
	}
	
	/**
	 * Chat lines go to the headless mode's output when headless, else to the client UI.
	 */
	public void addDediChat(String str)
	{
		if(isHeadless())
		{
			_headlessMode.addDediChat(str);
		}
		else
		{
			_client.getAppState().getUI().addDediChat(str);
		}
	}
	
	@Override
	public List<ServerDataDto> getFavoritesServers()
	{
		return Settings.Favorites;
	}

	@Override
	public void setFavoritesServers(List<ServerDataDto> favorites)
	{
		// Replaces the list reference rather than copying entries, then calls save().
		Settings.Favorites = favorites;
		Settings.save();
	}

	@Override public Localizer getLocalizer() { return Localizer; }
	
	@Override public IpVersion getPreferredIpVersion() { return Settings.getPreferredIpVersion(); }
	
	public String getHeadlessModeConfigSuffix() { return _headlessModeConfigSuffix; }
	
	protected boolean canLaunchConnect()
	{
		return _hasLoaded;
	}
	
	/**
	 * Marks loading as done and immediately retries any pending launch connection.
	 */
	public void canLaunchConnectNow()
	{
		_hasLoaded = true;
		checkLaunchConnect();
	}
	/**
	 * The pending target is cleared only when tryConnectTo accepted it. If the client was not
	 * connectable, it stays pending for a later call.
	 */
	public void checkLaunchConnect()
	{
		if(_launchConnect != null)
		{
			if(canLaunchConnect())
			{
				if(tryConnectTo(_launchConnect))
				{
					_launchConnect = null;
				}
			}
		}
	}
}
