/*
 * Message action returning a value; it may fail with AppProtocolException.
 */
package com.bellavio.ioengine.base;

import com.bellavio.ioengine.AppProtocolException;

@FunctionalInterface
public interface ResultMessage<X>
{

      X run() throws AppProtocolException;

}
