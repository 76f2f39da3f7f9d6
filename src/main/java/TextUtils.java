/*
 * Static text helpers for splitting on a character, filling placeholders, a rough email check,
 * size formatting and width-based word wrapping against a Font. wrapText and wrapTextLines call
 * nextLine once per output line and share a one-element int array as the cursor into the text.
 * nextLine pulls tokens with nextToken, strips them with firstField and measures them, moving the
 * cursor back when a word does not fit. Each line is returned as a ValueHolder whose items are its
 * words, whose count is its pixel width and whose enabled flag marks a line ended by a newline or
 * the end of the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtils {

	public static int unitCount;
	public static int unitTotal;


	/**
	 * Empty fields are kept: "a;;b" gives {"a", "", "b"}, a trailing separator adds a final "",
	 * and empty text gives {""}.
	 */
	public static String[] split(String text, char separator) {
		Vector temp = new Vector();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				temp.addElement(buf.toString());
				buf.setLength(0);
			} else {
				buf.append(text.charAt(i));
			}
		}
		temp.addElement(buf.toString());
		temp.trimToSize();
		String[] result = new String[temp.size()];
		for (int i = 0; i < result.length; i++) {
			result[i]
			         = (String)temp.elementAt(i);
		}
		return result;
	}

	/**
	 * Replaces the first occurrence of "key" by "result".
	 * 
	 * @param source
	 *            : String where to search for "key"
	 * @param key
	 *            : String to be replaced
	 * @param result
	 *            : String to replace "key"
	 * @return: String with the first "key" replaced with "result"
	 */

	public static String replaceFirst(String _source, String key,
			String result) {
		return replaceSegments(_source, key, result, true);
	}

	/**
	 * With deleteLine true only the first match is replaced; with false every non-overlapping
	 * match is. An empty key or replacement returns the source unchanged. "%s and %s" with key
	 * "%s" and result "x" gives "x and %s".
	 */
	private static String replaceSegments(String _source, String key,
			String result, boolean deleteLine) {
		StringBuffer outBuf = new StringBuffer();
		boolean isMatch = false;
		boolean replaced = false;
		if (result.length() == 0 || key.length() == 0)
			return _source;
		for (int i = 0; i < _source.length(); i++) {
			char c;
			if ((c = _source.charAt(i)) == key.charAt(0) && !replaced) {
				for (int j = 0; j < key.length(); j++) {
					if (i + j >= _source.length()
							|| _source.charAt(i + j) != key.charAt(j)) {
						isMatch = false;
						break;
					} else
						isMatch = true;
				}
				if (isMatch) {
					replaced = deleteLine;
					isMatch = false;
					outBuf.append(result);
					i += (key.length() - 1); // skip the rest of the matched key
				} else {
					outBuf.append(c);
				}
			} else {
				outBuf.append(c);
			}
		}
		return outBuf.toString();
	}

	/**
	 * Only checks that '@' and '.' are present and that no ',', '#' or '!' appears; a null address
	 * throws NullPointerException.
	 */
	public static boolean isValidEmail(String email) {
		boolean isValid = true;

		// invalid unless containing '@' and '.'
		if (email.indexOf("@") == -1 || email.indexOf(".") == -1) {
			isValid = false;
		}
		// invalid if containing commas
		if (email.indexOf(",") > -1) {
			isValid = false;
		}
		// invalid if containing '#'
		if (email.indexOf("#") > -1) {
			isValid = false;
		}
		// invalid if containing '!'
		if (email.indexOf("!") > -1) {
			isValid = false;
		}

		return isValid;
	}

	public static ValueHolder[] wrapText(String text, Font font, int width)
			throws IllegalArgumentException {
		Vector retval = new Vector();
		if (text == null || font == null || width < 0) {
			throw new IllegalArgumentException("text=" + text + " font="
					+ font + " lineWidth=" + width);
		}
		int[] textCursor = new int[] { 0 };
		// The do-while always yields at least one line, so empty text gives one empty line.
		do {
			retval.addElement(nextLine(text, font, width, textCursor, false));
		} while (!isAtEnd(text, textCursor[0]));

		ValueHolder[] result = new ValueHolder[retval.size()];
		retval.copyInto(result);
		return result;
	}

	public static ValueHolder[] wrapTextLines(String text, Font font,
			int width, int numLines) throws IllegalArgumentException {
		if (text == null || font == null || width < 0 || numLines < 0) {
			throw new IllegalArgumentException();
		}
		Vector retval = new Vector();
		int[] textCursor = new int[] { 0 };
		// numLines 0 gives an empty array; only line numLines-1 reserves room for a trailing "..".
		for (int lineCount = 0; !isAtEnd(text, textCursor[0]); lineCount++) {
			if (lineCount >= numLines)
				break;
			retval.addElement(nextLine(text, font, width, textCursor,
					(lineCount == numLines - 1)));
		}

		ValueHolder[] result = new ValueHolder[retval.size()];
		retval.copyInto(result);
		return result;
	}

	private static boolean isAtEnd(String text, int textCursorAtZero) {
		return textCursorAtZero >= text.length();
	}

	private static ValueHolder nextLine(String text, Font font, int width,
			int[] textCursorAtZero, boolean isLastLine) {
		ValueHolder val = new ValueHolder();
		Vector line = new Vector();
		int lineWidth = 0;
		while (true) {
			int oldCursor = textCursorAtZero[0];
			String token = nextToken(text, textCursorAtZero);
			String word = firstField(token);
			int tokenWidth = textWidth(word, font);
			// Only a line's first word is truncated; later words that don't fit move whole to the
			// next line.
			if (tokenWidth > width && line.size() == 0) {
				// a single word wider than the line is truncated to fit; the rest of it starts the next line
				textCursorAtZero[0] = oldCursor + word.length();
				line.addElement(truncateToWidth(word, font, width,
						textCursorAtZero, isLastLine));
				lineWidth += width;
				break;
			}
			// leave room for ellipsis if needed
			if (isLastLine && textCursorAtZero[0] < text.length()) {
				tokenWidth = textWidth(word + "..", font);
			}
			if (lineWidth + tokenWidth > width) {
				// restore cursor, that didn't fit
				textCursorAtZero[0] = oldCursor;
				break;
			} else {
				line.addElement(word);
			}
			// The line ends after a token closed by a newline or reaching the end of text, and
			// then the word's width is added without a space.
			if (endsWithNewline(token) || textCursorAtZero[0] == text.length()) {
				lineWidth += textWidth(word, font);
				val.enabled = true;
				break;
			} else {
				lineWidth += textWidth(word + ' ', font);
			}
		}
		if (isLastLine && textCursorAtZero[0] < text.length()) {
			line.addElement("..");
		}
		val.items = new String[line.size()];
		line.copyInto(val.items);
		val.count = lineWidth;
		return val;
	}

	private static boolean endsWithNewline(String token) {
		return token.endsWith("\n") || token.endsWith("\\n");
	}

	/**
	 * Tokens include their closing space or newline; a missing delimiter counts as the last
	 * character, so the final token runs to the end. When a backslash comes first the token also
	 * takes the next character: for a, b, backslash, n, c, d from cursor 0, the token is the first
	 * four characters and the cursor moves to 4.
	 */
	private static String nextToken(String text, int[] textCursorAtZero) {

		int indexNextSpace = (text.indexOf(' ', textCursorAtZero[0]) != -1) ? text
				.indexOf(' ', textCursorAtZero[0])
				: text.length() - 1;
		int nextNewline = (text.indexOf('\n', textCursorAtZero[0]) != -1) ? text
				.indexOf('\n', textCursorAtZero[0])
				: text.length() - 1;
		int nextBackslash = (text.indexOf('\\', textCursorAtZero[0]) != -1) ? text
				.indexOf('\\', textCursorAtZero[0])
				: text.length() - 1;
		boolean subst = false;
		if (nextBackslash < indexNextSpace && nextBackslash < nextNewline) {
			subst = true;
		}
		int end = Math.min(Math.min(indexNextSpace, nextNewline),
				nextBackslash) + 1;
		String token = (subst) ? text.substring(textCursorAtZero[0], end + 1)
				: text.substring(textCursorAtZero[0], end);
		textCursorAtZero[0] = (subst) ? end + 1 : end;
		return token;
	}

	private static String truncateToWidth(String word, Font font, int width,
			int[] textCursorAtZero, boolean isLastLine) {
		char[] wordChars = word.toCharArray();
		int indexNextSpace = wordChars.length;
		// Drops characters from the end while the prefix, plus ".." on a last line, is too wide,
		// keeping at least one; each drop moves the cursor back so the dropped characters start
		// the next line.
		while (indexNextSpace > 1 && charsWidth(wordChars, font, indexNextSpace)
				+ (isLastLine ? font.stringWidth("..") : 0) > width) {
			indexNextSpace--;
			textCursorAtZero[0]--; // push some text back
		}
		return new String(wordChars, 0, indexNextSpace);
	}

	private static int textWidth(String word, Font font) {
		return font.stringWidth(word);
	}

	private static int charsWidth(char[] wordChars, Font font,
			int indexNextSpace) {
		return font.charsWidth(wordChars, 0, indexNextSpace);
	}

	/**
	 * Text that fits is returned as is; otherwise characters are cut until it fits the width less
	 * the ".." width, then ".." is appended.
	 */
	public static String ellipsize(String text, Font font, int width) {
		int idx = text.length();
		if (font.stringWidth(text) > width) {
			int dotWidth = font.stringWidth("..");
			width -= dotWidth;
			while (font.stringWidth(text) > width) {
				idx--;
				text = text.substring(0, idx);
			}
			text += "..";
		}
		return text;
	}

	/**
	 * One decimal, truncated: 2,345,678 gives "2.3MB" and 1,500 gives "1.5KB". Exactly 1,000,000
	 * is not over 1 and gives "1000.0KB".
	 */
	public static String formatSize(int count) {
		if (count / 1000000.0 > 1) {
			double data = count / 100000 / 10.0; // integer division truncates to one decimal
			String roundVal = Double.toString(data);
			return roundVal + "MB";
		} else {
			double data = count / 100 / 10.0; // integer division truncates to one decimal
			String roundVal = Double.toString(data);
			return roundVal + "KB";
		}
	}

	/**
	 * Cuts at the first backslash without trimming; otherwise trims, which drops a token's closing
	 * space or newline.
	 */
	private static String firstField(String value) {
		int cursor = value.indexOf('\\');
		value = (cursor != -1) ? value.substring(0, cursor) : value.trim();
		return value;
	}

	/**
	 * Every %s is filled before any %d, each argument taking the first placeholder left: {"Ann"}
	 * and {3} on "%s has %d" give "Ann has 3". An empty string argument leaves its %s for the next
	 * one.
	 */
	public static String formatArgs(String[] args, int[] intargs, String text) {
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				text = replaceFirst(text, "%s", args[i]);
			}
		}
		if (intargs != null && intargs.length > 0) {
			for (int i = 0; i < intargs.length; i++) {
				text = replaceFirst(text, "%d", Integer.toString(intargs[i]));
			}
		}
		return text;
	}

	/**
	 * "a;b;c" gives "a,b,c".
	 */
	public static String joinWithCommas(String usernames) {
		String[] parts = split(usernames, ';');
		StringBuffer sb = new StringBuffer();
		for (int i = 0, items = parts.length; i < items; i++) {
			if (i == 0) {
				sb.append(parts[i]);
			} else {
				sb.append(",");
				sb.append(parts[i]);
			}
		}
		usernames = "";
		return sb.toString();
	}

}
