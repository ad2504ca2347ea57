package com.belnenia.dirxml.repomanager.views;

public class TextTools {

	private final static String nl = System.getProperty("line.separator");

	/**
	 * Breaks the text between words so that no line is longer than width; a longer word keeps a
	 * line of its own. Existing line breaks stay.
	 */
	public static String wordWrap(String text, int width) {
		StringBuilder wrapped = new StringBuilder();
		for (String paragraph: text.split("\r?\n", -1)) {
			if (wrapped.length() > 0)
				wrapped.append(nl);
			int lineLength = 0;
			for (String word: paragraph.trim().split("\\s+")) {
				if (lineLength > 0 && lineLength + 1 + word.length() > width) {
					wrapped.append(nl);
					lineLength = 0;
				}
				else if (lineLength > 0) {
					wrapped.append(' ');
					lineLength++;
				}
				wrapped.append(word);
				lineLength += word.length();
			}
		}
		return wrapped.toString();
	}
}
