/*
 * Announces the safe's new position as one byte.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.NetUtil;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.Shared;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_SafePlaced implements NetworkMessage{

    public int NewSafePos;

    @Override
    public void read(DataInputStream strm) throws IOException {
        // It shares the NUM_HOUSES bound used for Agent.House and InProgressGameState.SafePos, so
        // it is a house index like those.
        NewSafePos = NetUtil.rangeExclusive(strm.readUnsignedByte(), Shared.NUM_HOUSES);
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        strm.write(NewSafePos);
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_STATUS_SAFEPLACED;
    }
}
