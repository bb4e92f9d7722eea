/*
 * Holds the networking options of the game settings: host port, announce flags, player limit, last
 * join target and favourite servers. initNet must run first, because read falls back to the
 * default port and join target it sets. read and write handle the favourites array and the join
 * target, while rw handles the scalar host options through one method. The public setters call
 * save() after changing fields: some always, some only when a value actually changed.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.network.util.IpVersion;
import com.bellavio.ioengine.serverbrowser.client.ServerDataDto;
import com.bellavio.iogame.GameSettings;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.iogame.saveload.IKVRW;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVWrite;

import java.util.ArrayList;
import java.util.List;

public class NetGameSettings extends GameSettings
{
	protected static final String S_LastJoinTarget = "lastJoinTarget";
	protected static final String S_Favorites = "favorites";
	protected static final String S_Fav_IP = "ip";
	protected static final String S_Fav_Port = "port";
	
	public IpPort LastJoinTarget;
	public char HostPort;
	public Character AnnounceInternetPort;
	public int Maxplayers;
	public boolean OpenGame = true;
	public boolean AnnounceLAN = true;
	public boolean AnnounceInternet = true;
	
	public List<ServerDataDto> Favorites = new ArrayList<>();
	
	private char _defaultPort;
	
	protected boolean _allowOpenStart;
	protected IpVersion _preferredIpVersion = IpVersion.Unknown;
	
	public void initNet(char defaultPort, String headlessModeConfigSuffix)
	{
		_defaultPort = defaultPort;
		_defaultJoinTarget = new IpPort("127.0.0.1", defaultPort);
		LastJoinTarget = _defaultJoinTarget;
		_headlessModeConfigSuffix = headlessModeConfigSuffix;
		HostPort = defaultPort;
		Maxplayers = getDefaultMaxplayers();
	}
	
	protected char getDefaultPort() { return _defaultPort; }
	protected int getDefaultMaxplayers() { return 5; }
	
	private IpPort _defaultJoinTarget;
	private String _headlessModeConfigSuffix;
	
	/**
	 * The node name is "HeadlessConfig" plus the suffix, so the suffix "eu" (from "-dedi:eu")
	 * selects "HeadlessConfigeu". An empty suffix selects plain "HeadlessConfig".
	 */
	public IKVNode getHeadlessNode()
	{
		return _root.getSub("HeadlessConfig" + _headlessModeConfigSuffix);
	}
	
	@Override protected void read(IKVRead kv)
	{
		super.read(kv);
		
		_allowOpenStart = kv.getBool("allowOpenStart", _allowOpenStart);
		_preferredIpVersion = parseIpVersion(kv.getInt("preferIpVersion", 0));
		
		LastJoinTarget = IpPort.tryParse(kv.getString(S_LastJoinTarget, ""), _defaultPort);
		if(LastJoinTarget == null)
			LastJoinTarget = _defaultJoinTarget;
		
		// Entries are appended to Favorites as it already stands. Entries with a null or empty ip
		// are skipped, and a missing port stays null.
		kv.getArray(S_Favorites, (x, i) ->
		{
			String ip = x.tryGetString(S_Fav_IP);
			String portString = x.tryGetString(S_Fav_Port);
			
			if(!Misc.isNullOrEmpty(ip))
				Favorites.add(new ServerDataDto(ip, portString == null ? null : Misc.tryGetAsUShort(portString)));
		});
	}
	
	@Override protected void write(IKVWrite kv)
	{
		super.write(kv);
		
		kv.setString(S_LastJoinTarget, LastJoinTarget.toString());
		
		kv.setArray(S_Favorites, Favorites, (node, item) ->
		{
			node.setString(S_Fav_IP, item.IP);
			// The port key is written only when a port is set, which matches read, where a missing
			// key yields a null port.
			if(item.Port != null)
				node.setChar(S_Fav_Port, item.Port);	
		});
	}
	
	@Override protected void rw(IKVRW rw)
	{
		super.rw(rw);
		
		// Each rw call gets a key and the current value, and its result is assigned back to the
		// field.
		HostPort = rw.rwChar("hostPort", HostPort);
		
		// A null port is stored as 0, and 0 read back becomes null again. So port 0 and "no port"
		// share one representation.
		AnnounceInternetPort = rw.rwChar("announceInternetPort", (AnnounceInternetPort == null ? 0 : AnnounceInternetPort));
		if(AnnounceInternetPort == 0)
			AnnounceInternetPort = null;
		
		Maxplayers = rw.rwInt("maxplayers", Maxplayers);
		OpenGame = rw.rwBool("openGame", OpenGame);
		
		AnnounceInternet = rw.rwBool("announceInternet", AnnounceInternet);
		AnnounceLAN = rw.rwBool("announceLAN", AnnounceLAN);
	}
	
	public boolean getAllowOpenStart() { return _allowOpenStart; }
	public IpVersion getPreferredIpVersion() { return _preferredIpVersion; }
	
	/**
	 * save() is called only when the value actually changes, as in setOpenGame and
	 * setGameSettings; setHostOptions and setJoinOptions always call it.
	 */
	public void setMaxPlayers(int value)
	{
		if(Maxplayers != value)
		{
			Maxplayers = value;
			save();
		}
	}
	public void setOpenGame(boolean value)
	{
		if(OpenGame != value)
		{
			OpenGame = value;
			save();
		}
	}
	
	public void setHostOptions(char hostPort, boolean announceLAN, boolean announceInternet, Character udpPort)
	{
		HostPort = hostPort;
		AnnounceLAN = announceLAN;
		AnnounceInternet = announceInternet;
		AnnounceInternetPort = udpPort;
		
		save();
	}
	
	public void setJoinOptions(IpPort joinTarget)
	{
		LastJoinTarget = joinTarget;
		
		save();
	}
	
	public void setGameSettings(int players, boolean openGame)
	{
		if(Maxplayers != players || OpenGame != openGame)
		{
			Maxplayers = players;
			OpenGame = openGame;
			save();
		}
	}
	
	/**
	 * Accepts both the version digits and the codes 1/2: 4 or 1 gives IpV4, 6 or 2 gives IpV6.
	 * Anything else, including the read default 0, gives Unknown.
	 */
	private static IpVersion parseIpVersion(int number)
	{
		switch(number)
		{
		case 4:
			return IpVersion.IpV4;
		case 6:
			return IpVersion.IpV6;
			
		case 1:
			return IpVersion.IpV4;
			
		case 2:
			return IpVersion.IpV6;
		}
		
		return IpVersion.Unknown;
	}
}
