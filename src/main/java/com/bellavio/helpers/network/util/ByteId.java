/*
 * ByteValue subtype with no members of its own.
 */
package com.bellavio.helpers.network.util;

public class ByteId extends ByteValue {
}
