package com.bellavio.helpers;

import com.bellavio.helpers.async.Async;
import com.bellavio.helpers.async.Task;
import com.bellavio.helpers.datasource.DataSource;
import com.bellavio.helpers.datasource.MemorySource;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PropDB {
	private Node root;
	private enum Mode {FIND_NODE_OR_OPEN_OR_CLOSE, FIND_OPEN_OR_EQUALS_OR_CLOSE, FIND_QUOTES_OPEN, FIND_QUOTES_CLOSE};
	private boolean echo=false;

	public PropDB() {
		root=new Node("Root");
	}

	/**
	 * Enables echoing of actions to System.out.
	 */
	public void setEcho(boolean echo) {
		this.echo=echo;
	}

	/**
	 * Loads a PropDB from a DataSource from an InputStream.
	 *
	 * @param ds The data source
	 * @return DB
	 * @throws IOException Loading failure
	 */
	public static PropDB loadSource(DataSource ds) throws IOException{
		Misc.notNull(ds);
		try(BufferedInputStream stream=ds.openBufferedStream()){
			return loadStream(stream);
		}
	}

	/**
	 * Loads a PropDB from a DataSource from an InputStream asynchronously.<br>
	 *
	 * @param ds The data source
	 * @return Task
	 */
	public static Task<FailableResult<PropDB, IOException>> loadSourceAsync(DataSource ds){
		Misc.notNull(ds);
		return ds.preloadAsync().awaitAndContinueTask(x->{
			IOException ex=x;
			byte[] data=null;
			if(ex==null){
				try {
					data=ds.load();
				} catch (IOException e) {
					ex=e;
				}
			}

			if(ex!=null)
				return new Task<>(new FailableResult<PropDB, IOException>(null, ex));
			final byte[] _data=data;
			// The bytes were already read synchronously above, so the background task only parses
			// from memory.
			return Async.runAsyncWrap(()->{return loadSource(new MemorySource(_data));});
		});
	}

	/**
	 * Loads a PropDB into this PropDB instance asynchronously from a datasource.<br>
	 * Unlike {@link #loadSourceAsync(DataSource)}, this method won't recreate the PropDB instance.
	 *
	 * @param ds The data source
	 * @return Task
	 */
	public Task<IOException> loadAsync(DataSource ds){
		return ds.preloadAsync().awaitAndTranslate(x->{
			IOException ex=x;
			if(ex==null)
				try {
					// root is only replaced after a full successful parse, so a failed load keeps
					// the previous tree.
					root=loadStream(ds.openBufferedStream()).root;
				} catch (IOException e) {
					ex=e;
				}

			return ex;
		});
	}

	/**
	 * Loads a propdb from an InputStream.
	 *
	 * @param i The InputStream
	 * @return DB
	 * @throws IOException Loading failure
	 */
	public static PropDB loadStream(InputStream i) throws IOException {
		return loadStream(i,false);
	}

	/**
	 * Loads a propdb from an InputStream
	 *
	 * @param i The InputStream
	 * @param forceLoad Accepts the top-level node even if it isn't named Root
	 * @return DB
	 * @throws IOException Loading failure
	 */
	public static PropDB loadStream(InputStream i,boolean forceLoad) throws IOException {
		try(
				InputStreamReader isr = new InputStreamReader(i, StandardCharsets.UTF_8);
				BufferedReader br = new BufferedReader(isr)
		){
			return loadReader(br,forceLoad);
		}
	}

	public static PropDB loadReader(BufferedReader br,boolean forceLoad) throws IOException {
		PropDB db=new PropDB();
		db._loadReader(br, forceLoad);

		return db;
	}

	/**
	 * Parses the brace/quote text format with a four-state machine. Parsing stops early when the
	 * outermost node closes, signalled by an EOFException that is caught below, so any text after
	 * the closing brace is never read. Fails if input ends with a node still open, or if the
	 * top-level node isn't named Root and forceLoad is false.
	 */
	private void _loadReader(BufferedReader br,boolean forceLoad) throws IOException {
		Mode mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
		Node node=null;
		String line=null;
		StringBuilder buffer=new StringBuilder();
		boolean lastWasSlash=false, canOpen=false, nl=false;
		root = null; // Reset

		try{
			while((line=br.readLine()) !=null) {
				// Every line after the first gets back the newline that readLine stripped, so a
				// quoted value spanning lines keeps its line breaks; the prefixed newline is
				// whitespace, so it doesn't change parsing outside quotes.
				if(nl)
					line="\n"+line;
				else nl=true;

				for(int i=0;i<line.length();i++) {
					char c=line.charAt(i);
					switch(mode) {
						case FIND_NODE_OR_OPEN_OR_CLOSE:
							if(isValidNameChar(c)) {
								// canOpen is set right after a value closes, so "a = 'x' { ... }"
								// can open children of a. Any token other than '{' means no block
								// follows, so node steps back to a's parent first.
								if(canOpen){
									canOpen=false;
									node=node.getParentNode(); //Invalidate auto-open
								}
								buffer.append(c);
								mode=Mode.FIND_OPEN_OR_EQUALS_OR_CLOSE;
							} else if(c=='{') {
								// A '{' right after a value keeps node on the valued entry, so
								// following names become its children.
								if(canOpen){
									canOpen=false;
									mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE; //Invalidate auto-open
								}
							} else if(c == '}') {
								if(canOpen){
									canOpen=false;
									node=node.getParentNode(); //Invalidate auto-open
								}

								if(node == null)
									throw new IOException("closing node although node == null");
								else {
									Node temp=node;
									node=node.getParentNode();
									mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE;

									if(node==null){
										// The top-level node closing ends parsing; it only becomes
										// root when it is named Root or forceLoad is set,
										// otherwise root stays null and the final check throws.
										if(temp.getName().equals("Root") || forceLoad) //Set root if name is correct or load is forced
											root=temp;

										throw new EOFException("root closed");
									}
								}
							}
							break;
						case FIND_OPEN_OR_EQUALS_OR_CLOSE:
							if(isValidNameChar(c) == true)
							{
								// An empty buffer here means the previous name ended in whitespace
								// without '=' or '{', so that entry had neither value nor
								// children; step back to its parent before reading the next name.
								if(buffer.length()==0)
								{
									if(echo)
										System.out.println("Back from "+node.nodeName+"...");

									node=node.getParentNode();
								}
								buffer.append(c);
							}else {
								if(buffer.length()>0)
								{
									if(node==null)
									{
										if(echo)
											System.out.println("add2null "+buffer.toString()+"...");
										node=new Node(buffer.toString());
									} else
									{
										if(echo)
											System.out.println("add2"+node.nodeName+" "+buffer.toString()+"...");
										// Duplicate names are kept as separate children; nodeMap
										// keeps pointing at the first one.
										node=node.addSameName(buffer.toString());
									}
									buffer.setLength(0);
								}

								if(c == '=') {
									mode=Mode.FIND_QUOTES_OPEN;
								} else if(c == '{') {
									mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
								} else if (c == '}')
								{
									// A name directly followed by '}' leaves the name itself and
									// then closes its parent, which is why node moves up twice.
									node=node.getParentNode();

									if(node==null)
										throw new IOException("closing node although node == null");
									else {
										Node temp=node;
										node=node.getParentNode();
										mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE;

										if(node==null){
											if(temp.getName().equals("Root") || forceLoad) //Set root if name is correct or load is forced
												root=temp;

											throw new EOFException("root closed");
										}
									}
								}
							}
							break;
						case FIND_QUOTES_OPEN:
							if(c == '\'')
								mode=Mode.FIND_QUOTES_CLOSE;
							break;
						case FIND_QUOTES_CLOSE:
							// Inside quotes only \\, \', \n and \r are escapes. Any other character
							// after a backslash clears the flag and drops the backslash, so "\t"
							// reads as "t".
							if(c == '\\') {
								if(lastWasSlash){
									lastWasSlash=false;
									buffer.append('\\');
								}else lastWasSlash=true;
							} else if(c == '\'') {
								if(lastWasSlash){
									lastWasSlash=false;
									buffer.append('\'');
								}else {
									node.setValue(buffer.toString());
									buffer.setLength(0);
									mode=Mode.FIND_NODE_OR_OPEN_OR_CLOSE;
									canOpen=true;
								}
							} else if(c == 'n') {
								if(lastWasSlash){
									lastWasSlash=false;
									buffer.append('\n');
								}else
									buffer.append(c);
							} else if(c == 'r') {
								if(lastWasSlash){
									lastWasSlash=false;
									buffer.append('\r');
								}else
									buffer.append(c);
							}else {
								buffer.append(c);
								lastWasSlash=false;
							}
							break;
					}
				}
			}
		}catch(EOFException ignored) {}

		// Reached either by end of input or by the root-closed EOFException. Any node still open,
		// or a top-level node rejected by name, counts as incomplete.
		if(node!=null || root==null)
			throw new IOException("PropDB incomplete");
	}

	public void clear(){
		root=new Node("Root");
	}

	/**
	 * Sends a listing of the tree to System.out for debugging purposes.
	 */
	public void listFromRoot() {
		if(root != null) {
			root.listTree("");
		} else {
			if(echo)
				System.out.println("PropDB error: PropDB not loaded! -> No listing available");
		}
	}

	public Node getRoot() {
		return root;
	}

	public void save(File f) throws IOException {
		save(f,serialize());
	}

	private void save(File f,String data) throws IOException {
		Misc.notNull(f,"file");
		Misc.notNull(data,"text");

		File parent=f.getParentFile();
		if (parent != null)
			MiscIO.mkdirs(parent);

		try(final BufferedWriter bw=MiscIO.openUTF8Writer(f)){
			bw.write(data);
		}

		if(echo)
			System.out.println("PropDB: '"+f.getAbsolutePath()+"' saved!");
	}

	/**
	 * Saves this PropDB asynchronously.
	 * @param f Target file
	 * @return Task
	 */
	public Task<IOException> saveAsync(File f) {
		Misc.notNull(f);
		// Serializes on the calling thread so later changes to the tree don't race with the
		// background write.
		final String data=serialize();
		return Task.runAsync(() -> {
			try {
				save(f,data);
				return null;
			} catch (IOException e) {
				return e;
			}
		});
	}

	/**
	 * Deserializes a PropDB from a String.
	 *
	 * @param data Serialized text
	 * @param forceLoad Accepts the top-level node even if it isn't named Root
	 * @return DB
	 * @throws IOException Parsing failure
	 */
	public static PropDB deserialize(String data,boolean forceLoad) throws IOException {
		try(StringReader sr=new StringReader(data);
			BufferedReader br=new BufferedReader(sr)){
			return loadReader(br,forceLoad);
		}
	}

	/**
	 * Serializes this DB into its string representation using \r\n as newline and \t for indentation
	 *
	 * @return serialized text
	 */
	public String serialize() {StringBuilder sb=new StringBuilder();

		root.save(sb, "", true);

		return sb.toString();
	}

	/**
	 * Packs this DB to a byte array.
	 *
	 * @return byte array
	 */
	public byte[] pack() {
		try(ByteArrayOutputStream baos=new ByteArrayOutputStream()){
			packStream(baos);
			return baos.toByteArray();
		}catch(IOException e) {throw new RuntimeException("PropDB::pack threw", e);}
	}
	
	public void packStream(OutputStream o) throws IOException {
		if(root != null) {
			root.pack(o);
		}else {
			Node tempRoot=new Node("Root");
			tempRoot.pack(o);
		}
	}

	public void savePacked(File f) throws IOException {savePacked(f,"");}
	public void savePacked(File f,String sig) throws IOException {

		try (BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(f))) {
			MiscIO.writeCString(bos, sig);
			packStream(bos);

			if(echo)
				System.out.println("PropDB packed: '"+f+"' saved!");
		}
	}

	public static PropDB unpack(byte[] data) throws IOException {
		try(ByteArrayInputStream bais=new ByteArrayInputStream(data)){
			return unpackStream(bais);
		}
	}
	
	public void unpack(File f) throws IOException {unpack(f,"");}

	public void unpack(File f,String sig) throws IOException {
		try (BufferedInputStream i=new BufferedInputStream(new FileInputStream(f))) {
			// The signature is a C string of sig.length() characters written before the packed
			// tree by savePacked; with "" as sig, only an empty string matches.
			String loadSig=MiscIO.readCString(i, sig.length());
			if(loadSig.equals(sig) == false)
				throw new IOException("Wrong sig! Should be: "+sig+" Is: "+loadSig);

			_unpackStream(i);

			if(echo)
				System.out.println("PropDB unpacked: '"+f+"' loaded!");
		}
	}
	
	public static PropDB unpackStream(InputStream i) throws IOException {
		PropDB db=new PropDB();
		db._unpackStream(i);

		return db;
	}

	/**
	 * root is always overwritten by the unpacked tree, so the clear() call only matters if
	 * unpacking throws.
	 */
	private void _unpackStream(InputStream i) throws IOException {
		if(root == null)
			clear();

		root=Node.unpack(i);
	}

	public static boolean isValidNameChar(char c) {
		// Names may contain any character except whitespace, '=', '{' and '}', since those delimit
		// tokens in the text format.
		return c == '=' || Character.isWhitespace(c) ||  c == '{' || c == '}' ? false : true;
	}

	/**
	 * The ordinal is stored in 3 bits of the packed head byte, so there can be at most 8 types and
	 * their order must not change without breaking existing packed data.
	 */
	private static enum Type {
		T_NULL, T_INT, T_LONG, T_FLOAT, T_DOUBLE, T_STR, T_BOOL, T_BIN;

		static final Type[] VALUES = values();
	}

	public static class Node implements Iterable<Node>{
		private Type type;
		private Node parent;
		private String nodeName;
		private int valInt;
		private long valLong;
		private float valFloat;
		private double valDouble;
		private String valStr;
		private boolean valBool;
		private byte[] valBin=Misc.EMPTYBYTES;

		/**
		 * nodes keeps every child in order, duplicates included. nodeMap only maps each name to
		 * the first child with that name, and the two must be kept in step.
		 */
		final List<Node> nodes=new ArrayList<>();
		final Map<String,Node> nodeMap=new HashMap<>();

		public Node(String name) {
			Misc.notNull(name);
			if(name.isEmpty())
				throw new IllegalArgumentException("Name cannot be empty");

			this.type=Type.T_NULL;
			this.nodeName=name;
		}

		public String getName() {
			return nodeName;
		}

		/**
		 * Return the node's data as a String. This method automatically casts the data.
		 *
		 * @return data as string
		 */
		public String getAsString() {
			switch(type) {
				case T_INT:
					return ""+valInt;
				case T_LONG:
					return ""+valLong;
				case T_FLOAT:
					return ""+valFloat;
				case T_DOUBLE:
					return ""+valDouble;
				case T_STR:
					return ""+valStr;
				case T_BOOL:
					// Booleans print as "1" and "0", which setValue(String, true) reads back as
					// booleans.
					return valBool==true ? "1" : "0";
				case T_BIN:
					return Misc.base64encode(valBin);
			}

			return "";
		}

		public boolean getAsBoolean() {
			switch(type) {
				case T_INT:
					// Only exactly 1 counts as true; 2 or -1 give false.
					return valInt==1 ? true : false;
				case T_LONG:
					return valLong==1 ? true : false;
				case T_FLOAT:
					return valFloat==1 ? true : false;
				case T_DOUBLE:
					return valDouble==1 ? true : false;
				case T_STR:
					return valStr.equals("1");
				case T_BOOL:
					return valBool;
				case T_BIN:
					return valBin!=null && valBin.length >0 && valBin[0]!=0;
			}

			return false;
		}

		public int getAsInt() {
			return getAsInt(0);
		}

		public int getAsInt(int def) {
			switch(type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return (int) valLong;
				case T_FLOAT:
					return (int) valFloat;
				case T_DOUBLE:
					return (int) valDouble;
				case T_STR:
					return Misc.getAsInt(valStr, def);
				case T_BOOL:
					return valBool==true ? 1 : 0;
				case T_BIN:
					// Reads an int from the first bytes of the binary value, starting at offset 0.
					return Misc.extractInt(valBin, 0);
			}

			return def;
		}

		public char getAsUShort(){
			return getAsUShort((char)0);
		}

		public char getAsUShort(char def){
			// Clamps into 0..65535 instead of wrapping, e.g. 70000 gives 65535 and -5 gives 0.
			return (char)Misc.clamp(getAsInt(def),0,(1<<16)-1);
		}

		public long getAsLong() {
			switch(type) {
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
					return valBool==true ? 1 : 0;
				case T_BIN:
					return Misc.extractLong(valBin, 0);
			}

			return 0;
		}

		public float getAsFloat() {
			switch(type) {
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
					return valBool==true ? 1 : 0;
				case T_BIN:
					return Misc.extractFloat(valBin, 0);
			}

			return 0;
		}

		public double getAsDouble() {
			switch(type) {
				case T_INT:
					return valInt;
				case T_LONG:
					return valLong;
				case T_FLOAT:
					return valFloat;
				case T_DOUBLE:
					return valDouble;
				case T_STR:
					return Misc.getAsDouble(valStr, 0.0);
				case T_BOOL:
					return valBool==true ? 1 : 0;
				case T_BIN:
					return Misc.extractDouble(valBin, 0);
			}

			return 0;
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as string
		 */
		public String get(String nodeName,String def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsString();
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as boolean
		 */
		public boolean get(String nodeName,boolean def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsBoolean();
		}


		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as int
		 */
		public int get(String nodeName,int def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsInt();
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as char
		 */
		public char get(String nodeName,char def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsUShort();
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as long
		 */
		public long get(String nodeName,long def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsLong();
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as float
		 */
		public float get(String nodeName,float def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsFloat();
		}

		/**
		 * Gets a child's value
		 *
		 * @param nodeName Name of the child
		 * @param def Default value
		 * @return values as double
		 */
		public double get(String nodeName,double def) {
			Node n=getChild(nodeName);
			if(n == null)
				return def;
			else return n.getAsDouble();
		}

		/**
		 * Fills def in place instead of returning a value. Text "3.5|2" sets x=3.5 and y=2; text
		 * without '|' only sets x; parts that fail to parse keep their old value.
		 */
		public void get(String nodeName,Vector2D def) {
			Node n=getChild(nodeName);
			if(n != null){
				String value=n.getAsString();
				int i;
				if((i=value.indexOf('|'))==-1)
					def.x=Misc.getAsDouble(value,def.x);
				else {
					def.x=Misc.getAsDouble(value.substring(0, i), def.x);
					def.y=Misc.getAsDouble(value.substring(i+1), def.y);
				}
			}
		}

		public void set(String nodeName,String value) {
			// add reuses the first existing child with that name, so set overwrites it instead of
			// adding a duplicate.
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,boolean value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,int value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,char value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,long value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,float value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,double value) {
			add(nodeName).setValue(value);
		}

		public void set(String nodeName,Vector2D value) {
			set(nodeName, ""+value.x+"|"+value.y);
		}

		public void listTree(String pre) {
			pre+=(pre.equals("") ? "" : ".")+getName();
			System.out.println(pre+" = '"+getAsString()+"'");

			for(int i=0,iC=nodes.size();i<iC;i++)
				nodes.get(i).listTree(pre);
		}

		public boolean removeAllChildren(String name) {
			// Removes every child with this name from both collections.
			boolean f=nodes.removeIf(x->x.getName().equals(name));

			nodeMap.remove(name);

			return f;
		}

		public Node getChild(String name) {
			return nodeMap.get(name);
		}

		public Node getChild(String nodeName,String def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		public Node getChild(String nodeName,boolean def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		public Node getChild(String nodeName,int def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		public Node getChild(String nodeName,long def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		public Node getChild(String nodeName,float def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		public Node getChild(String nodeName,double def) {
			Node n=getChild(nodeName);
			if(n!=null)
				return n;

			Node newN=new Node(nodeName);
			newN.setValue(def);

			return add(newN);
		}

		/**
		 * Adds a new child node to this node if not already exists
		 *
		 * @param name
		 * @return the node
		 */
		public Node add(String name) {
			Node n=getChild(name);
			if(n==null)
				n=add(new Node(name));

			return n;
		}

        /**
         * Adds a new child node if not already exists
         *
         * @param n
         * @return the node
         */
        public Node add(Node n) {
            Node r=getChild(n.getName());
            if(r==null)
                n=addSameName(n);
            else
                n=r;

            return n;
        }

		/**
		 * Adds a child without checking for same names
		 * @param n
		 * @return the added node
		 */
		public Node addSameName(Node n) {
			n.setParentNode(this);

			nodes.add(n);
			// putIfAbsent keeps getChild returning the first child with a given name when
			// duplicates are added.
			nodeMap.putIfAbsent(n.getName(), n);

			return n;
		}

		/**
		 * Adds a child without checking for same names
		 * @param name
		 * @return the added node
		 */
		public Node addSameName(String name) {
			Node n=new Node(name);
			return addSameName(n);
		}

		/**
		 * Packs an empty string or empty binary value as T_NULL. setNull is not used.
		 */
		protected void checkNull(boolean setNull) {
			switch(type) {
				case T_STR:
					if(valStr.equals("")) {
						type=Type.T_NULL;
					}
					break;
				case T_BIN:
					if(valBin==null || valBin.length==0) {
						type=Type.T_NULL;
					}
					break;
			}
		}

		public void setValue(String value) {
			setValue(value, false);
		}

		/**
		 * Sets this node's value and casts to the most appropriate type.
		 *
		 * @param value
		 * @param converLong Whether to convert the text to a boolean or number type
		 */
		public void setValue(String value,boolean converLong) {
			this.valStr=value;
			this.type=Type.T_STR;

			if(converLong == false)
				return;

			// Tries the narrowest type that prints back as exactly the same text: "1"/"0" become
			// boolean, "42" int, "5000000000" long, "1.5" float. Text that doesn't print back the
			// same, like "007" or "1e3", stays a string.
			boolean is1=value.equals("1");
			if(is1 || value.equals("0")) {
				setValue(is1);
				return;
			}

			if((""+Misc.getAsLong(value)).equals(value)) {
				if((""+Misc.getAsInt(value)).equals(value))
					setValue(Misc.getAsInt(value));
				else
					setValue(Misc.getAsLong(value));
			} else {
				if((""+Misc.getAsDouble(value)).equals(value)) {
					if((""+Misc.getAsFloat(value)).equals(value))
						setValue(Misc.getAsFloat(value));
					else
						setValue(Misc.getAsDouble(value));
				}
			}
		}

		public void setValue(boolean value) {
			this.valBool=value;
			this.type=Type.T_BOOL;
		}

		public void setValue(int value) {
			this.valInt=value;
			this.type=Type.T_INT;
		}

		public void setValue(long value) {
			this.valLong=value;
			this.type=Type.T_LONG;
		}

		public void setValue(float value) {
			this.valFloat=value;
			this.type=Type.T_FLOAT;
		}

		public void setValue(double value) {
			this.valDouble=value;
			this.type=Type.T_DOUBLE;
		}

		public void setValue(byte[] value){
			valBin=Arrays.copyOf(value, value.length);
			this.type=Type.T_BIN;
		}

		public void setValue(Number n) {
			if(n instanceof Integer || n instanceof Short)
				setValue(n.intValue());
			else
			if(n instanceof Long)
				setValue(n.longValue());
			else
			if(n instanceof Double)
				setValue(n.doubleValue());
			else
			if(n instanceof Float)
				setValue(n.floatValue());
		}

		public Node getParentNode() {
			return parent;
		}

		private void setParentNode(Node n) {
			this.parent=n;
		}

		public String getFormattedValue() {
			// Escapes backslash first so the backslashes added for quotes and newlines aren't
			// escaped again; this matches the four escapes the parser reads.
			return this.getAsString().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		}

		public void save(StringBuilder sb,String pre,boolean isRoot) {
			sb.append(pre).append(nodeName);
			// A value-less leaf gets " = ''" so it parses back; the root always gets a block even
			// when empty.
			if(type != Type.T_NULL) {
				sb.append(" = '").append(getFormattedValue()).append('\'');
			} else if(nodes.isEmpty() && !isRoot) {
				sb.append(" = ''");
			}
			int iC=nodes.size();
			if(iC>0 || isRoot) {
				sb.append(" {\r\n");
				String pre2=pre+"\t";
				for(Node n:nodes)
					n.save(sb, pre2,false);
				sb.append(pre).append('}');
			}
			sb.append("\r\n");
		}

		public void pack(OutputStream o) throws IOException {
			checkNull(false);

			// Head byte: 3 type bits, then 5 name-length bits, so names longer than 31 characters
			// are truncated when packed.
			boolean[] bits=new boolean[8];
			int temp;
			int len=Math.min(31, nodeName.length());

			// Set type
			Misc.writeBitnumber(this.type.ordinal(), bits, 0, 3);
			// Set nodename-len
			Misc.writeBitnumber(len, bits, 3, 5);

			// Write head byte
			temp=Misc.byteToInt(Misc.buildByte(bits));
			o.write(temp);

			// Write node name
			MiscIO.writeCString(o, nodeName, len);

			// Write values
			switch(type) {
				case T_INT:
					o.write(Misc.intToBytes(valInt));
					break;
				case T_LONG:
					o.write(Misc.longToBytes(valLong));
					break;
				case T_FLOAT:
					o.write(Misc.floatToBytes(valFloat));
					break;
				case T_DOUBLE:
					o.write(Misc.doubleToBytes(valDouble));
					break;
				case T_STR:
					byte[] temps;
					temps=valStr.getBytes(StandardCharsets.UTF_8);
					// The stored length counts a leading zero byte plus the UTF-8 bytes, limited
					// to 16 bits; longer strings are cut to 65534 bytes, which can split a
					// multi-byte character.
					int value=temps.length+1;
					if(value > (1<<16)-1) {
						value=(1<<16)-1;
						Log.print("PropDB::pack: truncated a very long string", 0);
					}
					o.write(Misc.intToBytes(value,2));

					o.write(0);
					o.write(temps, 0, value-1);
					break;
				case T_BOOL:
					o.write(Misc.intToByte(valBool==true ? 1 : 0));
					break;
				case T_BIN:
					o.write(Misc.intToBytes(valBin.length));
					o.write(valBin);
					break;
			}

			// Write children
			o.write(Misc.intToBytes(nodes.size()));

			for(Node n:nodes)
				n.pack(o);
		}

		public static Node unpack(InputStream i) throws IOException {
			boolean[] bits=Misc.readByte(Misc.intToByte(MiscIO.read(i)));

			//Unpack node name
			int len=Misc.getBitnumber(bits, 3, 5);
			String nodeName=MiscIO.readString(i, len);

			Node n=new Node(nodeName);

			int typeNum=Misc.getBitnumber(bits, 0, 3);

			if(typeNum<0 || typeNum>=Type.VALUES.length)
				throw new IOException("Invalid type '"+typeNum+"'");

			// Unpack values
			byte[] buff;
			switch(Type.VALUES[typeNum]) {
				case T_INT:
					n.setValue(MiscIO.getInt(i));
					break;
				case T_LONG:
					n.setValue(MiscIO.getLong(i));
					break;
				case T_FLOAT:
					n.setValue(MiscIO.getFloat(i));
					break;
				case T_DOUBLE:
					n.setValue(MiscIO.getDouble(i));
					break;
				case T_STR:
					len=MiscIO.getInt(i,2);
					// A stored length of 0 means a second 2-byte length and plain string follow;
					// pack always writes at least 1, so its output never takes this branch.
					if(len>0) {
						MiscIO.read(i);
						buff=MiscIO.readFully(i, len-1);
						n.setValue(new String(buff,StandardCharsets.UTF_8));
						break;
					}else {
						len=MiscIO.getInt(i,2);
						n.setValue(MiscIO.readString(i, len));
						break;
					}
				case T_BOOL:
					n.setValue(MiscIO.read(i)==1 ? true : false);
					break;
				case T_BIN:
					len=MiscIO.getInt(i);
					n.setValue(readBinary(i, len));
					break;
			}
			
			// Children are added with addSameName, so duplicate names in packed data are kept just
			// as the text parser keeps them.
			int iC=MiscIO.getInt(i);
			for(int ii=0;ii<iC;ii++) {
				Node n2=unpack(i);
				n.addSameName(n2);
			}

			return n;
		}

		private static byte[] readBinary(InputStream i, int len) throws IOException {
			if(len<0)
				throw new IOException("Invalid length '"+len+"'");

			// Reads in chunks of at most 8192 bytes, so a large length from corrupt data fails at
			// end of stream instead of allocating the whole buffer up front.
			byte[] chunk=new byte[Math.min(len, 8192)];
			ByteArrayOutputStream baos=new ByteArrayOutputStream(chunk.length);
			int remaining=len;
			while(remaining>0) {
				int r=i.read(chunk, 0, Math.min(remaining, chunk.length));
				if(r<0)
					throw new EOFException();
				baos.write(chunk, 0, r);
				remaining-=r;
			}
			return baos.toByteArray();
		}

		@Override
		public Iterator<Node> iterator() {
			final Iterator<Node> actualIterator=nodes.iterator();
			return new Iterator<Node>() {
				private Node lastNode;

				@Override
				public Node next() {
					return lastNode=actualIterator.next();
				}

				@Override
				public boolean hasNext() {
					return actualIterator.hasNext();
				}

				// Keeps nodeMap pointing at the first remaining child with the removed name
				@Override
				public void remove() {
					actualIterator.remove();

					if(lastNode!=null){
						// After removing a child, nodeMap must point at the next remaining child
						// with that name, or lose the name entirely.
						Node newNode=MiscLINQ.firstOrDefault(nodes,x->x.getName().equals(lastNode.getName()));

						if(newNode==null)
							nodeMap.remove(lastNode.getName());
						else nodeMap.put(lastNode.getName(), newNode);
					}
				}
			};
		}

		public int size(){
			return nodes.size();
		}

		public void clear(){
			nodes.clear();
			nodeMap.clear();
		}

		public void sort(Comparator<Node> comparator){
			// Sorting only reorders nodes; nodeMap still points at whichever child was first
			// before sorting.
			nodes.sort(comparator);
		}
	}
}
