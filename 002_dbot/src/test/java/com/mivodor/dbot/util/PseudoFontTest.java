/*
 * Round-trip tests for PseudoFont. Every font must map plain text to one code point per character
 * and back, and converting FAT output to another font must give the same result as converting
 * plain text. The escaped literals pin the exact surrogate pairs that two fonts produce.
 */
package com.mivodor.dbot.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PseudoFontTest {

	@Test
	void convertsToAndFromEveryFont() {
		String text = "hello world 42";
		for (PseudoFont font : PseudoFont.values()) {
			String converted = font.convertTo(text);
			// Code points are compared instead of lengths because these fonts use characters
			// outside the BMP, each of which takes two chars.
			assertEquals(text.codePointCount(0, text.length()), converted.codePointCount(0, converted.length()), font.name());
			assertEquals(text, font.convertFrom(converted), font.name());
			assertEquals(converted, PseudoFont.convertTo(PseudoFont.FAT.convertTo(text), font), font.name());
		}
	}

	@Test
	void bubbleAndSansGiveWholeCharacters() {
		assertEquals("\ud83c\udd57\ud83c\udd58", PseudoFont.BUBBLE.convertTo("hi"));
		assertEquals("\ud835\uddc1\ud835\uddc2 \ud835\udfe3", PseudoFont.SANS.convertTo("hi 1"));
		assertEquals("\ud835\uddcc\ud835\uddba\ud835\uddc7\ud835\uddcc", PseudoFont.SANS.getName(false));
		assertTrue(PseudoFont.SANS.isName(PseudoFont.SANS.getName(false)));
		assertEquals("HI", PseudoFont.NORMAL.convertTo("HI"));
		// BUBBLE drops case, so "HI" comes back as "hi".
		assertEquals("hi", PseudoFont.BUBBLE.convertFrom(PseudoFont.BUBBLE.convertTo("HI")));
	}
}
