/*
 * Stores a tree of named nodes, each holding at most one typed value (int, long, float, double,
 * string, boolean or bytes) plus ordered children. The tree converts to and from two formats: an
 * indented text form with quoted, backslash-escaped values, and a compact binary form. Text
 * loading runs a character-driven state machine over the input lines, and text saving walks the
 * tree recursively. Packing writes each node's header byte, name, value and child count
 * depth-first, and unpacking rebuilds the tree with two stacks. Each node keeps its children both
 * in an ordered list and in a name map that the child-changing methods update together.
 */
package com.bellavio.propdb;

import com.bellavio.helpers.FailableResult;
import com.bellavio.helpers.Log;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.IDataSource;
import com.bellavio.helpers.datasource.MemorySource;
import com.bellavio.helpers.io.MiscIO;
import com.bellavio.helpers.math.Vector2D;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public final class PropDB {

	/**
	 * Each text load replaces this; a failed text load leaves it null, which listFromRoot and
	 * packStream check for.
	 */
	private Node root;
	/**
	 * When true, progress and parser trace messages are printed to standard output.
	 */
	private boolean echo = false;

	public PropDB() {

		root = new PropDB.Node("Root");
	}

	public void setEcho(boolean echo) {

		this.echo = echo;
	}

	/**
	 * Parses the source's stream as UTF-8 text in strict mode. The stream is closed even when
	 * parsing throws.
	 */
	public static PropDB loadSource(IDataSource source) throws IOException {

		Misc.notNull(source);

		try (InputStream in = source.openBufferedStream()) {

			return loadStream(in);
		}
	}

	/**
	 * Loads the raw bytes first; on failure the load's exception is returned in an already-built
	 * task, otherwise the bytes are parsed from memory in a second async step.
	 */
	public static Task<FailableResult<PropDB, IOException>> loadSourceAsync(IDataSource source) {

		Misc.notNull(source);

		return source.loadAsync(false).awaitAndContinueTask(result -> {

			if (result.Exception != null) {

				return new Task<>(new FailableResult<>(result.Exception));

			} else {

				return Async.runAsyncWrap(() -> loadSource(new MemorySource(result.Value)));
			}
		});
	}

	public static PropDB loadStream(InputStream in) throws IOException {

		return loadStream(in, false);
	}

	/**
	 * With tolerant set, the outermost closed node becomes the root whatever its name; otherwise
	 * it must be named "Root" or the load fails.
	 */
	public static PropDB loadStream(InputStream in, boolean tolerant) throws IOException {

		try (InputStreamReader isr = new InputStreamReader(in, StandardCharsets.UTF_8)) {

			try (BufferedReader br = new BufferedReader(isr)) {

				return loadReader(br, tolerant);
			}
		}
	}

	public static PropDB loadReader(BufferedReader reader, boolean tolerant) throws IOException {

		PropDB propDB = new PropDB();

		propDB._loadReader(reader, tolerant);

		return propDB;
	}

	/**
	 * State of the parser: node is the node being filled, buffer collects a name or value,
	 * lastWasSlash marks a pending backslash inside quotes, and canOpen is set just after a
	 * value's closing quote. Example "Root {\n\ta = '1'\n}": "Root" becomes the top node at the
	 * space, '{' expects children, "a" is added under Root at the space, '1' is stored at the
	 * closing quote, and '}' first leaves a (canOpen) and then closes Root, ending the parse.
	 */
	private void _loadReader(BufferedReader reader, boolean tolerant) throws IOException {

		Mode mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
		Node node = null;
		StringBuilder buffer = new StringBuilder();
		boolean lastWasSlash = false;
		boolean canOpen = false;
		boolean nl = false;

		// Cleared so that only a properly closed outermost node can set it, which the catch block
		// relies on.
		root = null;

		try {

			// parsing ends by an EOFException, either at stream end or when the root node is closed
			while (true) {

				String line = reader.readLine();
				if (line == null) {
					throw new EOFException("end of stream reached");
				}

				// readLine drops line breaks, so every line after the first gets "\n" in front;
				// this keeps newlines inside quoted values, and outside quotes it is just ignored
				// whitespace.
				if (nl) {
					line = "\n" + line;
				} else {
					nl = true;
				}

				for (int i = 0; i < line.length(); i++) {

					char c = line.charAt(i);

					switch (mode) {

						case FIND_NODE_OR_OPEN_OR_CLOSE: {

							// After a value, a new name means the valued node has no children, so
							// the parser first steps back to its parent.
							if (isValidNameChar(c)) {

								if (canOpen) {

									canOpen = false;
									node = node.getParentNode();
								}

								buffer.append(c);
								mode = Mode.FIND_OPEN_OR_EQUALS_OR_CLOSE;

							} else if (c == '{') {

								// A '{' only matters right after a value: node stays on the valued
								// node so that its children follow. Any other '{' here is ignored.
								if (canOpen) {

									canOpen = false;

									mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
								}

							} else if (c == '}') {

								if (canOpen) {
									canOpen = false;
									node = node.getParentNode();
								}

								// Reached when input begins with '}' or when a previous step left
								// node null.
								if (node == null) {

									throw new IOException("closing node although node == null");
								}

								Node temp = node;
								node = node.getParentNode();

								mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;

								if (node == null) {

									// Closing a node that has no parent ends parsing; in strict
									// mode it is only kept as the root when its name is "Root".
									if (temp.getName().equals("Root") || tolerant) {

										root = temp;
									}

									throw new EOFException("root closed");
								}
							}
							break;
						}
						case FIND_OPEN_OR_EQUALS_OR_CLOSE: {

							if (isValidNameChar(c)) {

								// A second name after a bare name such as "a b" means a was a
								// valueless child, so the parser steps back to its parent before
								// collecting b.
								if (buffer.length() == 0) {

									if (echo) {
										System.out.println("Back from " + node.nodeName + "...");
									}

									node = node.getParentNode();
								}

								buffer.append(c);

							} else {

								// A finished name: the first one in the input becomes the top
								// node, and each later one is appended as a child even if a
								// sibling with that name exists, then becomes the current node.
								if (buffer.length() > 0) {

									if (node == null) {

										if (echo) {
											System.out.println("add2null " + buffer.toString() + "...");
										}

										node = new Node(buffer.toString());

									} else {

										if (echo) {
											System.out.println("add2" + node.nodeName + " " + buffer.toString() + "...");
										}

										node = node.addSameName(buffer.toString());
									}

									buffer.setLength(0);
								}

								switch (c) {

									case '=':
										mode = Mode.FIND_QUOTES_OPEN;
										break;
									case '{':
										mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
										break;
									case '}': {

										// A '}' straight after a name first leaves that just-named
										// node and then closes its parent, as in the other '}'
										// branch. "Root }" therefore leaves node null and throws.
										node = node.getParentNode();

										if (node == null) {

											throw new IOException("closing node although node == null");
										}

										Node temp = node;
										node = node.getParentNode();

										mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;

										if (node == null) {

											if (temp.getName().equals("Root") || tolerant) {

												root = temp;

											}

											throw new EOFException("root closed");
										}
										break;
									}
								}
							}
							break;
						}

						case FIND_QUOTES_OPEN:

							// Anything before the opening quote, including letters, is skipped.
							if (c == '\'') {

								mode = Mode.FIND_QUOTES_CLOSE;
							}

							break;
						case FIND_QUOTES_CLOSE: {

							switch (c) {

								case '\\':

									// Backslash escapes: "\\" gives a backslash, "\n" a newline,
									// "\r" a carriage return and "\'" a quote. After a backslash
									// any other character is added as it is and the backslash is
									// dropped.
									if (!lastWasSlash) {

										lastWasSlash = true;
									} else {

										lastWasSlash = false;
										buffer.append('\\');
									}
									break;
								case 'n':

									if (lastWasSlash) {

										lastWasSlash = false;
										buffer.append('\n');
									} else {

										buffer.append(c);
									}
									break;
								case 'r':

									if (lastWasSlash) {

										lastWasSlash = false;
										buffer.append('\r');
									} else {

										buffer.append(c);
									}
									break;
								case '\'':

									if (lastWasSlash) {

										lastWasSlash = false;
										buffer.append('\'');
									} else {

										// Values are stored as strings without type detection, so
										// a text load yields only string or valueless nodes; the
										// typed getters parse them on demand.
										node.setValue(buffer.toString());
										buffer.setLength(0);

										mode = Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
										canOpen = true;
									}
									break;
								default:

									buffer.append(c);
									lastWasSlash = false;
									break;
							}
							break;
						}
					}
				}
			}
		} catch (EOFException ex) {

			// Success only when every opened node was closed and a root was accepted. A stream
			// ending inside the tree, or a strict-mode top node not named "Root", fails. Text
			// after the root's closing brace is never read.
			if (node == null && root != null) {

				return;
			} else {

				throw new IOException("PropDB incomplete");
			}
		}
	}

	/**
	 * Replaces the whole tree with an empty node named "Root".
	 */
	public void clear() {

		root = new PropDB.Node("Root");
	}

	public void listFromRoot() {

		if (root != null) {

			root.listTree("");
		} else if (echo) {

			System.out.println("PropDB error: PropDB not loaded! -> No listing available");
		}
	}

	public Node getRoot() {

		return root;
	}

	/**
	 * Serializes the tree first, then writes it as UTF-8, creating missing parent directories.
	 */
	public void save(File file) throws IOException {

		save(file, serialize());
	}

	private void save(File file, String text) throws IOException {

		Misc.notNull(file, "file");
		Misc.notNull(text, "text");

		File parent = file.getParentFile();

		if (parent != null) {

			MiscIO.mkdirs(parent);
		}

		try (BufferedWriter bw = MiscIO.openUTF8Writer(file)) {

			bw.write(text);
		}

		if (echo) {

			System.out.println("PropDB: '" + file.getAbsolutePath() + "' saved!");
		}
	}

	/**
	 * Serializes on the calling thread, so changes made to the tree afterwards do not affect what
	 * the task writes. The task yields null on success or the IOException on failure.
	 */
	public Task<IOException> saveAsync(File file) {

		Misc.notNull(file);

		String serialized = serialize();

		return Task.runAsync(() -> {

			try {

				save(file, serialized);

				return null;

			} catch (IOException e) {

				return e;
			}
		});
	}

	public static PropDB deserialize(String input, boolean tolerant) throws IOException {

		try (StringReader stringReader = new StringReader(input)) {

			try (BufferedReader bufferedReader = new BufferedReader(stringReader)) {

				return loadReader(bufferedReader, tolerant);
			}
		}
	}

	/**
	 * The root is saved with isRoot true, so it always gets braces even with no children. Children
	 * are tab-indented and lines end with CRLF.
	 */
	public String serialize() {

		StringBuilder sb = new StringBuilder();

		root.save(sb, "", true);

		return sb.toString();
	}

	/**
	 * An IOException is rethrown as a RuntimeException.
	 */
	public byte[] pack() {

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

			packStream(out);

			return out.toByteArray();

		} catch (IOException e) {

			throw new RuntimeException("PropDB::pack threw", e);
		}
	}

	/**
	 * With no root, an empty "Root" node is written, so the output can always be unpacked.
	 */
	public void packStream(OutputStream out) throws IOException {

		if (root != null) {

			root.pack(out);

		} else {

			new Node("Root").pack(out);
		}
	}

	public void savePacked(File file) throws IOException {

		savePacked(file, "");
	}

	/**
	 * The signature is written before the tree; unpack(File, String) must be given the same
	 * signature to read the file back.
	 */
	public void savePacked(File file, String sig) throws IOException {

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {

			MiscIO.writeCString(bos, sig);
			packStream(bos);

			if (echo) {

				System.out.println("PropDB packed: '" + file + "' saved!");
			}
		}
	}

	public static PropDB unpack(byte[] data) throws IOException {

		try (ByteArrayInputStream in = new ByteArrayInputStream(data)) {

			return unpackStream(in);
		}
	}

	public void unpack(File file) throws IOException {

		unpack(file, "");
	}

	/**
	 * Reads sig.length() characters and compares them with sig before touching the tree. On a
	 * mismatch this instance is unchanged; on success its root is replaced.
	 */
	public void unpack(File file, String sig) throws IOException {

		String s;
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {

			if (!(s = MiscIO.readCString(bis, sig.length())).equals(sig)) {

				throw new IOException("Wrong sig! Should be: " + sig + " Is: " + s);
			}

			_unpackStream(bis);

			if (echo) {

				System.out.println("PropDB unpacked: '" + file + "' loaded!");
			}
		}
	}

	public static PropDB unpackStream(InputStream in) throws IOException {

		PropDB propDB = new PropDB();

		propDB._unpackStream(in);

		return propDB;
	}

	private void _unpackStream(InputStream in) throws IOException {

		if (root == null) {

			clear();
		}

		root = Node.unpack(in);
	}

	/**
	 * Names are runs of any characters except '=', braces and whitespace, so quotes and
	 * backslashes are accepted inside names.
	 */
	public static boolean isValidNameChar(char c) {

		return (c != '=' && !Character.isWhitespace(c) && c != '{' && c != '}');
	}

	/**
	 * Parser states, in order: between entries, inside or after a name, after '=' waiting for a
	 * quote, and inside a quoted value.
	 */
	private enum Mode {
		FIND_NODE_OR_OPEN_OR_CLOSE, FIND_OPEN_OR_EQUALS_OR_CLOSE, FIND_QUOTES_OPEN, FIND_QUOTES_CLOSE,
	}

	/**
	 * A named tree node whose single current value is picked by type; parent links let the text
	 * parser climb back up.
	 */
	public static class Node implements Iterable<Node> {

		/**
		 * Only the val field matching type is meaningful; the others keep whatever they held
		 * before.
		 */
		private Type type;
		private Node parent;
		private String nodeName;

		private int valInt;
		private long valLong;
		private float valFloat;
		private double valDouble;
		private String valStr;
		private boolean valBool;
		/**
		 * Starts empty instead of null.
		 */
		private byte[] valBin = Misc.EMPTYBYTES;

		/**
		 * List keeps insertion order and duplicate names; the map holds one child per name, and
		 * all lookups go through it.
		 */
		final List<Node> nodes = new ArrayList<>();
		final Map<String, Node> nodeMap = new HashMap<>();

		/**
		 * New nodes are valueless (T_NULL). An empty name is rejected.
		 */
		public Node(String name) {

			Misc.notNull(name);

			if (name.isEmpty()) {
				throw new IllegalArgumentException("Name cannot be empty");
			}

			type = Type.T_NULL;
			nodeName = name;
		}

		public String getName() {

			return nodeName;
		}

		/**
		 * A valueless node gives "", booleans give "1" or "0", and bytes give Base64. A string
		 * value set to null gives "null" through concatenation.
		 */
		public String getAsString() {

			switch (type) {
				case T_INT:
					return valInt + "";
				case T_LONG:
					return valLong + "";
				case T_FLOAT:
					return valFloat + "";
				case T_DOUBLE:
					return valDouble + "";
				case T_STR:
					return valStr + "";
				case T_BOOL:
					return (valBool ? 1 : 0) + "";
				case T_BIN:
					return Misc.base64encode(valBin);
			}

			return "";
		}

		public boolean getAsBoolean() {

			return getAsBoolean(false);
		}

		/**
		 * Only numbers exactly equal to 1 and the string "1" read as true; bytes read as true when
		 * the first byte is non-zero. defVal is used only for valueless nodes.
		 */
		public boolean getAsBoolean(boolean defVal) {

			switch (type) {
				case T_INT:
					if (valInt == 1) {
						return true;
					}

					return false;
				case T_LONG:
					if (valLong == 1) {
						return true;
					}

					return false;
				case T_FLOAT:
					if (valFloat == 1) {
						return true;
					}

					return false;
				case T_DOUBLE:
					if (valDouble == 1) {
						return true;
					}

					return false;
				case T_STR:
					return valStr.equals("1");
				case T_BOOL:
					return valBool;
				case T_BIN:
					if (valBin != null && valBin.length > 0 && valBin[0] != 0) {
						return true;
					}
					return false;
			}

			return defVal;
		}

		public int getAsInt() {

			return getAsInt(0);
		}

		/**
		 * Narrowing uses Java casts: a long keeps its low 32 bits and floating values truncate
		 * toward zero, e.g. 3.9 gives 3. Strings go through Misc.getAsInt with defVal, bytes
		 * through Misc.extractInt from offset 0, and valueless nodes return defVal.
		 */
		public int getAsInt(int defVal) {

			switch (type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return (int) valLong;
				case T_FLOAT:
					return (int) valFloat;
				case T_DOUBLE:
					return (int) valDouble;
				case T_STR:
					return Misc.getAsInt(valStr, defVal);
				case T_BOOL:
					return valBool ? 1 : 0;
				case T_BIN:
					return Misc.extractInt(valBin, 0);
			}

			return defVal;
		}

		public char getAsUShort() {

			return getAsUShort('\0');
		}

		/**
		 * Clamps the int form to 0..65535, e.g. -5 gives 0 and 70000 gives 65535.
		 */
		public char getAsUShort(char defVal) {

			return (char) Misc.clamp(getAsInt(defVal), 0, 0xFFFF);
		}

		public long getAsLong() {

			return getAsLong(0L);
		}

		/**
		 * For strings, Misc.getAsLong receives 0L rather than defVal; defVal applies only to
		 * valueless nodes.
		 */
		public long getAsLong(long defVal) {

			switch (type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return valLong;
				case T_FLOAT:
					return (long) valFloat;
				case T_DOUBLE:
					return (long) valDouble;
				case T_STR:
					return Misc.getAsLong(valStr, 0L);
				case T_BOOL:
					return valBool ? 1 : 0;
				case T_BIN:
					return Misc.extractLong(valBin, 0);
			}
			return defVal;
		}

		public float getAsFloat() {

			return getAsFloat(0.0F);
		}

		/**
		 * Like getAsLong, string parsing receives 0.0F, and defVal is returned only for valueless
		 * nodes.
		 */
		public float getAsFloat(float defVal) {

			switch (type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return valLong;
				case T_FLOAT:
					return valFloat;
				case T_DOUBLE:
					return (float) valDouble;
				case T_STR:
					return Misc.getAsFloat(valStr, 0.0F);
				case T_BOOL:
					return valBool ? 1 : 0;
				case T_BIN:
					return Misc.extractFloat(valBin, 0);
			}

			return defVal;
		}

		public double getAsDouble() {

			return getAsDouble(0.0);
		}

		public double getAsDouble(double defVal) {

			switch (type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return valLong;
				case T_FLOAT:
					return valFloat;
				case T_DOUBLE:
					return valDouble;
				case T_STR:
					return Misc.getAsDouble(valStr, defVal);
				case T_BOOL:
					return valBool ? 1 : 0;
				case T_BIN:
					return Misc.extractDouble(valBin, 0);
			}

			return defVal;
		}

		/**
		 * Only a missing child yields defaultValue. A present but valueless child yields its own
		 * conversion ("" here, false or 0 in the typed overloads).
		 */
		public String get(String childName, String defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsString();
		}

		public boolean get(String childName, boolean defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsBoolean();
		}

		public int get(String childName, int defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsInt();
		}

		public char get(String childName, char defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsUShort();
		}

		public long get(String childName, long defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsLong();
		}

		public float get(String childName, float defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsFloat();
		}

		public double get(String childName, double defaultValue) {

			Node node = tryGetChild(childName);

			if (node == null) {

				return defaultValue;
			}

			return node.getAsDouble();
		}

		/**
		 * Reads text of the form "x|y"; without a '|' only X is updated. The current component is
		 * passed to Misc.getAsDouble as the fallback, and a missing child leaves the vector
		 * untouched.
		 */
		public void get(String childName, Vector2D vector) {

			Node node = tryGetChild(childName);

			if (node != null) {

				String text = node.getAsString();

				int index = text.indexOf('|');

				if (index == -1) {

					vector.X = Misc.getAsDouble(text, vector.X);

				} else {

					vector.X = Misc.getAsDouble(text.substring(0, index), vector.X);
					vector.Y = Misc.getAsDouble(text.substring(index + 1), vector.Y);
				}
			}
		}

		/**
		 * add reuses the first child with that name, so set overwrites that child's value and type
		 * instead of appending a duplicate.
		 */
		public void set(String childName, String value) {

			add(childName).setValue(value);
		}

		public void set(String childName, boolean value) {

			add(childName).setValue(value);
		}

		public void set(String childName, int value) {

			add(childName).setValue(value);
		}

		public void set(String childName, char value) {

			add(childName).setValue(value);
		}

		public void set(String childName, long value) {

			add(childName).setValue(value);
		}

		public void set(String childName, float value) {

			add(childName).setValue(value);
		}

		public void set(String childName, double value) {

			add(childName).setValue(value);
		}

		/**
		 * Stored as "X|Y" text, the form get(String, Vector2D) splits on '|'.
		 */
		public void set(String childName, Vector2D vector) {

			set(childName, vector.X + "|" + vector.Y);
		}

		/**
		 * Prints each node depth-first as a dotted path, e.g. "Root.a.b = '1'", following list
		 * order.
		 */
		public void listTree(String treestr) {

			String name = treestr + (treestr.equals("") ? "" : ".") + getName();

			System.out.println(name + " = '" + getAsString() + "'");

			for (int i = 0, size = nodes.size(); i < size; i++) {

				nodes.get(i).listTree(name);
			}
		}

		/**
		 * Returns true if any listed child matched; the map entry is dropped either way.
		 */
		public boolean removeAllChildren(String childName) {

			boolean result = nodes.removeIf(x -> x.getName().equals(childName));

			nodeMap.remove(childName);

			return result;
		}

		public Node tryGetChild(String nodename) {

			return nodeMap.get(nodename);
		}

		public Node getChild(String nodename) {

			final Node node = tryGetChild(nodename);

			if (node == null) {

				throw new IllegalArgumentException("Child '" + nodename + "' not found in '" + getName() + "'");
			}

			return node;
		}

		/**
		 * An existing child is returned unchanged and the value is ignored; only a newly created
		 * child gets it.
		 */
		public Node getOrAddChild(String nodename, String value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node getOrAddChild(String nodename, boolean value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node getOrAddChild(String nodename, int value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node getOrAddChild(String nodename, long value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node getOrAddChild(String nodename, float value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node getOrAddChild(String nodename, double value) {

			Node node = tryGetChild(nodename);

			if (node != null) {

				return node;
			}

			Node newnode = new Node(nodename);

			newnode.setValue(value);

			return add(newnode);
		}

		public Node add(String name) {

			Node node = tryGetChild(name);

			return (node == null) ? add(new Node(name)) : node;
		}

		/**
		 * If the name is already taken, the existing child is returned and the passed node is not
		 * attached.
		 */
		public Node add(Node node) {

			Node temp = tryGetChild(node.getName());

			if (temp == null) {

				node = addSameName(node);

			} else {

				node = temp;
			}

			return node;
		}

		/**
		 * Appends even when a child of that name exists; putIfAbsent keeps lookups on the earlier
		 * child, so a later duplicate is reachable only by iterating.
		 */
		public Node addSameName(Node node) {

			node.setParentNode(this);
			nodes.add(node);
			nodeMap.putIfAbsent(node.getName(), node);
			return node;
		}

		public Node addSameName(String name) {

			Node node = new Node(name);
			return addSameName(node);
		}

		/**
		 * Turns an empty string or an empty byte array into T_NULL, so pack writes no value for
		 * it. Because pack calls this, packing changes such nodes in memory too.
		 */
		protected void checkNull(boolean save) {

			switch (type) {

				case T_STR:
					if (valStr.equals("")) {

						type = Type.T_NULL;
					}
					break;
				case T_BIN:
					if (valBin == null || valBin.length == 0) {

						type = Type.T_NULL;
					}
					break;
			}
		}

		public void setValue(String val) {

			setValue(val, false);
		}

		/**
		 * With check, "1"/"0" become booleans, and text equal to the printed form of its parsed
		 * number becomes an int, long, float or double. Spellings Java would not print, such as
		 * "+5" or "1.50", stay strings.
		 */
		public void setValue(String val, boolean check) {

			valStr = val;
			type = Type.T_STR;

			if (check) {

				boolean is1;

				if ((is1 = val.equals("1")) || val.equals("0")) {

					setValue(is1);

				} else if ((Misc.getAsLong(val) + "").equals(val)) {

					if ((Misc.getAsInt(val) + "").equals(val)) {

						setValue(Misc.getAsInt(val));

					} else {

						setValue(Misc.getAsLong(val));
					}

				} else if ((Misc.getAsDouble(val) + "").equals(val)) {

					if ((Misc.getAsFloat(val) + "").equals(val)) {

						setValue(Misc.getAsFloat(val));

					} else {

						setValue(Misc.getAsDouble(val));
					}
				}
			}
		}

		public void setValue(boolean val) {

			valBool = val;
			type = Type.T_BOOL;
		}

		public void setValue(int val) {

			valInt = val;
			type = Type.T_INT;
		}

		public void setValue(long val) {

			valLong = val;
			type = Type.T_LONG;
		}

		public void setValue(float val) {

			valFloat = val;
			type = Type.T_FLOAT;
		}

		public void setValue(double val) {

			valDouble = val;
			type = Type.T_DOUBLE;
		}

		/**
		 * Copies the array, so later changes to the caller's array do not reach the node.
		 */
		public void setValue(byte[] val) {

			valBin = Arrays.copyOf(val, val.length);
			type = Type.T_BIN;
		}

		/**
		 * Short is widened to int. Any other Number subclass leaves the node unchanged.
		 */
		public void setValue(Number val) {

			if (val instanceof Integer || val instanceof Short) {

				setValue(val.intValue());

			} else if (val instanceof Long) {

				setValue(val.longValue());

			} else if (val instanceof Double) {

				setValue(val.doubleValue());

			} else if (val instanceof Float) {

				setValue(val.floatValue());
			}
		}

		public Node getParentNode() {

			return parent;
		}

		private void setParentNode(Node newparent) {

			parent = newparent;
		}

		/**
		 * Backslashes are escaped first so that the backslashes added by the later replacements
		 * are not doubled. Example: a'b becomes a\'b, which the parser turns back into a'b.
		 */
		public String getFormattedValue() {

			return getAsString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}

		/**
		 * A childless, valueless non-root node is written as name = '' so it survives reloading,
		 * but it comes back as an empty string value rather than as valueless.
		 */
		public void save(StringBuilder sb, String prefix, boolean isRoot) {

			sb.append(prefix);
			sb.append(nodeName);

			if (type != Type.T_NULL) {

				sb.append(" = '");
				sb.append(getFormattedValue());
				sb.append('\'');

			} else if (nodes.isEmpty() && !isRoot) {

				sb.append(" = ''");
			}

			final int childCount = nodes.size();

			if (childCount > 0 || isRoot) {

				sb.append(" {\r\n");

				final String newPrefix = prefix + "\t";

				for (Node node : nodes) {

					node.save(sb, newPrefix, false);
				}

				sb.append(prefix);
				sb.append('}');
			}

			sb.append("\r\n");
		}

		/**
		 * Writes one header byte holding the type ordinal in 3 bits and the name length in 5 bits,
		 * then the name, the value, the child count, and each child recursively. A valueless node
		 * writes no value bytes.
		 */
		public void pack(OutputStream out) throws IOException {

			checkNull(false);

			boolean[] bools = new boolean[8];

			int len = Math.min(31, nodeName.length()); // stream is limited to 5 bits (0 - 31)

			Misc.writeBitnumber(type.ordinal(), bools, 0, 3);
			Misc.writeBitnumber(len, bools, 3, 5);

			out.write(Byte.toUnsignedInt(Misc.buildByte(bools)));
			MiscIO.writeCString(out, nodeName, len);

			int length;

			switch (type) {

				case T_INT:
					out.write(Misc.intToBytes(valInt));
					break;
				case T_LONG:
					out.write(Misc.longToBytes(valLong));
					break;
				case T_FLOAT:
					out.write(Misc.floatToBytes(valFloat));
					break;
				case T_DOUBLE:
					out.write(Misc.doubleToBytes(valDouble));
					break;
				case T_STR: {

					byte[] buffer = valStr.getBytes(StandardCharsets.UTF_8);

					// The stored length is the byte count plus one. It is capped at 65535, so at
					// most 65534 text bytes are written; a 70000-byte string is cut to 65534.
					length = buffer.length + 1;
					final int maxLength = 0xFFFF;

					if (length > maxLength) {

						length = maxLength;

						Log.Developer.warning("PropDB::pack: truncated a very long string (" + nodeName + ")");
					}

					out.write(Misc.intToBytes(length, 2));		//2 byte length
					out.write(0);										//marker byte, skipped when unpacking
					out.write(buffer, 0, length - 1);			//Strlen - 1 Byte text (without '\0' as C-Strings would have)
					break;
				}
				case T_BOOL:
					out.write(valBool ? 1 : 0);
					break;
				case T_BIN:
					out.write(Misc.intToBytes(valBin.length));
					out.write(valBin);
					break;
			}

			out.write(Misc.intToBytes(nodes.size()));

			for (Node node : nodes) {

				node.pack(out);
			}
		}

		/**
		 * Rebuilds the tree without recursion. The two stacks stay the same height: for each open
		 * parent, remaining holds how many of its children are still unread. Example, a root with
		 * two childless children: read 2, take A (push A with 0), pop A, take B, pop B, pop the
		 * root at 0.
		 */
		public static Node unpack(InputStream in) throws IOException {

			Node rootNode = unpackValue(in);

			Deque<Node> parents = new ArrayDeque<>();
			Deque<Integer> remaining = new ArrayDeque<>();

			parents.push(rootNode);
			remaining.push(MiscIO.getInt(in));

			while (!parents.isEmpty()) {

				int left = remaining.pop();

				if (left <= 0) {

					parents.pop();
					continue;
				}

				remaining.push(left - 1);

				Node child = unpackValue(in);
				// Children are attached with addSameName so duplicate names from the stream are
				// kept.
				parents.peek().addSameName(child);

				parents.push(child);
				remaining.push(MiscIO.getInt(in));
			}

			return rootNode;
		}

		/**
		 * Reads in chunks of at most 8192 bytes, so a large declared length does not allocate its
		 * whole buffer before any data arrives. A negative length is rejected, and a short stream
		 * throws EOFException.
		 */
		private static byte[] readBytes(InputStream in, int length) throws IOException {

			if (length < 0) {

				throw new IOException("Invalid length '" + length + "'");
			}

			byte[] chunk = new byte[8192];
			ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
			int remaining = length;

			while (remaining > 0) {

				int n = in.read(chunk, 0, Math.min(chunk.length, remaining));

				if (n < 0) {

					throw new EOFException("end of stream reached");
				}

				out.write(chunk, 0, n);
				remaining -= n;
			}

			return out.toByteArray();
		}

		/**
		 * Reads the header byte and the name, rejects type codes outside Type, then reads the
		 * value in the layout pack wrote.
		 */
		private static Node unpackValue(InputStream in) throws IOException {

			byte b = (byte) MiscIO.read(in);

			boolean[] bools = Misc.readByte(b);

			int typeNum, length = Misc.getBitnumber(bools, 3, 5);
			String name = MiscIO.readString(in, length);

			Node node = new Node(name);

			typeNum = Misc.getBitnumber(bools, 0, 3);

			if (typeNum < 0 || typeNum >= Type.VALUES.length) {

				throw new IOException("Invalid type '" + typeNum + "'");
			}

			switch (Type.VALUES[typeNum]) {

				case T_INT:
					node.setValue(MiscIO.getInt(in));
					break;
				case T_LONG:
					node.setValue(MiscIO.getLong(in));
					break;
				case T_FLOAT:
					node.setValue(MiscIO.getFloat(in));
					break;
				case T_DOUBLE:
					node.setValue(MiscIO.getDouble(in));
					break;
				case T_STR:
					length = MiscIO.getInt(in, 2);

					// pack always writes a length of at least 1, so this branch skips its marker
					// byte and decodes length - 1 bytes as UTF-8. A zero length instead reads a
					// second 2-byte length and a string of that size.
					if (length > 0) {

						MiscIO.read(in);
						node.setValue(new String(MiscIO.readFully(in, length - 1), StandardCharsets.UTF_8));

					} else {

						length = MiscIO.getInt(in, 2);
						node.setValue(MiscIO.readString(in, length));
					}
					break;
				case T_BOOL:
					node.setValue(MiscIO.read(in) == 1);
					break;
				case T_BIN:
					node.setValue(readBytes(in, MiscIO.getInt(in)));
					break;
			}

			return node;
		}

		/**
		 * Walks the children in list order. next records the returned node so that remove can
		 * update the name map.
		 */
		@Override
		public Iterator<Node> iterator() {

			final Iterator<Node> actualIterator = nodes.iterator();

			return new Iterator<Node>() {

				private Node lastNode;

				@Override
				public Node next() {

					return lastNode = actualIterator.next();
				}

				@Override
				public boolean hasNext() {

					return actualIterator.hasNext();
				}

				@Override
				public void remove() {

					actualIterator.remove();

					if (lastNode != null) {

						// keep the name lookup pointing at a remaining child of the same name, if any
						final Node newNode = MiscLINQ.firstOrDefault(nodes, x -> x.getName().equals(lastNode.getName()));

						if (newNode == null) {

							nodeMap.remove(lastNode.getName());

						} else {

							nodeMap.put(lastNode.getName(), newNode);
						}
					}
				}
			};
		}

		public Stream<Node> stream() {

			return nodes.stream();
		}

		public int size() {

			return nodes.size();
		}

		/**
		 * Empties both the list and the map, so lookups cannot return removed children.
		 */
		public void clear() {

			nodes.clear();
			nodeMap.clear();
		}

		/**
		 * Reorders the list only; name lookups still return the child that was added first, which
		 * after sorting need not come first in order.
		 */
		public void sort(Comparator<Node> comparator) {

			nodes.sort(comparator);
		}

		/**
		 * Ordinals are the type codes in the packed header, so reordering these constants changes
		 * the binary format. The 8 values fit the 3-bit field.
		 */
		private enum Type {

			T_NULL, T_INT, T_LONG, T_FLOAT, T_DOUBLE, T_STR, T_BOOL, T_BIN;

			/**
			 * Cached because values() builds a new array on every call.
			 */
			static final Type[] VALUES = values();
		}
	}
}
