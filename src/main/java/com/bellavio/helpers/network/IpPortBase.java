/*
 * Shared base for host-and-port values: it stores the trimmed address and renders it, and
 * subclasses decide whether a port is present.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

public abstract class IpPortBase {
  public final String IpAddress;

  public IpPortBase(String ipAddress) {
    IpAddress = Misc.notNull(ipAddress).trim();
  }

  @Override
  public final String toString() {
    var maybePort = tryGetPort();
    if (maybePort == null)
      return IpAddress;

    // The port is unboxed to int so it prints as digits rather than as a char, and any colon in
    // the address adds brackets: "::1" with 80 gives "[::1]:80".
    int port = maybePort;

    boolean ipv6 = IpAddress.indexOf(':') != -1;
    return ipv6 ? "[" + IpAddress + "]" + ":" + port
            : IpAddress + ":" + port;
  }

  public abstract Character tryGetPort();

  public char getPort(char fallback) {
    Character port = tryGetPort();
    return port == null ? fallback : port;
  }

}
