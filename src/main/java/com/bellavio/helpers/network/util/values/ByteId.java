/*
 * A ByteValue subtype that adds nothing and streams one unsigned byte.
 */
package com.bellavio.helpers.network.util.values;

public class ByteId extends ByteValue {
	
}
