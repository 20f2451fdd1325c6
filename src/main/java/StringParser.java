/*
 * Splits a string at any character of a delimiter set, skipping each character that follows the
 * escape character. Initialization records every unescaped delimiter position up front in a list
 * led by start minus one. Each nextToken removes the head and returns the text between it and the
 * next recorded position, or to the end of the string. Adjacent delimiters give empty tokens, and
 * escapes stay in the tokens for the caller to undo.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class StringParser implements Enumeration {
	private Vector delimiterPositions = new Vector();
	private String delimiter;
	private String stringOriginal;
	private int position = 0;
	private boolean showDelim = false,
	nextIsDelim = false;
	private char escapeChar = 0;

	private void initialize(String s, String delim, int start) {
		// positions of the delimiters, led by the position just before the first token
		delimiterPositions.addElement(new Integer(start -1));
		for (int i = start; i < s.length(); i++) {
			// Skipping the character after an escape keeps an escaped delimiter from being
			// recorded; for example, with ';' and '\', "a\;b" stays one token.
			if ((escapeChar != 0) && (s.charAt(i)) == escapeChar) {
				i++;
			} else {
				if (delim.indexOf(s.charAt(i)) >= 0) {
					delimiterPositions.addElement(new Integer(i));
				}
			}
		}
	}

	private void initialize(String s, String delim) {
		initialize(s, delim, 0);
	}

	public StringParser(String s) {
		delimiter = " \t\n\r\f";
		stringOriginal = s;
		initialize(stringOriginal, delimiter);
	}

	public StringParser(String s, String delim) {
		delimiter = delim;
		stringOriginal = s;
		initialize(stringOriginal, delimiter);
	}

	public StringParser(String s, char c) {
		delimiter = new Character(c).toString();
		stringOriginal = s;
		initialize(stringOriginal, delimiter);
	}

	public StringParser(String s, String delim, boolean delimreturned) {
		showDelim = delimreturned;
		delimiter = delim;
		stringOriginal = s;
		initialize(stringOriginal, delimiter);
	}

	/**
	 * Takes a delimeted string, and delivers the individual elements, with escape
	 * mechanism for delimeting within substrings.
	 */
	public StringParser(String s, String delim, boolean delimreturned,
	char esc) {
		showDelim = delimreturned;
		delimiter = delim;
		stringOriginal = s;
		escapeChar = esc;
		initialize(stringOriginal, delimiter);
	}

	public int countTokens() {
		return delimiterPositions.size();
	}

	public boolean hasMoreTokens() {
		// The start marker keeps the list nonempty at first, so even an empty string yields one
		// empty token.
		if (delimiterPositions.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public boolean hasMoreElements() {
		return hasMoreTokens();
	}

	public String remainingString() {
		return stringOriginal.substring(position);
	}

	public String nextToken() {
		int a, b;
		String s;

		if (delimiterPositions.size() <= 0)
			throw new NoSuchElementException();
		a = ((Integer) delimiterPositions.firstElement()).intValue();
		// With showDelim set, this call returns the delimiter at the head without removing it, so
		// the next call removes it and reads the following token.
		if (nextIsDelim) {
			s = stringOriginal.substring(a, a +1);
			nextIsDelim = false;
		} else {
			delimiterPositions.removeElementAt(0);
			if (delimiterPositions.size() <= 0) {
				s = stringOriginal.substring(a +1);
			} else {
				b = ((Integer) delimiterPositions.firstElement()).intValue();
				// remainingString and nextToken(String) resume from here.
				position = b +1; // one char past delim;
				if (showDelim)
					nextIsDelim = true;
				s = stringOriginal.substring(a +1, b); // baring off delimiter characters
			}
		}
		return new String(s);
	}

	public String nextToken(String delim) {
		// Rescans from position with the new delimiter set, dropping unconsumed positions; the
		// escape character stays as it was.
		delimiterPositions.removeAllElements();
		delimiter = delim;
		initialize(stringOriginal, delimiter, position);
		return nextToken();
	}

	public Object nextElement() {
		return nextToken();
	}

}
