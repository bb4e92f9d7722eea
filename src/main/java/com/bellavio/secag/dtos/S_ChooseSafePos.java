/*
 * Carries new point totals per agent as a one-byte count followed by one unsigned two-byte value
 * each, so it holds up to 255 entries of 0 to 65535.
 */
package com.bellavio.secag.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.secag.Protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class S_ChooseSafePos implements NetworkMessage{

    public int[] NewAgentPoints;

    @Override
    public void read(DataInputStream strm) throws IOException {
        NewAgentPoints = new int[strm.readUnsignedByte()];
        for (int i = 0; i < NewAgentPoints.length; i++) {
            NewAgentPoints[i] = strm.readUnsignedShort();
        }
    }

    @Override
    public void write(DataOutputStream strm) throws IOException {
        // Example: totals {10, 300} go out as five bytes: count 2, then 0x000A and 0x012C.
        strm.write(NewAgentPoints.length);
        for (int i = 0; i < NewAgentPoints.length; i++) {
            strm.writeShort(NewAgentPoints[i]);
        }
    }

    @Override
    public byte getMessageID() {
        return Protocol.S_MSG_STATUS_CHOOSESAFEPOS;
    }
}
