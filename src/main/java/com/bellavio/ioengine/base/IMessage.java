/*
 * Deferred message action that NetworkActor runs later; it may fail with AppProtocolException.
 */
package com.bellavio.ioengine.base;

import com.bellavio.ioengine.AppProtocolException;

@FunctionalInterface
public interface IMessage
{
       void run() throws AppProtocolException;
}
