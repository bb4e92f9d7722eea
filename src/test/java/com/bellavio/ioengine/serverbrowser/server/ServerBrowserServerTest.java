/*
 * Starts a ServerBrowserServer on its own dispatcher thread, answering on a free loopback UDP
 * port, and queries it from a plain DatagramSocket the way the browser client does. Replies are
 * read into SecAgServerInfo with a chosen server identify, which decides whether they read as
 * valid. createInfo counts its calls so the tests can tell a rebuilt reply from a cached one, and
 * teardown closes things in order: client, server on its dispatcher, closing blockers, receiver
 * thread, then the dispatcher.
 */
package com.bellavio.ioengine.serverbrowser.server;

import com.bellavio.helpers.VWaiter;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.ioengine.serverbrowser.BaseRequestInfo;
import com.bellavio.ioengine.serverbrowser.BaseServerInfo;
import com.bellavio.secag.Protocol;
import com.bellavio.secag.SecAgServerInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/** The server browser's UDP query and reply, as a game server answers them on its plain UDP port. */
class ServerBrowserServerTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private final Protocol protocol = new Protocol("SecAg");
	private final AtomicInteger infosCreated = new AtomicInteger();
	/**
	 * Handed to the server; teardown waits on every waiter in it before ending the dispatcher.
	 */
	private final List<VWaiter> closingBlockers = new ArrayList<>();
	private ThreadDispatcher dispatcher;
	private ServerBrowserServer server;
	private DatagramSocket client;
	/**
	 * Stored as a char, an unsigned 16-bit type wide enough for any UDP port number.
	 */
	private char port;

	/** Filled as GameServer.createServerBrowserInfo and GameServerApp.fillServerBrowserInfo do. */
	private BaseServerInfo createInfo() {
		infosCreated.incrementAndGet();
		SecAgServerInfo info = new SecAgServerInfo();
		info.PointLimit = 40000;
		info.SecretPaper = true;
		info.ServerIdentify = protocol.getSBServerIdentify();
		info.Name = "Agents' Den";
		// Negative values here and in the request IDs check that the sign survives the reply's
		// encoding.
		info.ServerId = -123456789;
		info.VersionRaw = "1.6.0";
		info.TcpPort = 50000;
		info.NumBots = 2;
		info.NumHumanPlayers = 3;
		info.MaxHumanPlayers = 6;
		info.InProgress = false;
		info.Open = true;
		info.HasPassword = true;
		return info;
	}

	@BeforeEach
	void startServer() throws Exception {
		// The probe socket is bound to port 0 only to learn a free port number, and is closed so
		// the server can bind it.
		try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) { port = (char) probe.getLocalPort(); }
		dispatcher = ThreadDispatcher.runOnNewThread("ServerBrowserServerTest", true);
		// The server is built and started on the dispatcher thread; waitBlocking hands the created
		// server back to the test thread.
		server = dispatcher.dispatchCreateGetWaiter(() -> {
			ServerBrowserServer s = new ServerBrowserServer(protocol.getSBClientIdentify(), this::createInfo, closingBlockers);
			try { s.tryStartPlainUdp(port, LOOPBACK, ex -> {}); }
			catch (SocketException ex) { throw new RuntimeException(ex); }
			return s;
		}).waitBlocking();
		client = new DatagramSocket(0, LOOPBACK);
		// With a 5-second timeout, receive throws instead of blocking forever when no reply comes.
		client.setSoTimeout(5000);
	}

	@AfterEach
	void stopServer() throws InterruptedException {
		client.close();
		dispatcher.dispatchCreateWaiter(server::dispose).waitBlocking();
		for (VWaiter closed : closingBlockers) closed.waitBlocking();
		// The receiver thread posts its end to the dispatcher after the socket closed: let it finish first
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().endsWith(":" + (int) port + ")")) thread.join(5000);
		dispatcher.dispose();
	}

	private void query(String clientIdentify, int requestId) throws IOException {
		BaseRequestInfo request = new BaseRequestInfo();
		request.ClientIdentify = clientIdentify;
		request.RequestID = requestId;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		request.write(new DataOutputStream(bytes));
		client.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), LOOPBACK, port));
	}

	private byte[] receive() throws IOException {
		// Replies longer than 1024 bytes would be cut off; the copy keeps only the bytes received.
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		client.receive(packet);
		return Arrays.copyOf(packet.getData(), packet.getLength());
	}

	/** Reads a reply as the server browser client does, expecting the given identify. */
	private static SecAgServerInfo read(byte[] reply, String serverIdentify, boolean expectValid) throws IOException {
		SecAgServerInfo info = new SecAgServerInfo();
		// The identify is set before reading because whether read reports the reply as valid
		// depends on it here.
		info.ServerIdentify = serverIdentify;
		assertEquals(expectValid, info.read(new DataInputStream(new ByteArrayInputStream(reply))));
		return info;
	}

	@Test
	void eachRequesterReadsTheSameInfoWithItsOwnRequestId() throws IOException {
		query(protocol.getSBClientIdentify(), 111);
		query(protocol.getSBClientIdentify(), -222); // answered from the cached message, RequestID patched in
		List<Integer> requestIds = new ArrayList<>();
		// The two replies arrive in query order, so the IDs are expected as 111 then -222.
		for (int i = 0; i < 2; i++) {
			SecAgServerInfo info = read(receive(), protocol.getSBServerIdentify(), true);
			requestIds.add(info.RequestID);
			assertEquals(BaseServerInfo.CompletenessQuality.Complete, info.Completeness);
			assertEquals("Agents' Den", info.Name);
			assertEquals("1.6.0", info.VersionRaw);
			assertEquals(-123456789, info.ServerId);
			assertEquals(50000, info.TcpPort);
			assertEquals(List.of(3, 6, 2), List.of(info.NumHumanPlayers, info.MaxHumanPlayers, info.NumBots));
			assertEquals(List.of(false, true, true), List.of(info.InProgress, info.Open, info.HasPassword));
			assertTrue(info.SecretPaper);
			assertEquals(40000, info.PointLimit);
		}
		assertEquals(List.of(111, -222), requestIds);
		assertEquals(1, infosCreated.get(), "the second reply must come from the cached message");
	}

	@Test
	void replyOfAnotherGameReadsAsInvalid() throws IOException {
		query(protocol.getSBClientIdentify(), 7);
		read(receive(), new Protocol("OtherGame").getSBServerIdentify(), false);
	}

	@Test
	void requestWithWrongIdentifyIsNotAnswered() throws IOException {
		query(new Protocol("OtherGame").getSBClientIdentify(), 1);
		query(protocol.getSBClientIdentify(), 2);
		// The first query carries another game's identify; had the server answered it, the first
		// reply read would carry RequestID 1.
		assertEquals(2, read(receive(), protocol.getSBServerIdentify(), true).RequestID);
	}

}
