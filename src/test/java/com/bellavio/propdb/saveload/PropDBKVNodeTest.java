/*
 * Builds a PropDB tree through the PropDBKVNode write interface, saves it to a temporary text
 * file, loads it back with loadSource and checks each value through the read interface. The string
 * with quotes, braces, a newline, backslashes and an equals sign exercises the escaping of the
 * text format. The nested HeadlessConfig node and the two arrays cover sub-nodes and lists, and
 * the last asserts cover keys, nodes and arrays that were never written.
 */
package com.bellavio.propdb.saveload;

import com.bellavio.helpers.datasource.FileSource;
import com.bellavio.iogame.saveload.IKVArray;
import com.bellavio.iogame.saveload.IKVNode;
import com.bellavio.iogame.saveload.IKVRead;
import com.bellavio.iogame.saveload.IKVReadItem;
import com.bellavio.propdb.PropDB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Settings are kept as a PropDB text file read and written through PropDBKVNode. */
class PropDBKVNodeTest {

	@Test
	void settingsWrittenThroughTheNodeReadBackFromTheTextFile(@TempDir File dir) throws IOException {
		PropDB db = new PropDB();
		IKVNode root = new PropDBKVNode(db.getRoot());
		root.setString("lastJoinTarget", "it's {a} \"test\"\nC:\\games = 1");
		root.setInt("maxplayers", 5);
		root.setBool("openGame", true);
		root.writer().rwLong("lastUpdateCheck", 1234567890123L);
		root.setDouble("volume", 0.25);
		// The port is stored as a char; read back with getChar, it compares equal to the int 4402
		// by widening.
		root.setChar("hostPort", (char) 4402);
		IKVNode headless = root.getSub("HeadlessConfig");
		headless.setBool("enabled", false);
		// The array is a resource, and the try block closes it once both strings are added.
		try (IKVArray args = headless.setArray("args")) {
			args.addString("maxplayers 5");
			args.addString("open");
		}
		// The lambda writes each list element into its own item node under an "ip" key, so the
		// read side below gets each item together with its index.
		root.setArray("favorites", List.of("127.0.0.1", "localhost"), (node, ip) -> node.setString("ip", ip));

		File file = new File(dir, "settings.dat");
		db.save(file);
		IKVRead read = new PropDBKVNode(PropDB.loadSource(new FileSource(file)).getRoot());

		assertEquals("it's {a} \"test\"\nC:\\games = 1", read.getString("lastJoinTarget", null));
		assertEquals(5, read.getInt("maxplayers", 0));
		assertTrue(read.getBool("openGame", false));
		assertEquals(1234567890123L, read.reader().rwLong("lastUpdateCheck", 0));
		assertEquals(0.25, read.getDouble("volume", 0));
		assertEquals(4402, read.getChar("hostPort", '\0'));
		// A key never written returns the given default, here 7.
		assertEquals(7, read.getInt("missing", 7));

		IKVRead headlessRead = read.getReadSub("HeadlessConfig");
		assertFalse(headlessRead.getBool("enabled", true));
		assertEquals(List.of("maxplayers 5", "open"), headlessRead.tryGetList("args", x -> x.getString(null)));
		List<String> ips = new ArrayList<>();
		read.getArray("favorites", (IKVReadItem x, int i) -> ips.add(i + " " + x.getString("ip", null)));
		assertEquals(List.of("0 127.0.0.1", "1 localhost"), ips);

		assertNull(read.tryGetReadSub("NoSuchNode"));
		assertTrue(read.getReadSub("NoSuchNode").getBool("enabled", true), "a missing node reads as defaults");
		assertTrue(read.getArray("noSuchArray").isEmpty());
	}
}
