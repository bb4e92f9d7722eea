package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Keep-alive ping the server sends; the client answers with C_PingResponse. It has no payload.
 */
public class S_PingRequest implements NetworkMessage {

	/**
	 * Nothing is read or written; the message ID alone carries the request.
	 */
	@Override
	public void read(DataInputStream in) {
	}

	@Override
	public void write(DataOutputStream out) {
	}

	@Override
	public byte getMessageID() {
		return GameProtocol.S_MSG_PINGREQUEST;
	}

}
