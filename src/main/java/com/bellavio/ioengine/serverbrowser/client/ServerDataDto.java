package com.bellavio.ioengine.serverbrowser.client;

import java.util.Objects;

/**
 * Address of a favorite or listed server: IP (or host name) and, if known, the port.
 */
public class ServerDataDto {

    public final String IP;
    /** null if no port is given */
    public final Character Port;

    public ServerDataDto(String ip, Character port) {
        IP = ip;
        Port = port;
    }

    public boolean has(String ip, Character port) {
        // IP case is ignored; the ports must both be null or equal.
        return IP.equalsIgnoreCase(ip) && Objects.equals(Port, port);
    }

}
