package com.bellavio.secag;

import com.bellavio.helpers.async.OnDispatcher;
import com.bellavio.helpers.game.UpdateChecker;
import com.bellavio.iogame.Game;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The update check as Game runs it, with SecAg's file, signature and version, against the web server's stand-in. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UpdateCheckTest {

	@Test
	void aNewerVersionIsFoundAnEqualOneIsNotAndAForeignFileIsNoAnswer(@TempDir Path dir) throws Exception {
		SecretAgents game = new SecretAgents();
		Game.UpdateCheckerInfo info = game.getUpdateCheckerInfo();
		Path updateFile = dir.resolve("update.txt");
		List<UpdateChecker.Result> results = new ArrayList<>();
		try (WebServerStandIn web = new WebServerStandIn(updateFile)) {
			// The lines are tab-separated: the update name, a version, then optional other data.
			// The second line uses the game's own version, and the third names another update.
			for (String content : List.of("secagupdate\t1.7.0\tnotes\n", "secagupdate\t" + game.getVersion() + "\n", "otherupdate\t9.9\n")) {
				Files.writeString(updateFile, content);
				// The file is rewritten before each check, so each check reads only the content
				// written for it.
				OnDispatcher.run(d -> UpdateChecker.checkForUpdatesAsync(info.Url, info.Signature, game.getVersion()).await(result -> {
					results.add(result);
					d.dispose();
				}));
			}
		}
		UpdateChecker.Result newer = results.get(0), equal = results.get(1), foreign = results.get(2);
		assertTrue(newer.Successful && newer.HasNewVersion);
		assertEquals("1.7.0", newer.Version);
		assertEquals("notes", newer.OtherData);
		assertTrue(equal.Successful);
		assertFalse(equal.HasNewVersion);
		// A file with a different update name yields neither success nor a new version.
		assertFalse(foreign.Successful || foreign.HasNewVersion);
	}
}
