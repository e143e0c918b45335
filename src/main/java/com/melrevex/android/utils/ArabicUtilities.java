package com.melrevex.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Word tests and contextual shaping of Arabic text for platforms that do not shape it themselves.
 */
public class ArabicUtilities {

	/**
	 * Number of presentation forms (Arabic Presentation Forms-B) of each letter from U+0621 to
	 * U+064A: 4 for letters that join on both sides, 2 for letters that join only the one before,
	 * 1 for hamza, 0 for letters without forms. The forms lie one after another from U+FE80 in
	 * the order isolated, final, initial, medial.
	 */
	private static final String FORMS = "12222424244444222244444444" + "000000" + "4444444224";

	private static final int[] ISOLATED = new int[FORMS.length()];

	static {
		int code = 0xFE80;
		for (int i = 0; i < ISOLATED.length; i++) {
			ISOLATED[i] = code;
			code += FORMS.charAt(i) - '0';
		}
	}

	/**
	 * Alef variants that form a ligature with a preceding lam, in the order of their ligatures
	 * from U+FEF5.
	 */
	private static final String LAM_ALEF = "\u0622\u0623\u0625\u0627";

	public static String[] getWords(String text) {
		text = text.trim();
		return text.length() == 0 ? new String[0] : text.split("\\s+");
	}

	/**
	 * True when the word has Arabic characters and no letter outside the Arabic blocks.
	 */
	public static boolean isArabicWord(String word) {
		boolean arabic = false;
		for (int i = 0; i < word.length(); i++) {
			char c = word.charAt(i);
			if (isArabicChar(c)) {
				arabic = true;
			} else if (Character.isLetter(c)) {
				return false;
			}
		}
		return arabic;
	}

	/**
	 * Splits the text into runs of Arabic and of other characters. White space stays with the run
	 * before it.
	 */
	public static String[] SplitEnglishArabic(String text) {
		List<String> runs = new ArrayList<String>();
		int start = 0;
		int current = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				continue;
			}
			int kind = isArabicChar(c) ? 1 : 0;
			if (current >= 0 && kind != current) {
				runs.add(text.substring(start, i));
				start = i;
			}
			current = kind;
		}
		if (start < text.length()) {
			runs.add(text.substring(start));
		}
		return runs.toArray(new String[runs.size()]);
	}

	/**
	 * Joins the runs, each Arabic letter replaced by its isolated, initial, medial or final form.
	 */
	public static String reshape(String[] runs) {
		StringBuilder out = new StringBuilder();
		for (String run : runs) {
			for (int i = 0; i < run.length(); i++) {
				char c = run.charAt(i);
				int forms = forms(c);
				if (forms == 0) {
					out.append(c);
					continue;
				}
				boolean before = joining(neighbour(run, i, -1)) == 4;
				int alef = (c == '\u0644' && i + 1 < run.length()) ? LAM_ALEF
						.indexOf(run.charAt(i + 1)) : -1;
				if (alef >= 0) {
					out.append((char) (0xFEF5 + 2 * alef + (before ? 1 : 0)));
					i++;
					continue;
				}
				boolean after = forms == 4 && joining(neighbour(run, i, 1)) > 0;
				int form;
				if (before && forms > 1) {
					form = after ? 3 : 1;
				} else {
					form = after ? 2 : 0;
				}
				out.append((char) (ISOLATED[c - 0x0621] + form));
			}
		}
		return out.toString();
	}

	private static boolean isArabicChar(char c) {
		return (c >= 0x0600 && c <= 0x06FF) || (c >= 0x0750 && c <= 0x077F)
				|| (c >= 0x08A0 && c <= 0x08FF) || (c >= 0xFB50 && c <= 0xFDFF)
				|| (c >= 0xFE70 && c <= 0xFEFC);
	}

	private static int forms(char c) {
		return (c >= 0x0621 && c <= 0x064A) ? FORMS.charAt(c - 0x0621) - '0' : 0;
	}

	/**
	 * 4 for a character that joins on both sides (tatweel included), 2 for one that joins only
	 * the character before it, 0 otherwise.
	 */
	private static int joining(char c) {
		if (c == '\u0640') {
			return 4;
		}
		int forms = forms(c);
		return forms == 1 ? 0 : forms;
	}

	/**
	 * The next character in the given direction, skipping the harakat, which do not break a join;
	 * 0 at the end of the run.
	 */
	private static char neighbour(String run, int i, int step) {
		for (i += step; i >= 0 && i < run.length(); i += step) {
			char c = run.charAt(i);
			if (!((c >= 0x064B && c <= 0x065F) || c == 0x0670)) {
				return c;
			}
		}
		return 0;
	}
}
