/*
 * Wraps an optional game snapshot behind a one-byte presence flag.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_GameState implements NetworkMessage{

    public InProgressGameState GameState;

    @Override
    public void read(DataInputStream strm) throws IOException {
        // When the flag is false nothing more is read, and GameState keeps its prior value, which
        // is null on a new instance.
        if(strm.readBoolean()) {
            GameState = new InProgressGameState();
            GameState.read(strm);
        }
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // A null GameState costs a single false byte.
        strm.writeBoolean(GameState != null);
        if(GameState != null)
            GameState.write(strm);
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_GAMESTATE;
    }
}
