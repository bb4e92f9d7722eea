/*
 * Carries a chat line from a client: the inherited local player number, then the text as modified
 * UTF-8, read and written in that same order.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.ioengine.game.GameProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class C_ChatMessage extends LocalPlayerDTO {

	public String Message;

	@Override
	public void read(DataInputStream in) throws IOException {
		super.read(in);
		Message = in.readUTF();
	}

	@Override
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeUTF(Message);
	}

	@Override
	public byte getMessageID() {
		return GameProtocol.C_MSG_CHAT;
	}

}
