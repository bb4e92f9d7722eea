/*
 * Base class for response readers. onStart allows only one use per instance, read records the HTTP
 * status code, and openStream returns the body stream, falling back to the error stream when
 * errors are allowed. Subclasses call super.read before they consume the stream so that
 * _statusCode is set.
 */
package com.bellavio.helpers.web;

import com.bellavio.helpers.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public abstract class AbstractResponseReader<T extends WebResponse<?>> implements IResponseReader<T>
{
  protected final boolean _allowError;
  /**
   * Stays -1 until read runs, and stays -1 for connections that are not HTTP.
   */
  protected int     _statusCode = -1;
  private  boolean _used;

  public AbstractResponseReader(boolean allowError) {
    _allowError = allowError;
  }

  @Override
  public void onStart() {
    // A second onStart on the same instance throws IllegalStateException.
    if (_used) {
      throw new IllegalStateException(Misc.getClassName(this) + " was already used");
    }
    _used = true;
  }

  @Override
  public void read(URLConnection connection, CancelWrapper cancelWrapper) throws IOException
  {
    _statusCode = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : -1; //Note: can only retrieve this after writing the request
  }

  protected InputStream openStream(URLConnection connection) throws IOException
  {
    Misc.notNull(connection);
    try {
      try {
        return connection.getInputStream();
      } catch (IOException e) {
        // The error stream is used only when errors are allowed and the connection is HTTP;
        // otherwise the original IOException is rethrown. The error stream can be null, and
        // callers have to handle that.
        if (_allowError && connection instanceof HttpURLConnection) {
          HttpURLConnection httpConnection = (HttpURLConnection) connection;
          return httpConnection.getErrorStream();
        }
        throw e;
      }
    }
    catch (NullPointerException e)
    {
      // a cancelled connection may throw a NullPointerException here
      throw new IOException("Cancellation weirdness", e);
    }
  }

}
