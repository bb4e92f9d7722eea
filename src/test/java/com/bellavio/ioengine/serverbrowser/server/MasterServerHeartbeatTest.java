package com.bellavio.ioengine.serverbrowser.server;

import com.bellavio.helpers.IDisposable;
import com.bellavio.helpers.async.dispatcher.ThreadDispatcher;
import com.bellavio.secag.SecretAgents;
import com.bellavio.secag.WebServerStandIn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** A hosted game's heartbeat at the master server's stand-in, its 90-second pause made 1 second. */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class MasterServerHeartbeatTest {

	@Test
	void registersKeepsItsPlaceRegistersAgainWhenForgottenAndLeaves(@TempDir Path dir) throws Exception {
		ThreadDispatcher dispatcher = new ThreadDispatcher() {
			@Override
			public IDisposable delay(double seconds, Runnable onDone) {
				// Every delay is divided by 90, so the 90-second pause takes 1 second.
				return super.delay(seconds / 90, onDone);
			}
		};
		Thread thread = new Thread(() -> {
			// A new runner is created whenever one returns, until the dispatcher has ended.
			while (!dispatcher.hasEnded())
				dispatcher.createRunner().waitBlocking();
		});
		thread.setDaemon(true);
		thread.start();
		MasterServerHeartbeat[] heartbeat = new MasterServerHeartbeat[1];
		try {
			try (WebServerStandIn master = new WebServerStandIn(dir.resolve("update.txt"))) {
				dispatcher.dispatch(() -> heartbeat[0] = new MasterServerHeartbeat(SecretAgents.BaseUrl + "browser.php", (char) 4401));
				// Each recorded request reads "request -> reply"; the reply to add is the hash
				// that later updates and removes must carry.
				String hash = master.awaitRequest("job=add&port=4401").split(" -> ")[1];
				assertEquals("127.0.0.1:4401", WebServerStandIn.list());
				assertEquals("job=update&hash=" + hash + " -> 1", master.awaitRequest("job=update"));
			}
			// a restarted master server holds no hash: the update fails and the game registers again
			try (WebServerStandIn restarted = new WebServerStandIn(dir.resolve("update.txt"))) {
				String hash = restarted.awaitRequest("job=add&port=4401").split(" -> ")[1];
				assertEquals("127.0.0.1:4401", WebServerStandIn.list());

				dispatcher.dispatch(() -> heartbeat[0].dispose()); // the server stops
				assertEquals("job=remove&hash=" + hash + " -> 1", restarted.awaitRequest("job=remove"));
				assertEquals("", WebServerStandIn.list());
			}
		} finally {
			// Disposing in finally ends the runner loop even when an assertion fails.
			dispatcher.dispose();
		}
	}
}
