/*
 * Tells the server a local player quits; carries only its number.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.ioengine.game.GameProtocol;

public class C_Quit extends LocalPlayerDTO {

	@Override
	public byte getMessageID() {
		return GameProtocol.C_MSG_QUIT;
	}

}
