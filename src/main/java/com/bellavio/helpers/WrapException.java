/*
 * Unchecked wrapper that carries another Throwable as its cause. enforce runs code and wraps
 * whatever it throws, and unwrap or tryUnwrap rethrow the cause when it matches a given type.
 */
package com.bellavio.helpers;

public class WrapException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public WrapException(String message, Throwable e)
    {
        super(Misc.notNull(message, "message"), Misc.notNull(e, "cause"));
    }

    public WrapException(Throwable e)
    {
        super(Misc.notNull(e, "cause"));
    }

    @Override
    public synchronized Throwable fillInStackTrace()
    {
        return this;
    }

    public static void throwIfNotNull(Throwable exception, String message)
    {
        if(exception != null)
            throw new WrapException(message, exception);
    }

    public static void throwIfNotNull(Throwable exception)
    {
        if(exception != null)
            throw new WrapException(exception);
    }

    public static <E extends Exception, R> R enforce(ThrowingSupplier<R,E> runner)
    {
        try
        {
            return runner.get();
        }
        catch(Exception ex)
        {
            throw new WrapException(ex);
        }
    }

    public static <E extends Throwable> void enforce(ThrowingRunnable<E> runner)
    {
        try
        {
            runner.run();
        }
        catch(Throwable ex)
        {
            throw new WrapException(ex);
        }
    }

    public <A extends Throwable> A unwrap(Class<A> type) throws A
    {
        var cause = this.getCause();
        if(type.isInstance(cause))
            throw type.cast(cause);

        // When the cause is of another type, the wrapper itself is rethrown, so this method never
        // returns normally.
        throw this;
    }

    public <A extends Throwable> void tryUnwrap(Class<A> type) throws A
    {
        var cause = this.getCause();
        if(type.isInstance(cause))
            throw type.cast(cause);
    }
}
