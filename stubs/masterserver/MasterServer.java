/*
 * Stand-in for the game's own web server at SecretAgents.BaseUrl (https://games.example/secag/),
 * which can't be had here. It serves the two files the program asks for:
 *  - browser.php, the master server of the Internet server browser: game servers register with
 *    ?job=add&port=N (answers a hash, or -1 for a bad port), keep their place with
 *    ?job=update&hash=H (answers 1, or 0 for a hash it doesn't hold) and leave with
 *    ?job=remove&hash=H; ?job=list answers one ip:port a line;
 *  - update.txt, the update check's file: the content of the file given on the command line.
 * Run it on a loopback port and point the game at it:
 *     java stubs/masterserver/MasterServer.java 8080 update.txt
 *     java -Dsecag.baseurl=http://127.0.0.1:8080/secag/ -jar target/secag.jar
 */
package masterserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class MasterServer {
	/** A game server sends its heartbeat every 90 seconds; one that missed two is dropped. */
	private static final long DROP_AFTER_MILLIS = 200_000;

	private static final class Registration {
		final String address;
		long lastSeen = System.currentTimeMillis();

		Registration(String address) {
			this.address = address;
		}
	}

	private final Map<String, Registration> servers = new LinkedHashMap<>(); // by hash
	private final SecureRandom random = new SecureRandom();
	private final Path updateFile;

	private MasterServer(Path updateFile) {
		this.updateFile = updateFile;
	}

	public static void main(String[] args) throws IOException {
		MasterServer master = new MasterServer(args.length > 1 ? Path.of(args[1]) : null);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		http.createContext("/secag/browser.php", master::browser);
		http.createContext("/secag/update.txt", master::update);
		http.start();
		System.out.println("listening on http://127.0.0.1:" + http.getAddress().getPort() + "/secag/");
	}

	private void browser(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		String answer = answer(query, exchange.getRemoteAddress().getAddress().getHostAddress());
		System.out.println(raw + " -> " + answer.replace('\n', ' '));
		reply(exchange, 200, answer);
	}

	private synchronized String answer(Map<String, String> query, String client) {
		long now = System.currentTimeMillis();
		servers.values().removeIf(x -> now - x.lastSeen > DROP_AFTER_MILLIS);
		String hash = query.getOrDefault("hash", "");
		switch (query.getOrDefault("job", "")) {
			case "add":
				int port;
				try {
					port = Integer.parseInt(query.getOrDefault("port", ""));
				} catch (NumberFormatException e) {
					return "-1";
				}
				if (port < 1 || port > 65535)
					return "-1";
				String address = client + ":" + port;
				servers.values().removeIf(x -> x.address.equals(address)); // registers again
				hash = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
				servers.put(hash, new Registration(address));
				return hash;
			case "update":
				Registration registration = servers.get(hash);
				if (registration == null)
					return "0";
				registration.lastSeen = now;
				return "1";
			case "remove":
				return servers.remove(hash) != null ? "1" : "0";
			case "list":
				return servers.values().stream().map(x -> x.address).collect(Collectors.joining("\n"));
			default:
				return "-1";
		}
	}

	private void update(HttpExchange exchange) throws IOException {
		boolean found = updateFile != null && Files.isRegularFile(updateFile);
		System.out.println("update.txt -> " + (found ? 200 : 404));
		reply(exchange, found ? 200 : 404, found ? Files.readString(updateFile) : "");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
