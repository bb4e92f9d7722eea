/*
 * Receiver for console lines and for the error that ends its connection.
 */
package com.bellavio.helpers.console;

import java.io.IOException;

public interface IConsoleListener
{
    void writeLine(String content);
    void disconnect(IOException ex);
}
