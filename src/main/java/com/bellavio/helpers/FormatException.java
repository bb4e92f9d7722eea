/*
 * Checked exception for input that does not match an expected format, carrying a message, a cause,
 * or both.
 */
package com.bellavio.helpers;

public class FormatException extends Exception {
  private static final long serialVersionUID = 1L;

  public FormatException(String message) { super(message); }
  public FormatException(Exception cause) { super(cause); }
  public FormatException(String message, Throwable cause) {
    super(message, cause);
  }
}
