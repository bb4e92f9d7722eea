/*
 * Carries a list of player ids under the tip-accepted message ID, as a one-byte count followed by
 * one byte each.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_TipAccepted implements NetworkMessage{

    public int[] Players;

    @Override
    public void read(DataInputStream strm) throws IOException {
        Players = new int[strm.readUnsignedByte()];
        for (int i = 0; i < Players.length; i++) {
            Players[i] = strm.readUnsignedByte();
        }
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // Both the count and the ids keep only their low eight bits on write, so at most 255 ids
        // of 0 to 255 round-trip.
        strm.write(Players.length);
        for (int i = 0; i < Players.length; i++) {
            strm.write(Players[i]);
        }
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_TIPACCEPTED;
    }
}
