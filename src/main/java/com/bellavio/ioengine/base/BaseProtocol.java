/*
 * Integer disconnect codes; ServerApp's default table maps five NetworkActor reasons to them,
 * leaving NETWORKFAIL and OVERFLOW without a mapping there.
 */
package com.bellavio.ioengine.base;

public final class BaseProtocol
{
    //DISCONNECT CODES
    public static final int DISCONNECT_KICK = 1;
    public static final int DISCONNECT_BANNED = 2;
    public static final int DISCONNECT_VERSION = 3;
    public static final int DISCONNECT_FULL = 4;
    public static final int DISCONNECT_NETWORKFAIL = 5;
    public static final int DISCONNECT_OVERFLOW = 6;
    public static final int DISCONNECT_SERVERSTOP = 7;


    private BaseProtocol() {} //constants only, not instantiable
}
