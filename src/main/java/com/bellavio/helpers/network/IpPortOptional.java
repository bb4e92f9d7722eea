/*
 * Parses a host string with an optional port into an address and a nullable port, then turns it
 * into an IpPort either strictly or with a fallback port. tryParse handles bracketed IPv6, bare
 * IPv6, IPv4 and host names, and parseDefaultLocalhost builds on it.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Misc;

public final class IpPortOptional extends IpPortBase {
  public final Character Port;

  public IpPortOptional(String ipAddress, Character port) {
    super(ipAddress);
    Port = port;
  }

  @Override
  public Character tryGetPort() {
    return Port;
  }

  public IpPort withPort() {
    if (Port == null)
      throw new IllegalStateException("Record has no port");

    return new IpPort(IpAddress, Port);
  }

  public IpPort withFallbackPort(char fallbackPort) {
    return new IpPort(IpAddress, Port == null ? fallbackPort : Port);
  }

  public static IpPortOptional tryParse(String str) {
    return tryParse(str, null);
  }

  /**
   * Returns null only when the trimmed text is empty; every other input yields an instance.
   */
  public static IpPortOptional tryParse(String str, Character defaultPort) {
    str = Misc.notNull(str).trim();
    if (str.isEmpty())
      return null;

    Character maybePort;
    if (str.startsWith("[")) {
      // IPv6 notation
      int idxOfClosingBracket = str.lastIndexOf(']');
      // Without a closing bracket, everything after the opening one is the address, so "[::1"
      // gives "::1".
      if (idxOfClosingBracket == -1)
        return new IpPortOptional(str.substring(1), defaultPort);

      String ip = str.substring(1, idxOfClosingBracket);
      // The port colon is searched for only after the bracket, so colons inside the address are
      // ignored: "[::1]:8080" yields "::1" and the port parsed from "8080".
      int idxOfPort = str.indexOf(':', idxOfClosingBracket);
      if (idxOfPort == -1)
        return new IpPortOptional(ip, defaultPort);

      Character port = Misc.tryGetAsUShort(str.substring(idxOfPort + 1));
      return new IpPortOptional(ip, port);
    }

    // IPv4 or IPv6 or domain name (or invalid IP actually ...)
    int indexOfLastColon = str.lastIndexOf(':');
    final int indexOfFirstColon = str.indexOf(':');
    boolean hasColon = indexOfLastColon != -1;
    // if more than one colon, it's IPv6 which means no port was specified
    if (hasColon && indexOfLastColon != indexOfFirstColon || !hasColon)
      return new IpPortOptional(str, defaultPort);

    // With exactly one colon, the text after it is the port and the text before it is the host;
    // "host:abc" keeps "host" and uses defaultPort.
    maybePort = Misc.tryGetAsUShort(str.substring(indexOfLastColon + 1));
    if (maybePort == null)
      maybePort = defaultPort;

    return new IpPortOptional(str.substring(0, indexOfLastColon), maybePort);
  }

  public static IpPortOptional parseDefaultLocalhost(String str, Character defaultPort) {
    IpPortOptional data = tryParse(str, defaultPort);
    if (data != null)
      return data;
    // Reached only for empty or whitespace-only input, since tryParse returns null in no other
    // case.
    return new IpPortOptional("localhost", defaultPort);
  }

}
