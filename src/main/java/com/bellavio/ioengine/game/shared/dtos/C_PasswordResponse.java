/*
 * Returns the client's password hash as raw bytes with no length prefix.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class C_PasswordResponse implements NetworkMessage {
    
    public byte[] PasswordHash;

    @Override
    public void read(DataInputStream in) throws IOException {
        // readFully fills exactly PasswordHash.length bytes, so the array must already be
        // allocated at the size the sender writes.
        in.readFully(PasswordHash);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.write(PasswordHash);
    }

    @Override
    public byte getMessageID() {
        return GameProtocol.C_MSG_PASSWORD_RESPONSE;
    }

}
