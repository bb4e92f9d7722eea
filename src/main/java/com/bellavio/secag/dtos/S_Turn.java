/*
 * Carries the dice value for the turn as one unsigned byte from 0 to 255, read and written without
 * passing through NetUtil as the bounded fields elsewhere do.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_Turn implements NetworkMessage {

    public int Dice;

    @Override
    public void read(DataInputStream strm) throws IOException {
        Dice = strm.readUnsignedByte();
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        strm.write(Dice);
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_STATUS_TURN;
    }
}
