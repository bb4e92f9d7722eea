/*
 * Returns the base path first, then the base concatenated with each suffix, in argument order.
 */
package com.bellavio.iogame;

import java.util.ArrayList;
import java.util.List;

public final class ClassPath {
	private ClassPath() {
	}

	public static List<String> build(String base, String... subs) {
		List<String> list = new ArrayList<>();
		list.add(base);
		for (String sub : subs)
			list.add(base + sub);
		return list;
	}
}
