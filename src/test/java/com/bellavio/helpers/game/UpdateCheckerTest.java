package com.bellavio.helpers.game;

import com.bellavio.helpers.async.OnDispatcher;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The update check as Game runs it, against an update file served on loopback. */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UpdateCheckerTest {

	@Test
	void newVersionIsFoundAndAForeignFileIsNoAnswer() throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestURI().getPath().equals("/update.txt")
					? "secagupdate\t1.7.0\tnotes\n" : "otherupdate\t9.9\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		List<UpdateChecker.Result> results = new ArrayList<>();
		try {
			OnDispatcher.run(d -> UpdateChecker.checkForUpdatesAsync(base + "/update.txt", "secagupdate", "1.6.0").await(found -> {
				results.add(found);
				UpdateChecker.checkForUpdatesAsync(base + "/other.txt", "secagupdate", "1.6.0").await(foreign -> {
					results.add(foreign);
					d.dispose();
				});
			}));
		} finally {
			http.stop(0);
		}
		UpdateChecker.Result found = results.get(0), foreign = results.get(1);
		assertTrue(found.Successful && found.HasNewVersion);
		assertEquals("1.7.0", found.Version);
		assertEquals("notes", found.OtherData);
		assertFalse(foreign.Successful || foreign.HasNewVersion);
	}
}
