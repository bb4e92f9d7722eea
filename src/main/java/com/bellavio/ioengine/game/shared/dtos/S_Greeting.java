/*
 * Server side of the greeting handshake; adds only its message id.
 */
package com.bellavio.ioengine.game.shared.dtos;

import com.bellavio.ioengine.game.GameProtocol;

public abstract class S_Greeting extends Greeting  {
    
    @Override
    public byte getMessageID() {
        return GameProtocol.S_MSG_GREETING;
    }

}
