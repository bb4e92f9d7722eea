/*
 * Extends a connection with the local and remote addresses, ports and socket addresses of an IP
 * endpoint pair.
 */
package com.bellavio.helpers.network;

import java.net.InetAddress;
import java.net.SocketAddress;

public interface IInetConnection extends IConnection {
  InetAddress getRemoteAddress();

  int getRemotePort();

  SocketAddress getRemotePeer();

  InetAddress getLocalAddress();

  int getLocalPort();

  SocketAddress getLocalPeer();

}
