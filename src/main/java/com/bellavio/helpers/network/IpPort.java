package com.bellavio.helpers.network;

/**
 * string=hostName/ip:port
 * since this is a parsed representation, its string isn't necessarily the same string as the one provided in the constructor!
 */

public final class IpPort extends IpPortBase {
  /**
   * The port is a char because char is Java's unsigned 16-bit type, covering 0 to 65535.
   */
  public final char Port;

  public IpPort(String ipAddress, char port) {
    super(ipAddress);
    Port = port;
  }

  @Override
  public Character tryGetPort() {
    return Port;
  }

  public IpPortOptional asOptional() {
    return new IpPortOptional(IpAddress, Port);
  }

  public static IpPort tryParse(String str) {
    IpPortOptional data = IpPortOptional.tryParse(str);
    return data == null || data.Port == null ? null : data.withPort();
  }

  public static IpPort tryParse(String str, char fallbackPort) {
    IpPortOptional data = IpPortOptional.tryParse(str, fallbackPort);
    // Only empty or blank input yields null; any other string gets the fallback port when none was
    // parsed.
    return data == null ? null : data.withFallbackPort(fallbackPort);
  }

  public static IpPort parseDefaultLocalhost(String str, char fallbackPort) {
    IpPortOptional data = IpPortOptional.parseDefaultLocalhost(str, fallbackPort);
    // Never null: blank input becomes localhost with the fallback port.
    return data.withFallbackPort(fallbackPort);
  }
}
