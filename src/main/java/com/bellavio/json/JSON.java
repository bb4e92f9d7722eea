/*
 * Converts between JSON text and Java values in both directions. Parsing creates a private
 * instance over the input. reqObjectWrapped and reqObject then walk the text recursively, filling
 * public non-static, non-final fields of a model class by reflection, or building an untyped Node
 * tree when the target is Node. Values are delivered by setting a Field on a holder object.
 * Serialization goes through JSONSerializer, which inspects each value's runtime class and writes
 * it to a Writer, tracking indentation in one shared string. ParserOptions and SerializerOptions
 * carry the flags that relax parsing or shape the output.
 */
package com.bellavio.json;

import com.bellavio.helpers.FormatException;
import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Mutable;
import com.bellavio.helpers.Pair;
import com.bellavio.helpers.Parser;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.iter.SkippingIterator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Serializes / Parses JSON encoded text.
 *
 */
public final class JSON extends Parser {

	/** Specifies a JSON wrapper. In JSON the root value can be either an array, a boolean value, a number, or a string. This is a problem for typed languages such as Java. By annotating a class with a Wrap annotation the serializer and parser knows what to do with this data. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public static @interface Wrap {}

	/** <p>Indicates the use of Map<String, T>. Java requires this to know what we're aiming for.</p><p>For example: if target value is Map<String, Integer>, use '@MapType(Integer.class)'</p> */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public static @interface MapType {
		/**
		 * Value class of the map; every value in the parsed map is read with this class as its
		 * model class.
		 */
		public Class<?> value ();
	}


	/**
	 * Kind of value a Node holds; UNKNOWN stands both for JSON null and for the state of a freshly
	 * created Node.
	 */
	public static enum NodeType {
		/** A null value */
		UNKNOWN,
		/** An array value. */
		ARRAY,
		/** An object value. */
		OBJECT,
		/** A boolean value. */
		BOOL,
		/** A string value. */
		STRING,
		/** An integer number value (stored as long). */
		NUMBER_LONG,
		/** A floating point number value (stored as double). */
		NUMBER_DOUBLE
	}


	public static <T> T deserialize (String data, Class<T> modelClass) throws FormatException {
		// ParserOptions.Default ignores unknown fields but rejects invalid values.
		return deserialize(data, modelClass, ParserOptions.Default);
	}

	public static Node deserialize (String data) throws FormatException {
		return deserialize(data, ParserOptions.Default);
	}

	public static <T> T deserialize (String data, Class<T> modelClass, ParserOptions options) throws FormatException {
		// Each call builds a fresh parser, so the per-parse state (cursor, lastBool, lastString)
		// is never shared between calls.
		return new JSON(data, options).deserialize(modelClass);
	}

	public static Node deserialize (String data, ParserOptions options) throws FormatException {
		// Passing ClassNode makes reqObject build a Node tree instead of mapping onto a model
		// class.
		return new JSON(data, options).deserialize(ClassNode);
	}

	/**
	 * Serializes a JSON object.
	 *
	 * @param obj Object to serialize.
	 * @param pretty Use pretty formatting with indentation and line breaks.
	 * @return String representing a JSON object.
	 */
	public static String serialize (Object obj, boolean pretty) {
		return serialize(obj, pretty ? SerializerOptions.DefaultPretty : SerializerOptions.Default);
	}

	public static String serialize (Object obj, SerializerOptions options) {
		// Closing a StringWriter has no effect, so its text can still be read afterwards; any
		// IOException is rethrown unchecked as a WrapException.
		try (StringWriter writer = new StringWriter()) {
			serialize(obj, options, writer);
			writer.flush();
			return writer.toString();
		} catch (IOException e) { throw new WrapException(e); }
	}

	public static void serialize (Object obj, SerializerOptions options, OutputStream out) throws IOException {
		// Closing the OutputStreamWriter also closes the caller's stream, so the stream cannot be
		// written to after this call returns.
		try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
			serialize(obj, options, writer);
			writer.flush();
		}
	}

	public static void serialize (Object obj, SerializerOptions options, Writer writer) throws IOException {
		// All writing happens inside the JSONSerializer constructor; the writer is neither flushed
		// nor closed here, so the caller keeps ownership of it.
		new JSONSerializer(obj, options, writer);
	}





	public static final Class<Node> ClassNode = Node.class;
	/**
	 * Public Value field of Mutable, used as the target Field for values that have no field of
	 * their own, such as the root or array elements. A lookup failure surfaces as a WrapException
	 * during class initialization.
	 */
	private static final Field WrapValueField;
	static {
		try { WrapValueField = Mutable.class.getField("Value");
		} catch (final NoSuchFieldException | SecurityException e) { throw new WrapException(e); }
	}


	/**
	 * Enables // line comments in skipWhitespace; nothing shown changes it from true.
	 */
	public boolean AllowComments = true;
	/**
	 * lastBool and lastString hold the result of the most recent successful tryBool or tryString,
	 * and callers read them straight after that call.
	 */
	private boolean lastBool;
	private String lastString;
	private final ParserOptions _options;

	private JSON (String input, ParserOptions options) throws FormatException {
		super(input);
		_options = Misc.notNull(options);
	}

	private <T> T deserialize (Class<T> modelClass) throws FormatException {
		try {
			// reqEnd after the root value rejects trailing content. An IllegalArgumentException,
			// for example from Field.set with a mismatched type or a duplicate key added to a
			// Node, becomes "Data error". Reflection failures on the model become "Model error".
			T obj = reqObjectWrapped(modelClass);
			reqEnd();
			return obj;
		} catch (final IllegalArgumentException e) { throw new FormatException("Data error", e);
		} catch (final IllegalAccessException | ExceptionInInitializerError | InstantiationException | InvocationTargetException | NoSuchMethodException e) { throw new FormatException("Model error", e); }
	}

	private <T> T reqObjectWrapped (Class<T> modelClass) throws FormatException, IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
		// A @Wrap class must have an accessible no-argument constructor and a public instance
		// field named JSON. The root value is parsed into that field using the field's declared
		// type.
		if (modelClass.isAnnotationPresent(Wrap.class)) {
			T wrapperObj = modelClass.getDeclaredConstructor().newInstance();
			try {
				Field jsonField = modelClass.getField("JSON");

				if (Misc.isStatic(jsonField)) throw new FormatException("JSON cannot be static");

				reqObject(jsonField.getType(), jsonField, wrapperObj);
			} catch (NoSuchFieldException e) {
				throw new FormatException("Invalid model, JSON field not found", e);
			}
			return wrapperObj;
		} else {
			// Without @Wrap, the value is parsed into a temporary Mutable through WrapValueField,
			// because reqObject only delivers results by setting a Field on an instance.
			final Mutable<T> wrap = new Mutable<>();
			reqObject(modelClass, WrapValueField, wrap);
			return wrap.Value;
		}
	}

	@SuppressWarnings("unchecked")
	private <T, V> void reqObject (Class<T> modelClass, Field field, Object jsonParseClassInstance) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, FormatException {
		// The Node check comes before the null check, so a JSON null becomes a Node of type
		// UNKNOWN rather than a null reference.
		if (modelClass == ClassNode) {
			Node n = new Node();
			reqNode(n);
			field.set(jsonParseClassInstance, n);
		}
		else if (tryNull()) {
			// With IgnoreInvalidValues, a null for a primitive target leaves the field at its
			// current value.
			if (!modelClass.isPrimitive()) {
				field.set(jsonParseClassInstance, null);
			} else if (!_options.IgnoreInvalidValues) throw new FormatException("Primitives cannot have null values ('" + field.getName() + "')");
		} else if (modelClass == boolean.class || modelClass == Boolean.class) {
			if (tryBool()) {
				field.set(jsonParseClassInstance, lastBool);
			} else if (!_options.IgnoreInvalidValues) throw new FormatException("Not a boolean value given for '" + field.getName() + "'");
		} else if (modelClass == String.class) {
			if (tryString()) {
				field.set(jsonParseClassInstance, lastString);
				lastString = null;
			} else if (!_options.IgnoreInvalidValues) throw new FormatException("Not a string value given for '" + field.getName() + "'");
		} else if (modelClass == Map.class) {
			reqToken('{');

			//Map<String, 'v'>

			final MapType mapTypeAnnotation = field.getAnnotation(MapType.class);
			// Map targets need @MapType on the field, because the value type cannot be read from
			// the field's erased type.
			if (mapTypeAnnotation == null) throw new FormatException("A @MapType is missing for a Map<String, ?>");

			final Class<V> mapType = (Class<V>)mapTypeAnnotation.value();
			final Map<String, V> map = new HashMap<>();

			// askToken only looks at the next token and does not consume it, which is why
			// reqToken('}') follows the loop. A trailing comma before '}' is therefore accepted.
			while (!askToken('}')) {
				String fieldName = reqString();
				reqToken(':');

				if (!_options.IgnoreInvalidValues && map.containsKey(fieldName)) throw new FormatException("'" + fieldName + "' is present twice");

				// Values go through reqObjectWrapped, so both @Wrap and plain value classes work.
				// With IgnoreInvalidValues a repeated key is still parsed, but putIfAbsent keeps
				// its first value.
				map.putIfAbsent(fieldName, reqObjectWrapped(mapType));

				if (!tryToken(',')) break;
			}

			reqToken('}');
			field.set(jsonParseClassInstance, map);
			return; //EARLY RETURN
		} else if (modelClass.isArray()) {
			reqToken('[');

			// int[] is read directly as number text, avoiding the per-element reflection path used
			// for other arrays.
			if (modelClass == int[].class) {
				final List<Integer> parsedValues = new LinkedList<>();
				while(!askToken(']')) {
					final String arrVal = reqNumberString();

					final Integer parsedVal = Misc.tryGetAsInt(arrVal);
					// When tryGetAsInt yields null under IgnoreInvalidValues, the element is
					// dropped, so the resulting array is shorter than the input list.
					if (parsedVal != null) {
						parsedValues.add(parsedVal);
					}
					else if (!_options.IgnoreInvalidValues) throw new FormatException("'" + arrVal + "' is an invalid value for array '" + field.getName() + "'");

					if (!tryToken(',')) break;
				}

				field.set(jsonParseClassInstance, Misc.toIntArray(parsedValues));
			} else {
				//Any other type
				var singleType = (Class<T>)modelClass.getComponentType();
				// Every other array type, including primitive ones such as long[], is parsed
				// element by element through reqObjectArray using the component type.
				reqObjectArray(singleType, field, jsonParseClassInstance);
			}

			reqToken(']');
		} else if (modelClass.isEnum()) {
			//Is the enum identified by name or code?
			if (tryString()) {
				//String

				try {
					// getField matches the constant's exact Java name, so the text is
					// case-sensitive and must equal what the serializer writes in name mode.
					Field enumField = modelClass.getField(lastString);

					if (enumField.isEnumConstant()) {
						field.set(jsonParseClassInstance, enumField.get(null));
					} else if (!_options.IgnoreInvalidValues) throw new FormatException("'" + lastString + "' is not an enum constant");
				} catch (NoSuchFieldException | SecurityException e) {
					if (!_options.IgnoreInvalidValues) throw new FormatException("'" + lastString + "' is not an enum constant");
				}
			} else {
				//Number

				String indexString = reqNumberString();
				// A number selects a constant by ordinal. For an enum with three constants, "1"
				// picks the second one, while "3" or "-1" fails the range check.
				Integer parsedVal = Misc.tryGetAsInt(indexString);

				if (parsedVal != null) {
					Object[] values = modelClass.getEnumConstants();
					if (parsedVal >= 0 && parsedVal < values.length) {
						field.set(jsonParseClassInstance, values[parsedVal]);
					} else if (!_options.IgnoreInvalidValues) throw new FormatException("'" + parsedVal + "' is an invalid index for enum '" + modelClass.getName() + "' (num " + values.length + " values)");
				} else if (!_options.IgnoreInvalidValues) throw new FormatException("'" + indexString + "' is an invalid value for enum '" + modelClass.getName() + "'");
			}
		} else if (modelClass.isPrimitive() || Number.class.isAssignableFrom(modelClass)) {
			// The number text is read up to the next delimiter and parsed according to the target
			// type. boolean never reaches here because it is matched earlier.
			String strNumber = reqNumberString();
			try {
				if (modelClass == int.class || modelClass == Integer.class) {
					// Integer.parseInt rejects text such as "1.5" or "3000000000" with a
					// NumberFormatException, handled by the catch below.
					Integer value = Integer.parseInt(strNumber);

					if (modelClass == int.class) {
						field.setInt(jsonParseClassInstance, value);
					} else field.set(jsonParseClassInstance, value);
				} else if (modelClass == long.class || modelClass == Long.class) {
					Long value = Long.parseLong(strNumber);

					if (modelClass == int.class) {
						field.setLong(jsonParseClassInstance, value);
					} else field.set(jsonParseClassInstance, value);
				} else if (modelClass == float.class || modelClass == Float.class) {
					Float value = Float.parseFloat(strNumber);

					if (field.getType() == float.class) {
						field.setFloat(jsonParseClassInstance, value);
					} else field.set(jsonParseClassInstance, value);
				} else if (modelClass == double.class || modelClass == Double.class) {
					Double value = Double.parseDouble(strNumber);

					if (field.getType() == double.class) {
						field.setDouble(jsonParseClassInstance, value);
					} else field.set(jsonParseClassInstance, value);
				} else {
					// short, byte, char and other Number subclasses end here. This is a
					// FormatException rather than a NumberFormatException, so IgnoreInvalidValues
					// does not suppress it.
					throw new FormatException("Cannot parse that yet ('" + field.getName() + "')");
				}
			} catch (final NumberFormatException e) {
				if (!_options.IgnoreInvalidValues) throw new FormatException("'" + strNumber + "' is an invalid value for '" + field.getName() + "'", e);
			}
		} else {
			reqToken('{');
			// The model needs an accessible no-argument constructor. The new instance is attached
			// to its parent before its own members are parsed.
			final T obj = modelClass.getDeclaredConstructor().newInstance();
			field.set(jsonParseClassInstance, obj);
			// Only public fields, inherited ones included, that are neither static nor final can
			// be targeted by a JSON key.
			final Map<String, Field> fields = MiscLINQ.toMap(Arrays.stream(modelClass.getFields()).filter(x -> {
				final int m = x.getModifiers();
				return !Modifier.isStatic(m) && !Modifier.isFinal(m);
			}), Field::getName);

			while (!askToken('}')) {
				final String fieldName = reqString();
				reqToken(':');
				// A key repeated in the input is parsed again, and the later value overwrites the
				// field.
				final Field modelField = fields.get(fieldName);

				if (modelField != null) {
					reqObject(modelField.getType(), modelField, obj);
				} else {
					if (_options.IgnoreUnknownFields) {
						// An unknown key's value is walked with a null Node, so it is consumed and
						// discarded whatever its shape.
						reqNode(null);
					} else throw new FormatException("Unknown field '" + fieldName + "' in " + modelClass.getName());
				}

				if (!tryToken(',')) break;
			}

			reqToken('}');
		}
	}

	private boolean tryNull () throws FormatException {
		if (tryTokens("null")) return true;

		return false;
	}

	/**
	 * On false, lastBool keeps its previous value.
	 */
	private boolean tryBool () throws FormatException {
		if (tryTokens("true")) {
			lastBool = true;
		} else if (tryTokens("false")) {
			lastBool = false;
		} else return false;

		return true;
	}

	/**
	 * Parses one value of any kind into n. When n is null the same grammar is walked and nothing
	 * is stored, which is how unknown fields are skipped.
	 */
	private void reqNode (Node n) throws FormatException {
		if (tryNull()) {
			if (n != null) n.setNull();
		} else if (tryBool()) {
			if (n != null) n.set(lastBool);
		} else if (tryString()) {
			if (n != null) n.set(lastString);
			lastString = null;
		} else if (tryToken('[')) {
			if (n != null) n.setArray();

			while (!askToken(']')) {
				Node arr;
				if (n == null) {
					arr = null;
				} else {
					arr = new Node();
					// The child is added before it is parsed, so element order matches the input
					// order.
					n.addElement(arr);
				}

				reqNode(arr);

				if (!tryToken(',')) break;
			}
			reqToken(']');

		} else if (tryToken('{')) {
			if (n != null) n.setObject();

			while (!askToken('}')) {
				final String fieldName = reqString();
				reqToken(':');

				Node node;
				if (n == null) {
					node = null;
				} else {
					node = new Node();
					// addField throws IllegalArgumentException for a repeated key, which
					// deserialize reports as a Data error. When n is null no duplicate check
					// happens.
					n.addField(fieldName, node);
				}
				reqNode(node);

				if (!tryToken(',')) break;
			}
			reqToken('}');
		} else {
			//Number
			final String str = reqNumberString();

			// Anything other than null, a boolean, a string, '[' or '{' is taken as number text.
			// "42" becomes NUMBER_LONG, while "4.2e1" and "9223372036854775808" (too large for a
			// long) fall back to double. With n null the text is consumed without parsing, so
			// invalid text goes unnoticed.
			if (n != null) {
				try {
					final long l = Long.parseLong(str);
					n.set(l);
				} catch (final NumberFormatException e) {
					try {
						final double d = Double.parseDouble(str);
						n.set(d);
					} catch (final NumberFormatException e2) {
						throw new FormatException("Could not parse '" + str + "'", e2);
					}
				}
			}
		}
	}

	private boolean tryString () throws FormatException {
		// askToken leaves the quote in place for reqString to require it.
		if (askToken('"')) {
			lastString = reqString();
		} else return false;

		return true;
	}

	private String reqNumberString () throws FormatException {
		// Whitespace and comments are skipped first; trim then removes the trailing spaces that
		// the delimiter scan includes.
		skipWhitespace();

		return reqString_number().trim();
	}

	private String reqString () throws FormatException {
		reqToken('"');
		final String str = readString();
		reqNextChar('"');
		return str;
	}

	/**
	 * Takes raw text from the cursor up to the nearest ',', ']' or '}'. For "[12 , 3]" with the
	 * cursor on '1', the comma at index 4 is nearest, giving "12 ". Nothing here checks that the
	 * text is numeric.
	 */
	private String reqString_number () throws FormatException {
		final int idxComma = input.indexOf(',', pos);
		final int idxArrayBracket = input.indexOf(']', pos);
		final int idxObjBracket = input.indexOf('}', pos);

		final int nearestIndex = Math.min(idxComma == -1 ? Integer.MAX_VALUE : idxComma, Math.min(idxArrayBracket == -1 ? Integer.MAX_VALUE : idxArrayBracket, idxObjBracket == -1 ? Integer.MAX_VALUE : idxObjBracket));
		final String str;

		if (nearestIndex == Integer.MAX_VALUE) {
			str = input.substring(pos);
			// With no delimiter left, the rest of the input is taken and the cursor moves to its
			// last character.
			pos = input.length() - 1;
		} else {
			str = input.substring(pos, nearestIndex);
			// Sets the cursor one before the delimiter; the nextChar below advances onto it,
			// leaving the delimiter for the caller's token checks.
			pos = nearestIndex - 1;
		}

		nextChar();

		return str;
	}

	/**
	 * Reads string content from the current lookahead up to the next unescaped quote, which is
	 * left for reqString's reqNextChar. The escaped flag records a preceding backslash for exactly
	 * one following character.
	 */
	private String readString () throws FormatException {
		final StringBuilder sb = new StringBuilder();
		boolean escaped = false;

		while (true) {
			switch (lookaheadChar) {
			case '"':
				if (escaped) {
					sb.append('"');
					escaped = false;
				} else return sb.toString();
				break;
			case '\\':
				if (escaped) {
					sb.append('\\');
					escaped = false;
				} else escaped = true;
				break;
			case 'n':
				if (escaped) {
					sb.append('\n');
					escaped = false;
				} else sb.append('n');
				break;
			case 't':
				if (escaped) {
					sb.append('\t');
					escaped = false;
				} else sb.append('t');
				break;
			case 'r':
				if (escaped) {
					sb.append('\r');
					escaped = false;
				} else sb.append('r');
				break;
			default:
				if (escaped) {
					if (lookaheadChar == '/') {
						sb.append('/');
					} else if (lookaheadChar == 'b') {
						sb.append('\b');
					} else if (lookaheadChar == 'f') {
						sb.append('\f');
					} else if (lookaheadChar == 'u') {
						int code = 0;
						for (int i = 0; i < 4; i++) {
							nextChar();
							final int digit = Character.digit(lookaheadChar, 16);
							if (digit < 0) throw new FormatException("Invalid unicode escape sequence");
							code = code * 16 + digit;
						}
						// Each escape yields one UTF-16 unit, so a character outside the basic
						// plane needs two consecutive escapes forming a surrogate pair.
						sb.append((char)code);
					} else throw new FormatException("Unknown escape sequence '\\" + lookaheadChar + "'");
				} else sb.append(lookaheadChar);
				// Reset for both the plain-character and escaped-character cases handled in this
				// branch.
				escaped = false;
				break;
			}

			nextChar();
		}
	}

	@Override
	protected boolean skipWhitespace () throws FormatException {
		if (endReached) return false;

		boolean isComment = false;

		while (true) {
			boolean skip = isComment || Character.isWhitespace(lookaheadChar);

			if (isComment) {
				if (lookaheadChar == '\n') isComment = false;
			} else if (AllowComments && lookaheadChar == '/' && input.startsWith("//", pos)) {
				isComment = true;
				skip = true;
			}

			if (skip) {
				if (!nextChar()) return false;
			} else return true;
		}
	}

	/**
	 * Elements are collected into a list first because the count is unknown until ']'.
	 * Array.newInstance then builds an array of the component type, and Array.set unboxes values
	 * for primitive component types.
	 */
	private <T> void reqObjectArray (Class<T> type, Field field, Object jsonParseClassInstance) throws IllegalArgumentException, IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException, FormatException {
		final List<T> objects = new LinkedList<>();

		while (!askToken(']')) {
			T obj = reqObjectWrapped(type);
			objects.add(obj);
			if (!tryToken(',')) break;
		}

		final Object arr = Array.newInstance(type, objects.size());
		int i = 0;
		for (final T obj : objects) Array.set(arr, i++, obj);
		field.set(jsonParseClassInstance, arr);
	}



	/**
	 * Writes one value entirely from its constructor. _left is the current indentation prefix:
	 * indent() extends it and returns the old one, and each container restores it before writing
	 * its closing bracket.
	 */
	static final class JSONSerializer {
		private final Writer _writer;
		private final SerializerOptions _options;

		private String _left = "";

		private JSONSerializer (Object obj, SerializerOptions options, Writer writer) throws IOException {
			_options = options;
			_writer = writer;

			try {
				try {
					serialize(obj);

					// Pretty_TrailingLineBreak only has an effect together with Pretty.
					if (_options.Pretty && _options.Pretty_TrailingLineBreak) writer.append('\n'); //Add a trailing line-break
				} catch (WrapException e) {
					// Failures from stream lambdas arrive wrapped in WrapException. They are
					// passed to the unwrap helpers for IllegalArgumentException and
					// IllegalAccessException, and an IllegalAccessException reaching the outer
					// catch is rethrown as IllegalArgumentException.
					e.tryUnwrap(IllegalArgumentException.class);
					throw e.unwrap(IllegalAccessException.class);
				}
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException("Cannot serialize", e);
			}
		}

		/**
		 * The returned flag feeds serializeArray's lastNeedsNewline. serializeKeyValues sets it
		 * for non-empty objects; null and scalars give false.
		 */
		private boolean serialize (Object obj) throws IOException, IllegalAccessException {
			if (obj == null) {
				_writer.append("null");
				return false;
			}

			final Class<?> type = obj.getClass();

			// An exact class match, so a subclass of Node falls through to general object
			// handling.
			if (type == ClassNode) {
				final Node n = (Node)obj;

				switch (n.getType()) {
				case UNKNOWN:
					return serialize(null);
				case ARRAY:
					return serializeArray(type, n.elements.iterator());
				case OBJECT:
					return serializeMap(n.fields);
				default:
					// BOOL, STRING and number nodes hold boxed values that serialize as ordinary
					// scalars.
					return serialize(n.getValue());
				}
			} else if (Number.class.isAssignableFrom(type) || type == boolean.class || type == Boolean.class) {
				// Boxed numbers and Boolean print via toString, so a Long 5 gives 5 and a Double
				// 1.0 gives 1.0.
				_writer.append(obj.toString());
			} else if (type.isArray()) {
				// Primitive and object arrays are both read through Array.get, which boxes
				// primitives, so each element goes back through serialize.
				return serializeArray(type, new SkippingIterator<Object>() {
					final int _length = Array.getLength(obj);
					int _i;

					@Override
					protected Object findNextElement () {
						if (_i >= _length) {
							// Signals the end to SkippingIterator; the null returned alongside is
							// not an element.
							onEndReached();
							return null;
						}

						return Array.get(obj,  _i++);
					}
				});
			} else {
				if (type == String.class) {
					serializeString((String)obj);
				} else if (type.isEnum()) {
					final Enum<?> e = (Enum<?>)obj;

					// Writes the ordinal, matching the parser's index path for enums.
					if (_options.EnumsAsNumbers) {
						_writer.append(Integer.toString(e.ordinal()));
					} else {
						serializeString(e.name());
					}
				} else {
					// Maps are checked before @Wrap, so a Map subclass carrying @Wrap is still
					// written as a map.
					if (obj instanceof Map) {
						return serializeMap((Map<?, ?>)obj);
					}
					else if (type.isAnnotationPresent(Wrap.class)) {
						try {
							// A @Wrap object is written as the bare value of its public JSON
							// field.
							return serialize(type.getField("JSON").get(obj));
						} catch (NoSuchFieldException e) { throw new IllegalArgumentException("Invalid model, JSON field not found", e); }
					}
					else return serializeObj(type, obj);
				}
			}

			return false;
		}

		private void serializeString (String str) throws IOException {
			_writer.append('"');
			_writer.append(sanitizeString(str));
			_writer.append('"');
		}

		/**
		 * Backslashes are doubled first. Otherwise the backslashes inserted for tab, CR, LF and
		 * quote would be doubled again, turning a tab into \\t.
		 */
		private static String sanitizeString (String s) {
			return
					s.replace("\\", "\\\\")
					.replace("\t", "\\t")
					.replace("\r", "\\r")
					.replace("\n", "\\n")
					.replace("\"", "\\\"")
				;
		}

		/**
		 * Elements stay on one line, separated by ", " when Pretty. Pretty output of an array
		 * holding {"a":1} is "[{", newline, eight spaces, "\"a\": 1", newline, four spaces, "}",
		 * newline, "]".
		 */
		private boolean serializeArray (Class<?> type, Iterator<? extends Object> iter) throws IOException, IllegalAccessException {
			final String oldLeft = indent();

			_writer.append('[');

			boolean lastNeedsNewline = false;
			boolean first = true;

			while (iter.hasNext()) {
				if (first) first = false;
				else {
					if (_options.Pretty) _writer.append(", ");
					else _writer.append(',');
				}

				lastNeedsNewline = serialize(iter.next());
			}

			// Restored before the closing bracket, so the bracket lines up with the array's own
			// indentation.
			_left = oldLeft;

			if (_options.Pretty && lastNeedsNewline) {
				_writer.append('\n');
				_writer.append(_left);
			}

			_writer.append(']');

			return first;
		}

		private boolean serializeMap (Map<?, ?> map) throws IOException, IllegalAccessException {
			// Keys appear in the map's own iteration order. The string-key check runs lazily as
			// serializeKeyValues consumes the stream, so part of the map may already be written
			// before a non-string key fails.
			final Stream<Pair<String, Object>> iter = map.entrySet().stream()
									.map(x -> {
										final Object key = x.getKey();
										if (key instanceof String) return new Pair<String, Object>((String)key, x.getValue());
										throw new WrapException(new IllegalArgumentException("Can only serialize maps with string keys"));
									});

			return serializeKeyValues(iter);
		}

		private boolean serializeObj (Class<?> type, Object obj) throws IOException, IllegalAccessException {
			// getFields returns public fields, inherited ones included. Static fields are dropped,
			// and final instance fields are still written.
			Stream<Pair<String, Object>> iter = Stream.of(type.getFields())
											.filter(x -> !Misc.isStatic(x))
											.map(x -> {
												try {
													final Object objVal = x.get(obj);
													if (!_options.SerializeNullFields && objVal == null) return null; //SKIP the value

													return new Pair<String, Object>(x.getName(), objVal);
												} catch (IllegalAccessException e) { throw new WrapException(e); }
											});

			// Null pairs only appear when SerializeNullFields is false; they mark skipped null
			// fields.
			if (!_options.SerializeNullFields) {
				iter = iter.filter(x -> x != null);
			}

			return serializeKeyValues(iter);
		}

		private String indent () {
			final String oldLeft = _left;
			if (_options.Pretty) _left += "    ";
			return oldLeft;
		}

		/**
		 * Pretty output for one pair a=1 is "{", newline, four spaces, "\"a\": 1", newline, "}".
		 * Compact output is {"a":1}. An empty stream gives "{}" in both modes and returns false.
		 */
		private boolean serializeKeyValues (Stream<Pair<String, Object>> keyValues) throws IOException, IllegalAccessException {
			_writer.append('{');

			final String oldLeft = indent();

			boolean first = true;
			for (final Pair<String, Object> keyValue : MiscLINQ.iter(keyValues)) {
				if (first) first = false;
				else _writer.append(',');

				if (_options.Pretty) {
					_writer.append('\n');
					_writer.append(_left);
				}

				serializeString(keyValue.V1);

				if (_options.Pretty) _writer.append(": ");
				else _writer.append(':');

				serialize(keyValue.V2);
			}

			_left = oldLeft;

			// Empty objects get no line break, so they stay "{}".
			if (!first && _options.Pretty) {
				_writer.append('\n');
				_writer.append(_left);
			}

			_writer.append('}');

			return !first;
		}
	}



	/** Wrapper class that will represent the content of the JSON. */
	public static class Node {
		/**
		 * A new Node starts as UNKNOWN with no value, the same state as JSON null.
		 */
		private NodeType type = NodeType.UNKNOWN;
		private Object value;

		/**
		 * elements is created only by setArray and fields only by setObject. Each call replaces
		 * the collection with a new empty one.
		 */
		private List<Node> elements;
		private Map<String, Node> fields;

		public void setNull () {
			type = NodeType.UNKNOWN;
			value = null;
		}

		public void set (final boolean b) {
			type = NodeType.BOOL;
			value = b ? Boolean.TRUE : Boolean.FALSE;
		}

		public void set (final String s) {
			type = NodeType.STRING;
			value = s;
		}

		public void set (final long l) {
			type = NodeType.NUMBER_LONG;
			value = l;
		}

		public void set (final double d) {
			type = NodeType.NUMBER_DOUBLE;
			value = d;
		}

		/**
		 * Calling this again discards any elements already added.
		 */
		public void setArray () {
			type = NodeType.ARRAY;
			elements = new LinkedList<>();
			value = null;
		}

		public void setObject () {
			type = NodeType.OBJECT;
			fields = new HashMap<>();
			value = null;
		}

		public void addElement (Node element) {
			if (type != NodeType.ARRAY) throw new IllegalStateException("Can only add elements to arrays");
			elements.add(element);
		}

		public void addField (String name, Node node) {
			if (type != NodeType.OBJECT) throw new IllegalStateException("Can only add fields to objects");
			// A repeated name is rejected and the existing child kept.
			final var existingElement = fields.putIfAbsent(name, node);
			if (existingElement != null) throw new IllegalArgumentException("Node '" + name + "' already exists");
		}

		public Node tryGetField (String name) {
			// Returns null both for a non-object node and for a missing name.
			if (type != NodeType.OBJECT) return null;
			return fields.get(name);
		}

		/**
		 * On a node that is not an object, this first turns it into an empty object, discarding
		 * whatever it held. It then adds a child of type UNKNOWN under the name.
		 */
		public Node getOrAddField (String name) {
			var field = tryGetField(name);
			if (field != null) return field;

			field = new Node();
			field.setNull();

			if (getType() != NodeType.OBJECT) setObject();

			addField(name, field);

			return field;
		}

		public NodeType getType () {
			return type;
		}

		public Object getValue () {
			return value;
		}

		public Iterator<Node> iterArray () {
			if (type != NodeType.ARRAY) throw new IllegalStateException("Node is not an array");
			return elements.iterator();
		}

		public Stream<Node> streamArray () {
			return elements.stream();
		}

		public Set<Map.Entry<String, Node>> getFields () {
			if (type != NodeType.OBJECT) throw new IllegalStateException("Node is not an object");
			return fields.entrySet();
		}

		/**
		 * Works only for OBJECT and ARRAY; every other type throws.
		 */
		public int size () {
			if (type == NodeType.OBJECT) {
				return fields.size();
			}

			if (type == NodeType.ARRAY) {
				return elements.size();
			}

			throw new IllegalStateException("Can only get size of an object or array");
		}

		public long getAsLong (long defVal) {
			switch (type) {
			case NUMBER_LONG:
				return (Long)value;
			case NUMBER_DOUBLE:
				// Truncates toward zero: 3.9 gives 3 and -3.9 gives -3.
				return ((Double)value).longValue();
			default:
				return defVal;
			}
		}

		public double getAsDouble (double defVal) {
			switch (type) {
			case NUMBER_LONG:
				// A long widens to double here, so values beyond 2^53 may lose precision.
				return (Long)value;
			case NUMBER_DOUBLE:
				return (Double)value;
			default:
				return defVal;
			}
		}

		public String getAsString (String defVal) {
			switch (type) {
			case BOOL:
				return ((Boolean)value).toString();
			case STRING:
				return (String)value;
			case NUMBER_LONG:
				return ((Long)value).toString();
			case NUMBER_DOUBLE:
				// Double.toString always shows a fraction or exponent, so 2.0 gives "2.0".
				return ((Double)value).toString();
			default:
				return defVal;
			}
		}

		public boolean getAsBool (boolean defVal) {
			switch (type) {
			case BOOL:
				return (Boolean)value;
			case NUMBER_LONG:
				// Numbers map to false only when zero, so 0.5 gives true.
				return ((Long)value) != 0L;
			case NUMBER_DOUBLE:
				return ((Double)value) != 0d;
			default:
				return defVal;
			}
		}

	}

	/**
	 * Default, DefaultMinimal and DefaultPretty are shared static instances with public mutable
	 * fields, so changing one affects every later call that passes it.
	 */
	public static class SerializerOptions {
		public static final SerializerOptions Default = new SerializerOptions();
		public static final SerializerOptions DefaultMinimal = new SerializerOptions();
		public static final SerializerOptions DefaultPretty = new SerializerOptions();

		static {
			DefaultPretty.Pretty = true;

			// DefaultMinimal is compact, skips null fields and writes enums as ordinals. Its
			// Pretty_TrailingLineBreak setting changes nothing because Pretty stays false.
			DefaultMinimal.SerializeNullFields = false;
			DefaultMinimal.Pretty_TrailingLineBreak = false;
			DefaultMinimal.EnumsAsNumbers = true;
		}

		/**
		 * Pretty formatting?
		 */
		public boolean Pretty = false;

		/**
		 * Are enums serialized as numbers?
		 */
		public boolean EnumsAsNumbers = false;

		/**
		 * Should fields with null values be serialized?
		 */
		public boolean SerializeNullFields = true;

		/**
		 * End with a trailing line break (only applies if "Pretty" is enabled)?
		 */
		public boolean Pretty_TrailingLineBreak = true;
	}

	/**
	 * Default ignores unknown fields and rejects invalid values. Strict also rejects unknown
	 * fields. Lax ignores both unknown fields and invalid values.
	 */
	public static class ParserOptions {
		public static final ParserOptions Default = new ParserOptions();
		public static final ParserOptions Strict = new ParserOptions();
		public static final ParserOptions Lax = new ParserOptions();

		static {
			Lax.IgnoreInvalidValues = true;

			Strict.IgnoreUnknownFields = false;
		}

		/**
		 * Ignore unknown fields?
		 */
		public boolean IgnoreUnknownFields = true;

		/**
		 * Replace unparseable fields to field defaults?
		 */
		public boolean IgnoreInvalidValues = false;
	}

}
