/*
 * Shared protocol definitions for a networked game: byte codes for client and server messages,
 * selectors and bit flags for server and player updates, two sets of disconnect reasons, and admin
 * command prefixes. Identification strings are built from the game name passed to the constructor.
 * Subclasses supply getMaxPlayers and may override the length limits and the multicast number,
 * which feeds the LAN multicast addresses handed to AppProtocol. Password checks concatenate
 * client bytes, server bytes and game-prefixed password bytes and hash them with Misc.sha256,
 * while salts come from one shared SecureRandom.
 */
package com.bellavio.ioengine.game;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.WrapException;
import com.bellavio.ioengine.app.AppProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/** Base class for the networking interface */

public abstract  class GameProtocol extends AppProtocol {
	

	public static final String GeneralMasterServer = "https://serverbrowser.example/misc/generalserverbrowser.php";
	
	    // Disconnect reasons
	    public static final int DISCONNECT_CUSTOM_KICK = 40;
	    public static final int DISCONNECT_GAMEINPROGRESS = 41;
	    public static final int DISCONNECT_TOOMANYLOCALPLAYERS = 42;
	    public static final int DISCONNECT_WRONG_PASSWORD = 43;
	
	    // Client messages
	public static final byte C_MSG_GREETING = 10;
	public static final byte C_MSG_PASSWORD_RESPONSE = 13;
	    public static final byte C_MSG_PINGANSWER = 111;
	public static final byte C_MSG_QUIT = 112;
	    public static final byte C_MSG_CHAT = 113;
	    public static final byte C_MSG_COMMAND = 114;
	    public static final byte C_MSG_JOIN = 115;
	
	    // Server messages
	    public static final byte S_MSG_GREETING = 10;
	    public static final byte S_MSG_PINGREQUEST = 11;
	    public static final byte S_MSG_DISCONNECT = 12;
	    public static final byte S_MSG_CHAT = 13;
	    public static final byte S_MSG_CONNECTING = 14;
	    public static final byte S_MSG_ADDPLAYER = 15;
	    public static final byte S_MSG_REMOVEPLAYER = 16;
	    public static final byte S_MSG_SWAPSLOT = 17;
	    public static final byte S_MSG_PLAYERUPDATE = 18;
	    public static final byte S_MSG_SERVERUPDATE = 19;
	    public static final byte S_MSG_COMMAND = 20;
	    public static final byte S_MSG_NOJOIN = 21;
	    public static final byte S_MSG_JOIN = 22;
	    public static final byte S_MSG_START_BLOCK = 23;
	    public static final byte S_MSG_END_BLOCK = 24;
	public static final byte S_MSG_PASSWORD_REQUEST = 25;
	
	/**
	 * Field selectors for a server update; the SERVERFLAG bits are powers of two and can be OR-ed,
	 * e.g. open plus single-player is 0x0003.
	 */
	public static final int SERVERUPDATE_MAXPLAYERS   =  0;
	public static final int SERVERUPDATE_FLAGS        =  1;
	public static final int SERVERUPDATE_NAME         =  2;

	public static final int SERVERFLAG_OPEN           =  0x0001; // Set if server is open
	public static final int SERVERFLAG_SINGLEPLAYER   =  0x0002; // Set if server is single-player

	public static final int SLOT_STATE_FREE = 0;
	public static final int SLOT_STATE_CONNECTING = 1;
	public static final int SLOT_STATE_FULL = 2;
	public static final int SLOT_STATE_CLOSED = 3;
	
	public static final int PLAYERUPDATE_FLAGS        = 0;
	public static final int PLAYERUPDATE_NAME         = 1;
	public static final int PLAYERUPDATE_PING         = 2;
	
	/**
	 * Bit masks that combine with OR, e.g. an admin who is ready is 0x0005.
	 */
	public static final int PLAYERFLAG_ADMIN          = 0x0001; // Set if player is admin
	public static final int PLAYERFLAG_AI             = 0x0002; // Set if player is AI
	public static final int PLAYERFLAG_READY          = 0x0004; // Set when ready to play
	public static final int PLAYERFLAG_LAGGING        = 0x0008; // Set when lagging

	// Disconnect reasons
	public static final int REASON_GENERIC            = 0;
	public static final int REASON_KICK               = 1;
	public static final int REASON_BAN                = 2;
	public static final int REASON_PROTOCOL_ERROR     = 3;
	public static final int REASON_TIMEOUT            = 4;
	public static final int REASON_LEFT               = 5;
	public static final int REASON_CONNECTION_LOST    = 6;
	public static final int REASON_WRONG_VERSION	  = 7;
	public static final int REASON_CUSTOM_KICK		  = 8;
	public static final int REASON_OVERFLOW			  = 9;
	public static final int REASON_NOT_A_CLIENT		  = 10;
	
	/**
	 * Each prefix ends in a space so the argument is appended directly, e.g. C_CMD_MAXPLAYERS + 8
	 * gives "maxplayers 8".
	 */
	public static final String C_CMD_MAXPLAYERS       = "maxplayers ";
	public static final String C_CMD_OPENGAME         = "opengame ";
	public static final String C_CMD_SERVERNAME       = "servername ";
	public static final String C_CMD_PASSWORD		  = "password ";
	
	public static final int SLOT_SYSTEM = 0xFF;
	
	private static final SecureRandom SALT_RANDOM = new SecureRandom();
	
	protected final String _gameName;
	/**
	 * Taken from a hash of three empty arrays, so it matches getPasswordHash output as long as the
	 * hash length does not depend on the input. Field initializers run before the constructor
	 * body, so this call happens while _gameName is still null.
	 */
	private final int _passwordHashLength = getPasswordHash(Misc.EMPTYBYTES,Misc.EMPTYBYTES,Misc.EMPTYBYTES).length;
	
	public GameProtocol(String gameName)
	{
		_gameName = gameName;
	}
	
	//##############################
    //# STRING IDENTIFICATION TAGS #
	//##############################
	
    public String getSBClientIdentify()
    {
    	return _gameName + " Request";
    }
    public String getSBServerIdentify()
    {
    	return _gameName + " Metadata";
    }
    public String getClientGreeting()
    {
    	return _gameName + " Client";
    }
    public String getServerGreeting()
    {
    	return _gameName + " Server";
    }
    
	//#####################################################
    //# FUNCTIONS THAT INDICATE MAX. PLAYER STRING LENGTH #
	//#####################################################
	
    public abstract int getMaxPlayers();
    
    /**
     * Defaults of 16 characters for names and 50 for chat; subclasses can override either.
     */
    public int getMaxPlayerNameLength()
    {
    	return 16;
    }
    
    public int getMaxChatLength()
    {
    	return 50;
    }
    
	//################
    //# MASTER ADDRESS#
	//################
	
	@Override
	public String getMasterServerURL() {
		return GeneralMasterServer;
	}
	
	@Override
	protected IpAddressPair makeLANMulticastIPs() {
		try {
			int mid = getMulticastNumber() + 1;
			return new IpAddressPair(	(Inet4Address)InetAddress.getByName("239.228.228." + mid),
										(Inet6Address)InetAddress.getByName("FF02:0:0:0:0:0:0228:" + Integer.toHexString(mid)));
		} catch (UnknownHostException ex) {
			// Any lookup failure is rethrown unchecked as WrapException.
			throw new WrapException(ex);
		}
	}
	
	protected int getMulticastNumber()
	{
		return 0;
	}
	
	//##############################
    //# FUNCTIONS FOR PASSWORD USE #
	//##############################
	
	public int getRandomPasswordSaltLength()
	{
		return 16;
	}
	
	public byte[] getRandomPasswordSalt()
	{
		// Allocates getRandomPasswordSaltLength() bytes, 16 by default, and fills them from the
		// shared generator, so each call returns a new array.
		byte[] salt = new byte[getRandomPasswordSaltLength()];

		SALT_RANDOM.nextBytes(salt);
		return salt;
	}
    
    public byte[] getPasswordBytes(String password)
    {
    	// The game-name prefix makes the same password encode differently per game, e.g. game
    	// "Foo" and password "abc" encode "Foo Password: abc" as UTF-8.
    	return (_gameName + " Password: " + password).getBytes(StandardCharsets.UTF_8);
    }
    
    public byte[] getPasswordHash(byte[] clientBytes, byte[] serverBytes, byte[] password)
    {
        // Writes the arrays in client, server, password order before hashing, so both sides must
        // use the same order to get equal hashes. The IOException the stream declares is rethrown
        // unchecked.
        try(ByteArrayOutputStream os = new ByteArrayOutputStream()) 
        {
        	os.write(clientBytes);
        	os.write(serverBytes);
        	os.write(password);
        	
        	return Misc.sha256(os.toByteArray());
        }
        catch (IOException ex)
        {
			throw new WrapException(ex);
		}
    }
    
    public int getPasswordHashLength()
    {
    	return _passwordHashLength;
    }
}
