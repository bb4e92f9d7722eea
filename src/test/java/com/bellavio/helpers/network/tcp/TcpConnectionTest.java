package com.bellavio.helpers.network.tcp;

import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.WeirdException;
import com.bellavio.helpers.async.OnDispatcher;
import com.bellavio.helpers.async.VTask;
import com.bellavio.helpers.network.IpPort;
import com.bellavio.helpers.network.util.NetworkMessage;
import com.bellavio.helpers.network.util.NetworkMessageHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A server and a client on loopback exchange NetworkMessages the way the engine's apps do. */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TcpConnectionTest {

	/** Laid out as the game's DTOs: the message ID, then the payload. */
	private static final class Note implements NetworkMessage {
		int Number;
		String Text;

		Note(int number, String text) {
			Number = number;
			Text = text;
		}

		@Override
		public byte getMessageID() {
			return 42;
		}

		@Override
		public void read(DataInputStream in) throws IOException {
			Number = in.readInt();
			Text = in.readUTF();
		}

		@Override
		public void write(DataOutputStream out) throws IOException {
			out.writeInt(Number);
			out.writeUTF(Text);
		}
	}

	@Test
	void messagesCrossTheConnectionWithTheirPayloadBothWays() {
		List<String> server = new ArrayList<>(), client = new ArrayList<>();
		OnDispatcher.run(d -> {
			Mutable<TcpConnection> serverSide = new Mutable<>(), clientSide = new Mutable<>();
			NetworkMessageHandler serverMessages = new NetworkMessageHandler(), clientMessages = new NetworkMessageHandler();
			serverMessages.registerMessage(() -> new Note(0, null), note -> {
				server.add(note.Number + " " + note.Text);
				if (note.Number == 2)
					serverSide.Value.send(serverMessages.write(new Note(3, "ack")));
			});
			TcpListener listener = new TcpListener((Socket socket) -> {
				serverSide.Value = open(socket, serverMessages, "Server");
				serverSide.Value.eventOnDisconnected().register(ex -> {
					server.add("disconnected " + ex);
					joinConnectionThreads();
					d.dispose();
				});
				return VTask.COMPLETED_TASK;
			});
			clientMessages.registerMessage(() -> new Note(0, null), note -> {
				client.add(note.Number + " " + note.Text);
				listener.stop();
				clientSide.Value.disconnect();
			});

			assertTrue(listener.tryStart(InetAddress.getLoopbackAddress(), (char) 0));
			TcpConnecter.connectAsync(new IpPort(InetAddress.getLoopbackAddress().getHostAddress(), listener.getPort()), TcpOptions.Default).await(result -> {
				assertNull(result.Exception);
				clientSide.Value = open(result.Value, clientMessages, "Client");
				clientSide.Value.send(clientMessages.write(new Note(1, "hello")));
				clientSide.Value.send(clientMessages.write(new Note(2, "wörld")));
			});
		});
		assertEquals(List.of("1 hello", "2 wörld", "disconnected null"), server);
		assertEquals(List.of("3 ack"), client);
	}

	/** Their threads still post to the dispatcher as they end, so it may only end after them. */
	private static void joinConnectionThreads() {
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
			return new TcpConnection(socket, messages.createReceivingCallback(true), prefix);
		} catch (WeirdException e) {
			throw new AssertionError(e);
		}
	}
}
