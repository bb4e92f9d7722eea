package com.bellavio.helpers;

/**
 * Escapes text that is shown inside the html of Swing labels and tooltips.
 */
public final class HtmlEscape {
	private HtmlEscape() { }

	/**
	 * Escapes the five characters html treats as markup or quotes, so the text can't open tags or
	 * end attributes; all others pass through.
	 */
	public static String sanitizeForLabel(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
