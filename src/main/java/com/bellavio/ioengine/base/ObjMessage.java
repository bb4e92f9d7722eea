/*
 * Message action taking one argument; it may fail with AppProtocolException.
 */
package com.bellavio.ioengine.base;

import com.bellavio.ioengine.AppProtocolException;

@FunctionalInterface
public interface ObjMessage<X>
{

      void run(X x) throws AppProtocolException;

}
