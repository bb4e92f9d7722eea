/*
 * Runs a game as a console-only dedicated server. setGame stores the game and prints a banner.
 * start then fetches the server and reads the headless section of the settings, writing defaults
 * for missing keys; only if headless mode is enabled does it, after a one-second delay, configure
 * and start the server and begin reading console lines. Each line becomes a server command, a chat
 * message or a local admin command such as kick, ban or status. Failure paths and the exit
 * commands all go through tryExit, which shuts the game down at most once.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.console.ConsoleReader;
import com.bellavio.helpers.web.ExternalIP;
import com.bellavio.ioengine.app.server.DedicatedInfo;
import com.bellavio.ioengine.game.server.GameDedicatedInfo;
import com.bellavio.ioengine.game.server.GameServerApp;
import com.bellavio.iogame.ConsoleCommand;
import com.bellavio.iogame.saveload.IKVArray;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVReadItem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import lombok.SneakyThrows;

public class HeadlessMode<T extends NetworkGame<?, S, ?, ?>, S extends GameServerApp<?, ?, ?, ?>, H  extends GameDedicatedInfo> {
	
	protected String    		_serverName;
	protected String			_ip;
	protected boolean			_announceInet;
	protected boolean			_announceLAN;
	/**
	 * Ports are held as char, an unsigned 16-bit value; a null _inetPort means the default
	 * announce port.
	 */
	protected char				_port;
	protected Character			_inetPort;
	protected String[]			_args;
	
	
	protected T 	    		_game;
	protected S    			    _server;
	
	/**
	 * Guards tryExit so shutdown runs once even when several paths end the server.
	 */
	private boolean _exited = false;
	private VTask _consoleTextReceiver;
	private VTask _taskIpGetter;
	
	public void setGame(T game)
	{
		this._game = game;
		init();
	}
	

	protected void init()
	{
		System.out.println("-------------------------------");
		System.out.println(getGameString());
		System.out.println("headless mode dedicated server");
		System.out.println("-------------------------------");
		System.out.println();
		
	}
	
	public void start()
	{
		// setGame must have been called first, since both the server and the settings come from
		// _game.
		_server = _game.getServer();
		loadConfig();
	}
	
	protected String getGameString()
	{
		return _game.getName() + " v" + _game.getVersion();
	}
	
	protected void loadConfig()
	{
		System.out.println("Loading config...");
		

		if (loadIt() == false)
		{
			//Headless mode is disabled.
			System.out.println("You need to enable the headless mode in your config file first. Please edit");
			System.out.println("\t" + _game.getSettingsProvider().getSettingsFile().getPath());
			System.out.println("with your text editor of choice.");
			
			// The game is shut down rather than left idle when the headless section is disabled.
			tryExit();
			return;
		}
		else
		{
			System.out.println("Headless mode settings:\n");
			displayInfo();
			System.out.println();
			System.out.println();
			

			// Startup is deferred by one second through VTask instead of running inside
			// loadConfig.
			VTask.delay(1.0).await(this::startServer);
		}
	}
	
	protected void displayInfo()
	{
		System.out.println("\tConfig:\t\t" + _game.getHeadlessModeConfigSuffix()); //Suffix can tell which config we're getting settings from
		System.out.println("\tIP:\t\t" + (_ip.isEmpty() ? "(default)" : _ip));
		// Cast to int so the port prints as a number rather than as the character with that code.
		System.out.println("\tPort:\t\t" + (int)_port);
		System.out.println("\tName:\t\t" + _serverName);
		System.out.println("\tInternet:\t" + (_announceInet ? "Yes (UDP " + (_inetPort == null ? "default" : (int)_inetPort) + ")" : "No"));
		System.out.println("\tLAN:\t\t" + (_announceLAN ? "Yes" : "No"));
		System.out.println("\t#args:\t\t" + _args.length);
	}

	@SneakyThrows
	private boolean loadIt()
	{
		NetGameSettings settings = _game.Settings;
		IKVNode root = settings.getHeadlessNode();
		Boolean enabled = root.getBoolean("enabled", null);

		// Defaults are saved even when headless mode ends up disabled. A first run therefore
		// leaves "enabled" set to false and a default args array in the file the user is told to
		// edit.
		boolean save = false;

		if (enabled == null)
		{
			//Create config item for enabled state by default
			root.setBool("enabled", false);
			save = true;
		}
		

		//Create config supporting array of args
		Collection<IKVReadItem> argsArray = root.tryGetArray("args");
		if (argsArray == null)
		{
			try (IKVArray array = root.setArray("args"))
			{
				// The default args hold one start command, e.g. "maxplayers 8" when the settings
				// default is 8.
				array.addString("maxplayers " + ((NetGameSettings)_game.Settings).getDefaultMaxplayers());
			}
			argsArray = root.tryGetArray("args");
			save = true;
		}

		if (save)
		{
			settings.save();
		}

		// A key that was just created still reads as null here, so a first run always reports
		// disabled.
		if (enabled != Boolean.TRUE)
		{
			return false;
		}

		// When the args key was missing, argsArray was read again after the default was written.
		// Entries that are not strings become null and are dropped.
		_args = argsArray.stream().map(x -> x.getString(null)).filter(x -> x != null).toArray(x -> new String[x]);


		loadSettings(root);
		
		return true;
	}
	
	protected void loadSettings(IKVRead root)
	{
		// An empty ip means no forced address, and an inetPort of 0 is stored as null so
		// setAnnounce receives null.
		_ip = root.getString("ip", "");
		_port = root.getChar("port", _game.getProtocol().getDefaultPort());
		_serverName = root.getString("serverName",_game.getName() + " Server");
		_inetPort = root.getChar("inetPort", (char)0);
		if (_inetPort == 0) _inetPort = null;
		_announceInet = root.getBool("announceInet", true);
		_announceLAN = root.getBool("announceLAN", false);
	}
	
	protected boolean configureServer()
	{
		// initialize runs before any setter, so the values set below are not replaced by the
		// saved settings it applies.
		_game.initializeServer();
		
		try {
    		// An address that does not resolve aborts configuration, and startServer then exits.
    		_server.setForceIP(_ip.isEmpty() ? null : InetAddress.getByName(_ip));
    	}
    	catch (UnknownHostException e)
    	{
    		System.out.println("ERROR: The address '" + _ip + "' seems to be invalid. Leave this blank to use the default address.");
    		return false;
    	}

		_server.setNetwork(true);
		_server.setAnnounce(_announceLAN, _announceInet, _inetPort);
		_server.setDedicated(true);
		_server.setName(_serverName);
		_server.setPort(_port);
		
		// The game is opened to joins, and the saved args are handed over as start arguments
		// before start is called.
		_server.getData().setOpenGame(true);
		
		_server.setStartArgs(_args);
		return true;
	}
	
	protected void startServer()
	{
    	//Start server.
    	
        System.out.println("Initializing server with specified options...");
        
		if (!configureServer())
		{
			tryExit();
			return;
		}
        
        _server.start();
        
        DedicatedInfo dedi = _server.getDedicatedInfo();
    	
    	// noNetwork reports that the listener could not start, so the server is stopped instead of
    	// running unreachable.
    	if (dedi.noNetwork)
    	{
    		System.out.println("ERROR: The server listener could not be started. The specified ip address or port might be invalid or already in use.");
    		tryExit();
			return;
		}
        
        // Lines that arrive while the server is not running are dropped. When the reader task
        // ends, its handler gets a throwable, prints it, clears the field so onServerExit will not
        // cancel the task again, and exits.
        _consoleTextReceiver = ConsoleReader.readAsync(line -> { 
        	if (_server.isRunning())
        	{
        		processInput(line);	
        	}
        }).awaitAndContinue(ex -> { _consoleTextReceiver = null; ex.printStackTrace(); tryExit();  });
	}
	
	/**
	 * Cancels the console reader before exiting; calling it after tryExit has no second effect
	 * because of the _exited guard.
	 */
	protected void onServerExit()
	{
		if (_consoleTextReceiver != null)
		{
			_consoleTextReceiver.cancel();
			_consoleTextReceiver = null;
		}
        tryExit();
	}
	
	protected void displayStatus( H info)
	{
		// Builds the whole report in one buffer and prints it once. Empty slots are skipped, but
		// each listed line keeps its slot index. Greeted slots show "rdy" and others show "w4g"; a
		// slot with no name shows only that state, and a null ip prints as local.
		StringBuilder text = new StringBuilder();
		
		text.append("SERVER STATUS\n"
				+ 	"----------------\n"
				+	"Server name: " + info.serverName
				+ 	"\nPlayers: " + info.connectedClients 
					+ " / " + info.maxClients 
					+ " (+" + info.numAIs + " AI)"
					+ " - Total: " + DedicatedInfo.time2String(info.time_running)
					+ " - Current game: " + DedicatedInfo.time2String(info.time_sessionRunning)
					+ "\n");
		
		if (info.noNetwork)
		{
			text.append("NETWORK COULD NOT BE STARTED, ADDRESS/PORT PROBABLY ALREADY IN USE OR INVALID!\n");
		}
		
		text.append("In progress: " + (info.inProgress ? "yes" : "no")
				+ " | ");
		
		text.append("Open game: " + (info.open ? "yes" : "no") + "\n");
		
		displayGameStatus(text, info);
		
		text.append("State - Name - IP - Ping - Admin - Version\n");
		
		int iC = info.clients.length;
		for (int i = 0; i < iC; ++i)
		{
			GameDedicatedInfo.GameClientSlot p = (GameDedicatedInfo.GameClientSlot) info.clients[i];

			if (p != null)
			{
				text.append(i + ": ");
				text.append(p.greeted ? "rdy" : "w4g");
				
				if (p.name != null)
				{
					text.append(" - " + p.name + " - "
							+ (p.ip == null ? "local" : p.ip) + " - "
							+ p.ping + " - "
							+ p.admin + " - "
							+ p.version);
				}
				
				text.append("\n");
			}
		}
		
		System.out.println(text);
	}
	
	/**
	 * Hook for subclasses to append game-specific lines between the open-game line and the client
	 * table; it does nothing here.
	 */
	protected void displayGameStatus(StringBuilder text, H info)
	{
		
	}

	protected void cancelExternalIPTask()
	{
		// Cancels a pending lookup and clears the field. It runs before each new lookup and on
		// exit, so at most one lookup is pending.
		if (_taskIpGetter != null)
		{
			System.out.println("Cancelled external IP getter task.");
			_taskIpGetter.cancel();
			_taskIpGetter = null;
		}
	}


	protected void processInput(String line)
	{
		//Pass command to the game server.
		if (line.startsWith("cmd "))
		{
			_server.processCommand(line.substring("cmd ".length()));
			return;
		}
		//Say something in chat
		if (line.startsWith("say "))
		{
			_server.onDedicatedInput(line.substring("say ".length()));
			return;
		}
		
		ConsoleCommand command = ConsoleCommand.parse(line);

		switch (command.Action)
		{
			case "ip":
				{
					//Cancel existing
					cancelExternalIPTask();
					
					System.out.println("Looking up external IP address... (may take up to a minute)");
					_taskIpGetter = ExternalIP
							.getAsync(true)
							.awaitAndContinue(ip -> {
								System.out.println("Best external IP: " + ip);
								_taskIpGetter = null;
							});
				}
				break;
			case "status":
				displayStatus((H)_server.getDedicatedInfo());
				break;
			// kickban kicks first and then bans, and ban kicks as well. A missing argument does
			// nothing, and an unresolvable one only prints an error.
			case "kickban":
				{
					if (command.Params.length > 0)
					{
						InetAddress ip = tryGetIpAddress(command.Params[0]);
						if (ip != null)
						{
							_server.kickIP(ip);
							ban(ip);
						}
					}
				}
				break;
			case "kick":
				{
					if (command.Params.length > 0)
					{
						InetAddress ip = tryGetIpAddress(command.Params[0]);
						if (ip != null)
						{
							_server.kickIP(ip);
						}
					}
				}
				break;
				
			case "ban":
				{
					if (command.Params.length > 0)
					{
						InetAddress ip = tryGetIpAddress(command.Params[0]);
						if (ip != null)
						{
							ban(ip);
						}
					}
				}
				break;
			// The indices printed here are the ones unban takes; they follow the ban list order at
			// the time of each call.
			case "banlist":
				{
					InetAddress[] bans = _server.getBanList();
					System.out.println(bans.length + " bans:");
					for (int i = 0; i < bans.length; ++i)
					{
						System.out.println("\t" + i + "\t" + bans[i].toString());
					}
				}
				break;
			case "unban":
				{
					if (command.Params.length > 0)
					{
						String arg = command.Params[0];
						InetAddress[] bans = _server.getBanList();
						// "all" reports the count taken before the list is cleared. Any other
						// argument must be an index from 0 to length-1, e.g. with 3 bans only 0, 1
						// or 2 unban.
						if (arg.equals("all"))
						{
							_server.clearBanList();
							System.out.println("Unbanned all " + bans.length + " IPs");
						}
						else
						{
							int toUnban = Misc.getAsInt(arg);
							if (toUnban >= 0 && toUnban < bans.length)
							{
								_server.unban(bans[toUnban]);
								System.out.println("Unbanned #" + toUnban + " (" + bans[toUnban] + ")");
							}
							else
							{
								System.out.println("Cannot unban #" + toUnban);
							}
						}
					}
				}
				break;
			case "info":
				{
					displayInfo();
				}
				break;
			case "exit":
			case "quit":
				{
					tryExit();
				}
				break;
			case "help": //Prints all possible commands
				System.out.println("Commands:");
				System.out.println("\tsay - Broadcast a chat message");
				System.out.println("\tip - Find the external IP and print it");
				System.out.println("\tstatus - Query server status");
				System.out.println("\tinfo - Display launch info");
				System.out.println("\tkick - Kick the specified IP");
				System.out.println("\tban - Ban the specified IP");
				System.out.println("\tkickban - Ban and kick the specified IP");
				System.out.println("\tbanlist - Display bans");
				System.out.println("\tunban - Unban the specified number or 'all'");
				System.out.println("\thelp - This list");
				System.out.println("\texit / quit - Kill the server");
				break;
			default:
				System.out.println("Unknown command '" + command.Action + "'");
				break;
		}
	}
	
	/**
	 * Shuts the game down once, then stops any pending IP lookup; later calls return immediately.
	 */
	private void tryExit()
	{
		if (_exited) return;
		_exited = true;

		System.out.println("Stopping...");
		_game.shutDown();
		
		cancelExternalIPTask();
	}
	
	private static InetAddress tryGetIpAddress(String ipAddress)
	{
		//Empty gets empty
		if (ipAddress.isEmpty()) return null;
		//Parse IP
		try
		{
			// getByName also resolves host names, so a name works wherever an address is expected.
			return InetAddress.getByName(ipAddress);
		}
		catch (UnknownHostException e)
		{
			System.out.println("'" + ipAddress + "' is an invalid IP address!");
			return null;
		}
	}
	
	private void ban(InetAddress banIP)
	{
		// addBan returns false when the address is already listed; the kick happens either way.
		if (_server.addBan(banIP))
		{
			System.out.println("Added " + banIP + " to the banlist.");
		}
		else
		{
			System.out.println(banIP + " is already banned.");
		}
		_server.kickIP(banIP);
	}
	
	public void addDediChat(String str)
	{
		System.out.println(str);
	}

}
