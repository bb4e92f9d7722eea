package com.bellavio.helpers.network.util;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.io.DataHelper;
import com.bellavio.helpers.network.ReceiverHelper;
import com.bellavio.helpers.network.ReceivingCallback;
import com.bellavio.helpers.network.ReceivingFunction;

import java.io.IOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class NetworkMessageHandler {
	/**
	 * 127 - (-128) + 1 = 256, so there is one slot for every possible byte id.
	 */
	public static final int NumMaxCallbacks = Byte.MAX_VALUE - Byte.MIN_VALUE + 1;
	
	private final DataHelper dataHelper = new DataHelper();
	private final ReceivingCallback[] registered = new ReceivingCallback[NumMaxCallbacks];
	
	/**
	 * Exception handler for uncaught exceptions by handlers
	 */
	public Consumer<Exception> UncaughtExceptionHandler;
	/**
	 * An optional state checker that is always called prior to a specific callback.
	 * If the callback is applied in a bad state, this should throw an IOException
	 * This affects only subsequent registerCallback calls
	 */
	public ReceivingCallback StateChecker;
	
	/**
	 * Registers a message whose objects are created by the factory and filled via {@link StreamObject#read}
	 * 
	 * @param factory factory to create an default object for the specified type. If parameter is null, just get the default object
	 * @param handler called whenever a correct message of this type is received
	 */
	public <T extends NetworkMessage> void registerMessage(ReceivingFunction<T> factory, Consumer<T> handler) {
		try {
			// factory.apply(null) is called once, only to learn the message id; the factory must
			// accept null.
			registerCallback(factory.apply(null).getMessageID(),
			(receiver) -> {
				T dto = factory.apply(receiver);
				// The payload is read on the receiving thread, while the handler is posted so it
				// runs on the dispatcher.
				dto.read(receiver.Stream);
				receiver.post(() -> {
					try {
						handler.accept(dto);
					}
					catch (Exception e) {
						if (UncaughtExceptionHandler == null)
							throw e;
						UncaughtExceptionHandler.accept(e);
					}
				});
			});
		}
		catch (IOException e) {
			throw new WrapException(e);
		}
	}
	
	/**
	 * Registers a message by creating a factory that uses the message id to identify.
	 * 
	 * @param factory factory to create an object for the specified type
	 * @param handler called whenever a correct message of this type is received
	 */
	public <T extends NetworkMessage> void registerMessage(Supplier<T> factory, Consumer<T> handler) {
		registerCallback(factory.get().getMessageID(),
		(receiver) -> {
			T dto = factory.get();
			dto.read(receiver.Stream);
			receiver.post(() -> {
				try {
					handler.accept(dto);
				}
				catch (Exception e) {
					if (UncaughtExceptionHandler == null)
						throw e;
					UncaughtExceptionHandler.accept(e);
				}
			});
		});
	}

	/**
	 * Registers a callback for a specific message id.
	 * To ensure correct readings, the payload part of this message must be read by this callback completedly.
	 * Do not include subsequent messages.
	 * 
	 * @param messageID identifies this message for later fast usage
	 * @param callback callback to be called if a message payload with messageID was received
	 * 
	 */
	public void registerCallback(byte messageID, ReceivingCallback callback) {
		// The checker in effect when registering is captured, so changing StateChecker later does
		// not affect callbacks already registered.
		ReceivingCallback stateChecker = StateChecker;
		// The signed byte is mapped to an index from 0 to 255; for example, the byte -1 becomes
		// 255.
		int index = Byte.toUnsignedInt(messageID);
		// Each id can be registered only once; unregister it first before replacing its callback.
		if (registered[index] != null)
			throw new IllegalArgumentException("MessageID already used");

		registered[index] = stateChecker == null ? callback : (receiver) -> {
			try {
				stateChecker.accept(receiver);
			}
			catch (IOException e) {
				// When the state check fails, the message's payload is left unread and the error
				// is passed on.
				Log.Developer.error("Msg " + index + " in bad state");
				throw e;
			}
			callback.accept(receiver);
		};
	}

	/**
	 * Removes the callback registered for the specified message id
	 * 
	 * @param messageID id of the message to unregister
	 */
	public void unregisterCallback(byte messageID) {
		int index = Byte.toUnsignedInt(messageID);
		registered[index] = null;
	}
	
	public ReceivingCallback createReceivingCallback(boolean looping) {
		// The registrations are copied now, so callbacks added afterwards are not seen by this
		// callback.
		return new NetworkMessageCallback(registered, looping);
	}
	
	/**
	 * Serializes the message, prefixed by its message id, into a byte array
	 * 
	 * @param msg to be written
	 */
	public byte[] write(NetworkMessage msg) {
		try {
			// dataHelper is one reused instance per handler, so calls to write must not overlap.
			msg.writeMessage(dataHelper.Stream);
			return dataHelper.finish();
		}
		catch (IOException e) {
			throw new WrapException("DataHelper error?", e);
		}
	}
}
