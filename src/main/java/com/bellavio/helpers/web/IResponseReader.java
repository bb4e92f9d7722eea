/*
 * Contract for consuming a connection: call onStart first, then read to consume the body, then
 * returnResult to build the response.
 */
package com.bellavio.helpers.web;

import java.io.IOException;
import java.net.URLConnection;

public interface IResponseReader<T extends WebResponse<?>>
{
  void onStart();

  void read(URLConnection connection, CancelWrapper cancelWrapper) throws IOException;

  T    returnResult(IOException error, boolean timedOut, boolean empty);

}
