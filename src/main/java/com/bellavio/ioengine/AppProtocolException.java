/*
 * Protocol error thrown when received values fail a range or match check.
 */
package com.bellavio.ioengine;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.localizer.TextWithArguments;
import com.bellavio.helpers.network.util.NetworkMessageException;

public class AppProtocolException extends NetworkMessageException
{
	private static final long serialVersionUID = 1L;

	public AppProtocolException(String msg)
	{
		super(msg);
	}

	public AppProtocolException(TextWithArguments msg)
	{
		super(msg.toString());
	}

	public AppProtocolException(Throwable cause)
	{
		// The message is the cause's class name, a colon, then its localized message.
		super(Misc.getClassName(cause) + ": " + cause.getLocalizedMessage(), cause);
	}
}
