package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The client's answer to S_PingRequest; the server measures the ping from it. It has no payload.
 */
public class C_PingResponse implements NetworkMessage {

	/**
	 * Nothing is read or written; the message ID alone carries the answer.
	 */
	@Override
	public void read(DataInputStream in) {
	}

	@Override
	public void write(DataOutputStream out) {
	}

	@Override
	public byte getMessageID() {
		return GameProtocol.C_MSG_PINGANSWER;
	}

}
