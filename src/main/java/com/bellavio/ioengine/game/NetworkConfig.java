/*
 * Plain holder of connection, hosting and announce fields, with no behaviour of its own.
 */
package com.bellavio.ioengine.game;

public class NetworkConfig
{
	protected String ip;
	protected int port;
	
	protected int hostPort;
	protected int udpPort;
	protected int maxplayers;
	protected boolean openGame;
	
	protected boolean announceLAN;
	protected boolean announceInternet;
	
	protected boolean allowOpenStart;
}
