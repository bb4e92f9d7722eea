/*
 * IOException subtype whose toString prints the name from Misc.getClassName, then a colon and the
 * localized message.
 */
package com.bellavio.helpers;

import java.io.IOException;

public class UnexpectedIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    public UnexpectedIOException(String message)
    {
        super(message);
    }

    public UnexpectedIOException(Throwable cause)
    {
        super(cause);
    }

    public UnexpectedIOException(String message, Throwable cause)
    {
        super(message, cause);
    }

    @Override
    public String toString()
    {
        return Misc.getClassName(this) + ": " + this.getLocalizedMessage();
    }
}
