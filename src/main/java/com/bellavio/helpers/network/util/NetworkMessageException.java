/*
 * Exception thrown when an incoming network message cannot be dispatched, such as an unregistered
 * message ID; each constructor forwards its arguments to UnexpectedIOException.
 */
package com.bellavio.helpers.network.util;

import com.bellavio.helpers.UnexpectedIOException;

public class NetworkMessageException extends UnexpectedIOException {

	private static final long serialVersionUID = 1L;

	public NetworkMessageException(String message) {
		super(message);
	}
	public NetworkMessageException(Throwable cause) {
		super(cause);
	}
	public NetworkMessageException(String message, Throwable cause) {
		super(message, cause);
	}

}
