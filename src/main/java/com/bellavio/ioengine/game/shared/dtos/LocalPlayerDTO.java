/*
 * Base for messages about one local player, whose number precedes any subclass payload.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class LocalPlayerDTO implements NetworkMessage {
	
	/**
	 * Local player number
	 */
	public int Who;

	@Override
	public void read(DataInputStream in) throws IOException {
		Who = in.readUnsignedByte();
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		// Only the low eight bits are written, so 256 reads back as 0.
		out.write(Who);
	}

}
