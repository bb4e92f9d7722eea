/*
 * Runs a TcpListener and a TcpConnecter on loopback within one dispatcher, wrapping each socket in
 * a TcpConnection whose received bytes go to a NetworkMessageHandler. The client sends two chat
 * messages, the server logs them and answers the second with an ack, the client logs the ack,
 * stops the listener and disconnects, and the server's disconnect event then joins the connection
 * threads and disposes the dispatcher, which ends the test.
 */
package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.async.OnDispatcher;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.network.util.NetworkMessageHandler;
import com.bellavio.ioengine.game.shared.dtos.C_ChatMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A server and a client on loopback exchange NetworkMessages the way the engine's apps do. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TcpConnectionTest {

	/** The game's chat message: the local player number, then the text. */
	private static C_ChatMessage chat(int who, String text) {
		C_ChatMessage message = new C_ChatMessage();
		message.Who = who;
		message.Message = text;
		return message;
	}

	@Test
	void messagesCrossTheConnectionWithTheirPayloadBothWays() {
		List<String> server = new ArrayList<>(), client = new ArrayList<>();
		OnDispatcher.run(d -> {
			Mutable<TcpConnection> serverSide = new Mutable<>(), clientSide = new Mutable<>();
			NetworkMessageHandler serverMessages = new NetworkMessageHandler(), clientMessages = new NetworkMessageHandler();
			serverMessages.registerMessage(C_ChatMessage::new, (C_ChatMessage note) -> {
				server.add(note.Who + " " + note.Message);
				// Replying only to the message from player 2 makes the ack the single message the
				// client receives.
				if (note.Who == 2)
					serverSide.Value.send(serverMessages.write(chat(3, "ack")));
			});
			TcpListener listener = new TcpListener((Socket socket) -> {
				serverSide.Value = open(socket, serverMessages, "Server");
				serverSide.Value.eventOnDisconnected().register(ex -> {
					// A disconnect started by the other side is expected to report a null
					// exception, logged as "disconnected null".
					server.add("disconnected " + ex);
					joinConnectionThreads();
					d.dispose();
				});
				return VTask.COMPLETED_TASK;
			});
			clientMessages.registerMessage(C_ChatMessage::new, (C_ChatMessage note) -> {
				client.add(note.Who + " " + note.Message);
				listener.stop();
				clientSide.Value.disconnect();
			});

			// Port 0 lets the system pick a free port, which getPort then reports for the client
			// to connect to.
			assertTrue(listener.tryStart(InetAddress.getLoopbackAddress(), (char) 0));
			TcpConnecter.connectAsync(new IpPort(InetAddress.getLoopbackAddress().getHostAddress(), listener.getPort()), TcpOptions.Default).await(result -> {
				assertNull(result.Exception);
				clientSide.Value = open(result.Value, clientMessages, "Client");
				// Both messages go over the one connection and are expected on the server in
				// sending order.
				clientSide.Value.send(clientMessages.write(chat(1, "hello")));
				clientSide.Value.send(clientMessages.write(chat(2, "wörld")));
			});
		});
		assertEquals(List.of("1 hello", "2 wörld", "disconnected null"), server);
		assertEquals(List.of("3 ack"), client);
	}

	/** Their threads still post to the dispatcher as they end, so it may only end after them. */
	private static void joinConnectionThreads() {
		// The names match the prefixes passed to open and the listener's thread, so the network
		// threads of this test are the ones joined.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().matches("(Client|Server) (Sender|Receiver) .*|TcpListener .*"))
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
	}

	private static TcpConnection open(Socket socket, NetworkMessageHandler messages, String prefix) {
		try {
			// The prefix becomes part of the connection's thread names, which
			// joinConnectionThreads matches.
			return new TcpConnection(socket, messages.createReceivingCallback(true), prefix);
		} catch (WeirdException e) {
			// WeirdException is rethrown as an AssertionError so the callers' lambdas need not
			// handle it.
			throw new AssertionError(e);
		}
	}
}
