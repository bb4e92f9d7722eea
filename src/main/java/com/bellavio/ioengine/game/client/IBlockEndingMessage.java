/*
 * Marks a message that closes an active message block when it is queued.
 */
package com.bellavio.ioengine.game.client;

import com.bellavio.ioengine.AppProtocolException;
import com.bellavio.ioengine.base.IMessage;

public interface IBlockEndingMessage extends IMessage {
    boolean doImmediatelyMustStartBlock() throws AppProtocolException;
}
