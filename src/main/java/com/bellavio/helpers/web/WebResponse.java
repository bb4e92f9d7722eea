/*
 * Carries the outcome of a GET in fields set once: error, timeout flag, status code and content.
 * toString gives a one-line summary that includes a preview supplied by each subclass, and
 * ensureSuccess turns a stored error or a timeout into an exception.
 */
package com.bellavio.helpers.web;

import java.io.IOException;

public abstract class WebResponse<T> {
    public final IOException Error;
    public final boolean TimedOut;
    public final int StatusCode;
    /** May be null if nothing was read. */
    public final T Content;
    
    public WebResponse(IOException error, boolean timeouted, int statusCode, T content) {
        Error = error;
        TimedOut = timeouted;
        StatusCode = statusCode;
        Content = content;
    }
    
    @Override
    public String toString() {
        return "[" + (Error == null ? "no error" : Error.toString()) + " | " + (TimedOut ? "timed out" : "no timeout")
            + " | " + StatusCode + " | " +
            getContentPreview()
            + "]";
    }
    
    /**
     * Each subclass supplies the content part of toString.
     */
    protected abstract String getContentPreview();
    
    /**
     * The error is thrown before the timeout is checked; the status code is not checked here.
     */
    public void ensureSuccess() throws IOException {
        if (Error != null) {
            throw Error;
        }
        if (TimedOut) {
            throw new IOException("Request timed out");
        }
    }
}
