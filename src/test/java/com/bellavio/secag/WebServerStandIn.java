package com.bellavio.secag;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs stubs/masterserver/MasterServer.java, the stand-in of the game's web server, as a program of
 * its own on the port that SecretAgents.BaseUrl names (the pom sets secag.baseurl for the tests).
 */
public final class WebServerStandIn implements AutoCloseable {
	private final Process process;
	private final BlockingQueue<String> log = new LinkedBlockingQueue<>();

	/** @param updateFile the file it serves as update.txt */
	public WebServerStandIn(Path updateFile) throws IOException, InterruptedException {
		// This starts the stub as a single-file source program on the tests' own JVM. The path is
		// relative, so the working directory must be the project root. The port comes from
		// BaseUrl, so the game's requests reach it.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"stubs/masterserver/MasterServer.java", String.valueOf(URI.create(SecretAgents.BaseUrl).getPort()),
			updateFile.toString()).redirectErrorStream(true).start();
		// This thread drains the merged output into log so the child never blocks on a full pipe.
		// As a daemon it never keeps the JVM alive.
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = lines.readLine()) != null; )
					log.add(line);
			} catch (IOException ended) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		// The stub's first line must start with "listening". Any other line, or 30 seconds of
		// silence, stops the process and fails.
		String started = log.poll(30, TimeUnit.SECONDS);
		if (started == null || !started.startsWith("listening")) {
			close();
			throw new IOException("the stand-in did not start: " + started);
		}
	}

	/** Waits for the next request it logs ("query -> answer") that starts with the given text. */
	public String awaitRequest(String start) throws InterruptedException {
		// Lines that don't match are consumed here, so a later call can't find them.
		for (String line; (line = log.poll(30, TimeUnit.SECONDS)) != null; )
			if (line.startsWith(start))
				return line;
		throw new AssertionError("no request " + start);
	}

	/** The master server's list, as the Internet server browser asks for it. */
	public static String list() throws IOException, InterruptedException {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(SecretAgents.BaseUrl + "browser.php?job=list")).build(),
			HttpResponse.BodyHandlers.ofString()).body();
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor();
	}
}
