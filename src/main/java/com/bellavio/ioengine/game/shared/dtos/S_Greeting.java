package com.bellavio.ioengine.game.shared.dtos;

public abstract class S_Greeting extends Greeting  {
    
    @Override
    public byte getMessageID() {
        // Shares id 10 with C_Greeting; the two are told apart by direction.
        return 10;
    }

}
