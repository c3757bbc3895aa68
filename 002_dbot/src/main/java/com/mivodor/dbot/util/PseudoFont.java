/*
 * Maps text between plain ASCII letters and digits and alternate character sets. Each constant
 * pairs a name with an alphabet whose code point at position j stands for the character at
 * position j of NORMAL's alphabet, which holds 62 characters in keyboard order: lowercase, then
 * uppercase, then digits. convertTo looks each plain character up in NORMAL and swaps in the same
 * position of this alphabet, and convertFrom does the reverse lookup. The static convertTo first
 * runs every constant's convertFrom, so text already in a pseudo font can be shown in another.
 */
package com.mivodor.dbot.util;

public enum PseudoFont {
	
	NORMAL("plaintext", "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890"),
	CAPS("smallcaps", "q\u1d21\u1d07\u0280\u1d1by\u1d1c\u026a\u1d0f\u1d29\u1d00\ua731\u1d05\ua730\u0262\u029c\u1d0a\u1d0b\u029f\u1d22x\u1d04\u1d20\u0299\u0274\u1d0dQ\u1d21\u1d07\u0280\u1d1bY\u1d1c\u026a\u1d0f\u1d29\u1d00\ua731\u1d05\ua730\u0262\u029c\u1d0a\u1d0b\u029f\u1d22x\u1d04\u1d20\u0299\u0274\u1d0d1234567890"),
	BUBBLE("bubble", "\ud83c\udd60\ud83c\udd66\ud83c\udd54\ud83c\udd61\ud83c\udd63\ud83c\udd68\ud83c\udd64\ud83c\udd58\ud83c\udd5e\ud83c\udd5f\ud83c\udd50\ud83c\udd62\ud83c\udd53\ud83c\udd55\ud83c\udd56\ud83c\udd57\ud83c\udd59\ud83c\udd5a\ud83c\udd5b\ud83c\udd69\ud83c\udd67\ud83c\udd52\ud83c\udd65\ud83c\udd51\ud83c\udd5d\ud83c\udd5c\ud83c\udd60\ud83c\udd66\ud83c\udd54\ud83c\udd61\ud83c\udd63\ud83c\udd68\ud83c\udd64\ud83c\udd58\ud83c\udd5e\ud83c\udd5f\ud83c\udd50\ud83c\udd62\ud83c\udd53\ud83c\udd55\ud83c\udd56\ud83c\udd57\ud83c\udd59\ud83c\udd5a\ud83c\udd5b\ud83c\udd69\ud83c\udd67\ud83c\udd52\ud83c\udd65\ud83c\udd51\ud83c\udd5d\ud83c\udd5c\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u24ff"),
	SANS("sans", "\ud835\uddca\ud835\uddd0\ud835\uddbe\ud835\uddcb\ud835\uddcd\ud835\uddd2\ud835\uddce\ud835\uddc2\ud835\uddc8\ud835\uddc9\ud835\uddba\ud835\uddcc\ud835\uddbd\ud835\uddbf\ud835\uddc0\ud835\uddc1\ud835\uddc3\ud835\uddc4\ud835\uddc5\ud835\uddd3\ud835\uddd1\ud835\uddbc\ud835\uddcf\ud835\uddbb\ud835\uddc7\ud835\uddc6\ud835\uddb0\ud835\uddb6\ud835\udda4\ud835\uddb1\ud835\uddb3\ud835\uddb8\ud835\uddb4\ud835\udda8\ud835\uddae\ud835\uddaf\ud835\udda0\ud835\uddb2\ud835\udda3\ud835\udda5\ud835\udda6\ud835\udda7\ud835\udda9\ud835\uddaa\ud835\uddab\ud835\uddb9\ud835\uddb7\ud835\udda2\ud835\uddb5\ud835\udda1\ud835\uddad\ud835\uddac\ud835\udfe3\ud835\udfe4\ud835\udfe5\ud835\udfe6\ud835\udfe7\ud835\udfe8\ud835\udfe9\ud835\udfea\ud835\udfeb\ud835\udfe2"),
	CURVY("curvy", "\u06f9\u03c9\u0454\u044f\u0442\u0443\u03c5\u03b9\u03c3\u03c1\u03b1\u0455\u2202\u0192\ufeed\u043d\u05e0\u043a\u2113\u0579\u03c7\u00a2\u03bd\u0432\u03b7\u043c\u06f9\u03c9\u0454\u044f\u0442\u0443\u03c5\u03b9\u03c3\u03c1\u03b1\u0455\u2202\u0192\ufeed\u043d\u05e0\u043a\u2113\u0579\u03c7\u00a2\u03bd\u0432\u03b7\u043c1234567890"),
	FAT("fullwidth", "\uff51\uff57\uff45\uff52\uff54\uff59\uff55\uff49\uff4f\uff50\uff41\uff53\uff44\uff46\uff47\uff48\uff4a\uff4b\uff4c\uff5a\uff58\uff43\uff56\uff42\uff4e\uff4d\uff31\uff37\uff25\uff32\uff34\uff39\uff35\uff29\uff2f\uff30\uff21\uff33\uff24\uff26\uff27\uff28\uff2a\uff2b\uff2c\uff3a\uff38\uff23\uff36\uff22\uff2e\uff2d\uff11\uff12\uff13\uff14\uff15\uff16\uff17\uff18\uff19\uff10");
	
	/**
	 * Must hold as many code points as NORMAL's alphabet, 62, or convertTo can index past its end.
	 */
	private String alphabet;
	private String name;

	PseudoFont(String name, String alphabet) {
		this.name = name;
		this.alphabet = alphabet;
	}
	
	/**
	 * With plain false the name is shown in this constant's own alphabet, and NORMAL returns its
	 * name unchanged.
	 */
	public String getName(boolean plain) {
		if (plain) return name;
		return convertTo(name);
	}
	
	/**
	 * Exact, case-sensitive match against either form of the name; a null arg throws.
	 */
	public boolean isName(String arg) {
		if (arg.equals(getName(true))) return true;
		if (arg.equals(getName(false))) return true;
		return false;
	}
	
	public String getAlphabet() {
		return alphabet;
	}
	
	/**
	 * Characters are handled per code point, so the alphabets of BUBBLE and SANS, whose letters
	 * lie outside the 16-bit range, line up with NORMAL's letters too.
	 */
	public String convertTo(String arg) {
		String normal = NORMAL.getAlphabet();
		String out = "";
		for (int b : arg.codePoints().toArray()) {
			boolean replaced = false;
			// Letters and digits that NORMAL lacks, such as accented letters, pass through
			// unchanged, as do all other characters. For example, 'q' is position 0 of NORMAL, so
			// it becomes this alphabet's first code point.
			if (Character.isLetterOrDigit(b)) {
				int j = 0;
				for (int k : normal.codePoints().toArray()) {
					if (b == k) {
						out += Character.toString(alphabet.codePoints().toArray()[j]);
						replaced = true;
						break;
					}
					j++;
				}
			}
			if (!replaced) {
				out += Character.toString(b);
			}
		}
		return out;
	}
	
	/**
	 * A repeated character in the alphabet, such as "x" in CAPS, always maps back to its first
	 * occurrence, so case can be lost. Any character of the alphabet is mapped back, also the
	 * symbols of BUBBLE that are not letters.
	 */
	public String convertFrom(String arg) {
		String from = this.alphabet;
		String out = "";
		for (int b : arg.codePoints().toArray()) {
			boolean replaced = false;
			int j = 0;
			for (int k : from.codePoints().toArray()) {
				if (b == k) {
					replaced = true;
					// j counts code points, but charAt still finds the right character, because
					// each character of NORMAL is a single char.
					out += NORMAL.getAlphabet().charAt(j);
					break;
				}
				j++;
			}
			if (!replaced) {
				out += Character.toString(b);
			}
		}
		return out;
	}
	
	/**
	 * fontFrom is the font the text ends up in. The fonts are undone one after another in
	 * declaration order on the running result, and NORMAL's pass changes nothing because its
	 * alphabet maps onto itself.
	 */
	public static String convertTo(String arg, PseudoFont fontFrom) {
		// reduce the input to plain text from any pseudo font first
		String plaintext = arg;
		for (PseudoFont font : values()) {
			plaintext = font.convertFrom(plaintext);
		}
		return fontFrom.convertTo(plaintext);
	}

}
