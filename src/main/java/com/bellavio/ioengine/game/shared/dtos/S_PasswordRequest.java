/*
 * Server asks the client for a password: a signature built from the protocol's server greeting,
 * then a random salt of the protocol's fixed length.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.base.NetworkActor;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_PasswordRequest implements NetworkMessage {
    
    /**
     * Held for both directions, since the signature and the salt length come from it.
     */
    public final GameProtocol Protocol;
    
    public byte[] ServerSalt;
    
    public S_PasswordRequest(GameProtocol protocol) {
        Protocol = protocol;
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        NetworkActor.readSignature(in, Protocol.getServerGreeting());
        ServerSalt = MiscIO.readFully(in, Protocol.getRandomPasswordSaltLength());
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        NetworkActor.writeSignature(out, Protocol.getServerGreeting());
        // Written without a length prefix, so ServerSalt must have exactly the protocol's salt
        // length for the reader to stay in step.
        out.write(ServerSalt);
    }

    @Override
    public byte getMessageID() {
        return GameProtocol.S_MSG_PASSWORD_REQUEST;
    }

}
