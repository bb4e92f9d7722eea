package com.bellavio.helpers;

/**
 * Two fixed values, e.g. for returning two results at once; the immutable twin of MutablePair.
 */
public final class Pair<A,B> {
	/**
	 * Either value may be null; final fixes the references, not the objects they point to.
	 */
	public final A V1;
	public final B V2;

	public Pair(A value1, B value2) {
		V1 = value1;
		V2 = value2;
	}
}
