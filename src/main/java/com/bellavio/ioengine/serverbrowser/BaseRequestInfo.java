package com.bellavio.ioengine.serverbrowser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The server browser query a client sends to a game server: the client identify string and a
 * RequestID the server echoes in its {@link BaseServerInfo} reply.
 */
public class BaseRequestInfo {

    /** Written by the client; on the server it must be set to the expected value before read. */
    public String ClientIdentify;
    public int RequestID;
    /** Set by read: true if the request carried {@link #ClientIdentify} */
    public boolean Valid;

    public void write(DataOutputStream out) throws IOException {
        // Order must match read: identify, then RequestID.
        out.writeUTF(ClientIdentify);
        out.writeInt(RequestID);
    }

    public void read(DataInputStream in) throws IOException {
        String identify = in.readUTF();
        RequestID = in.readInt();
        // RequestID is set even when the identify differs, so check Valid before using it.
        Valid = identify.equals(ClientIdentify);
    }

}
