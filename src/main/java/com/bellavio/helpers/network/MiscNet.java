/*
 * Static networking helpers. They hold IPv4 and IPv6 addresses built once, run a one-time warmup
 * of interface enumeration and socket setup, and filter usable network interfaces. They also set
 * socket options, logging failures and returning false instead of throwing.
 */
package com.bellavio.helpers.network;

import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.WrapException;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MiscNet {
  private MiscNet() {}

  private static final Object lockWarmup = new Object();

  private static boolean warmedUp = false;

  public static final Inet4Address BroadcastSendAddress;
  public static final Inet4Address BroadcastReceiveAddress;
  public static final Inet6Address IpV6AnyAddress;

  static {
    try {
      // getByAddress throws UnknownHostException only for a wrong array length; these arrays have
      // 4 and 16 bytes, so the wrapper only satisfies the checked signature.
      BroadcastSendAddress = (Inet4Address) Inet4Address.getByAddress(new byte[]{
              (byte) 255, (byte) 255, (byte) 255, (byte) 255
      });
      BroadcastReceiveAddress = (Inet4Address) Inet4Address.getByAddress(new byte[]{
              0, 0, 0, 0
      });
      IpV6AnyAddress = (Inet6Address) InetAddress.getByAddress(new byte[16]);
    } catch (UnknownHostException e) {
      throw new WrapException(e);
    }
  }

  public static void ensureNetworkingWarmupIsDone() {
    synchronized (lockWarmup) {
      if (warmedUp)
        return;

      // The flag is set before the work runs, so a failed warmup is not retried, and callers that
      // arrive meanwhile block on lockWarmup until this block exits.
      warmedUp = true;

      Misc.runUninterruptable("Warmup Networking hack", () -> {
        try {
          NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ignored) {}

        try {
          Log.General.info("Warming up Socket & co.");
          try (ServerSocket server = new ServerSocket()) {
            // A null address binds to an ephemeral port on the wildcard address with a backlog of
            // 3; the client connects to it once, and then both close.
            server.bind(null, 3);
            try (Socket client = new Socket()) {
              Misc.createCloseTimeout(client, 0.1, true);
              client.connect(server.getLocalSocketAddress());
            }
          }
        } catch (Exception ignored) {}
      });
    }
  }

  private static Stream<NetworkInterface> probableNetworkInterfaces(boolean mustSupportMulticast) throws SocketException {
    return MiscLINQ.stream(NetworkInterface.getNetworkInterfaces())
            .filter(x -> WrapException.enforce(() -> x.isUp() && !x.isLoopback() && (!mustSupportMulticast || x.supportsMulticast())))
            ;
  }

  public static List<NetworkInterface> getProbableNetworkInterfaces(boolean mustSupportMulticast) throws SocketException {
    try {
      return probableNetworkInterfaces(mustSupportMulticast)
              .collect(Collectors.toList())
              ;
    } catch (WrapException e) {
      throw e.unwrap(SocketException.class); // always rethrows
    }
  }

  /**
   * Like the other try-setters here, it logs a SocketException and returns false rather than
   * throwing.
   */
  public static boolean trySetTcpNodelay(java.net.Socket socket, boolean value) {
    try {
      socket.setTcpNoDelay(value);
      return true;
    } catch (SocketException e) {
      Log.Developer.errorFull("Setting nodelay=" + value + " failed", e);
      return false;
    }
  }

  public static boolean tryDisableLinger(java.net.Socket socket) {
    try {
      socket.setSoLinger(false, 0);
      return true;
    } catch (SocketException e) {
      Log.Developer.errorFull("Setting linger=0 failed", e);
      return false;
    }
  }

  @SuppressWarnings("unused")
  public static void setLowLatency(java.net.Socket socket) {
  }

  public static boolean trySetReuse(java.net.Socket socket, boolean reuse) {
    try {
      socket.setReuseAddress(reuse);
      return true;
    } catch (SocketException e) {
      Log.Developer.errorFull("Setting reuse=" + reuse + " failed", e);
      return false;
    }
  }

}
