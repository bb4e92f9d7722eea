package com.bellavio.ioengine.game.shared.dtos;

public class C_Quit extends LocalPlayerDTO {

	@Override
	public byte getMessageID() {
		// Carries only the local player number from LocalPlayerDTO.
		return 112;
	}

}
