/*
 * Reads one value from a data stream and may throw IOException while reading.
 */
package com.bellavio.ioengine.game.client;

import java.io.DataInputStream;
import java.io.IOException;

@FunctionalInterface
public interface ReceivingFunctionStream<T> {
	public T apply(DataInputStream stream) throws IOException;
}
