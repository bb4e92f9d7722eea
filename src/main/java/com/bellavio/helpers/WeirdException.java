/*
 * Checked exception that wraps another Exception, with or without a description.
 */
package com.bellavio.helpers;

public class WeirdException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WeirdException(Exception inner)
    {
        super(inner);
    }

    public WeirdException(String description, Exception inner)
    {
        super(description, inner);
    }
}
