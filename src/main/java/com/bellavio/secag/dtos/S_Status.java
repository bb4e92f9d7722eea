/*
 * Sends only the current turn state, and delegates the whole encoding to TurnState.read and
 * TurnState.write.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.TurnState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_Status implements NetworkMessage{
    public TurnState State;

    @Override
    public void read(DataInputStream strm) throws IOException {
        State = TurnState.read(strm);
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // State must be set before write. Read replaces it with what TurnState.read returns.
        State.write(strm);
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_STATUS;
    }
}
