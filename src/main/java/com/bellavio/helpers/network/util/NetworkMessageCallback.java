package com.bellavio.helpers.network.util;

import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.ReceivingCallback;

import java.io.IOException;
import java.util.Arrays;

/**
 * Low level base callback of a connection and calls all registered callbacks e.g. in the {@link NetworkMessageHandler}
 * 
 * 
 */
public class NetworkMessageCallback implements ReceivingCallback {
	private final ReceivingCallback[] _lookup;
	private final boolean _looping;

	public NetworkMessageCallback(ReceivingCallback[] lookup, boolean looping) {
		// The copy is sized to 256 entries so any unsigned byte id indexes it; later changes to
		// registrations do not reach callbacks that were already created.
		_lookup = Arrays.copyOf(lookup, NetworkMessageHandler.NumMaxCallbacks);
		_looping = looping;
	}

	/**
	 * Reads a message id and dispatches the rest of the message to the callback registered for it.
	 * Repeats as long as this callback is looping.
	 */
	@Override
	public void accept(ReceiverHelper receiver) throws IOException {
		int previousMessage = -1;
		do {
			// An unsigned byte gives an id from 0 to 255, which always lies within _lookup.
			int messageId = receiver.Stream.readUnsignedByte();
			receiver.checkDisconnecting();
			ReceivingCallback entry = _lookup[messageId];
			if (entry == null) {
				// An unknown id leaves the stream unsynchronized, so reading stops with an
				// exception instead of skipping bytes.
				throw new NetworkMessageException("Unknown network message ID '"
					+ messageId + "' (previous message ID was '" + previousMessage + "')");
			}
			else {
				previousMessage = messageId;
				entry.accept(receiver);
			}
		} while (_looping);
	}
}
