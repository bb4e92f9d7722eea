/*
 * Splits a console line into an action word and arguments, handling double quotes and backslash
 * escapes, and keeps both in a fixed pair with a readable form.
 */
package com.bellavio.iogame;

import com.bellavio.helpers.Misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsoleCommand {
	public final String Action;
	public final String[] Params;

	public ConsoleCommand(String command, String[] params) {
		Action = Misc.notNull(command);
		Params = Misc.notNull(params);
	}

	public String pretty() {
		return Action + " (" + String.join(", ", Arrays.asList(Params)) + ")";
	}

	@Override
	public String toString() {
		return "ConsoleCommand(" + pretty() + ")";
	}

	/**
	 * The action is the text before the first space, or the whole line. Arguments start one
	 * character later. Example: `say a "b c" d` gives action "say" and the args "a", "b c" and
	 * "d".
	 */
	public static ConsoleCommand parse(String line) {
		final int length = line.length();

		int firstSpace = line.indexOf(' ');
		String cmd = firstSpace == -1 ? line : line.substring(0, firstSpace);
		if (firstSpace == -1)
			firstSpace = line.length();

		boolean quoted = false;
		boolean slashed = false;
		String currentArg = null;
		List<String> args = new ArrayList<>();

		for (int i = firstSpace + 1; i < length; ++i) {
			char c = line.charAt(i);

			switch (c) {
				case '"':
					// An escaped quote is kept literally. If it starts an argument, that argument
					// is unquoted, so the next space ends it.
					if (slashed) { // "\""
						if (currentArg == null) {
							currentArg = "\"";
							quoted = false;
						} else
							currentArg += '"';
						slashed = false;
					} else if (currentArg == null) // new arg
					{
						currentArg = "";
						quoted = true;
					} else // quoted arg end
					{
						args.add(currentArg);
						currentArg = null;
						quoted = false;
					}
					break;
				case '\\':
					if (slashed) {
						if (currentArg == null) {
							currentArg = "\\";
							quoted = false;
						} else
							currentArg += '\\';
						slashed = false;
					} else
						slashed = true;
					break;
				case ' ':
					if (currentArg != null) {
						if (quoted)
							currentArg += c;
						else {
							args.add(currentArg);
							currentArg = null;
						}
					}
					// A space clears a pending backslash, so a backslash directly before a space
					// is dropped.
					slashed = false;
					break;
				default:
					slashed = false;
					if (currentArg == null) {
						currentArg = "" + c;
						quoted = false;
					} else
						currentArg += c;
					break;
			}
		}

		// An argument still open at the end is kept, even a quoted one with no closing quote.
		if (currentArg != null)
			args.add(currentArg);

		return new ConsoleCommand(cmd, args.toArray(new String[args.size()]));
	}
}
