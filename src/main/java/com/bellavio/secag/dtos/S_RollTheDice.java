/*
 * Tells clients which player must roll next, as a single unsigned byte from 0 to 255, read and
 * written without passing through NetUtil.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_RollTheDice implements NetworkMessage{

    public int PlayerAtTurn;

    @Override
    public void read(DataInputStream strm) throws IOException {
        PlayerAtTurn = strm.readUnsignedByte();
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        strm.write(PlayerAtTurn);
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_STATUS_ROLLTHEDICE;
    }
}
