/*
 * Tests the PeelingUtils text helpers: splitting long messages at a length limit while keeping
 * code fences balanced, loading and saving JSON files, ordinal places, stripping mentions down to
 * ids, and formatting durations.
 */
package com.mivodor.dbot.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class PeelingUtilsTest {

	@Test
	void limitKeepsCodeBlocksClosedAcrossSplits() {
		StringBuilder text = new StringBuilder("```\n");
		for (int i = 0; i < 300; i++) text.append("line number ").append(i).append('\n');
		text.append("```");
		// 300 lines of about 16 characters make roughly 4,800 characters, so the text must be
		// split into several pieces of at most 2000.
		String[] pieces = PeelingUtils.limit(text.toString(), 2000, "java");
		assertTrue(pieces.length > 1);
		for (int i = 0; i < pieces.length; i++) {
			assertTrue(pieces[i].length() <= 2000);
			assertTrue(pieces[i].endsWith("```"), "piece " + i);
			// Every piece closes its fence, and every piece after the first reopens it with the
			// given language tag.
			if (i > 0) assertTrue(pieces[i].startsWith("```java\n"), "piece " + i);
		}
		// With fences and empty lines removed, the pieces must give back the original lines in
		// order, so no line is lost or duplicated by the split.
		String joined = String.join("\n", pieces).replaceAll("```(java)?", "");
		assertEquals(text.toString().replace("```", "").lines().filter(l -> !l.isEmpty()).toList(),
				joined.lines().filter(l -> !l.isEmpty()).toList());
		assertArrayEquals(new String[] { "short" }, PeelingUtils.limit("short", 2000, ""));
	}

	@Test
	void jsonFiles() {
		File missing = new File("data/nothing/here.json");
		// A file that does not exist loads as an empty object instead of throwing.
		assertTrue(PeelingUtils.loadJSON(missing).isEmpty());
		File file = new File("data/json/saved.json");
		PeelingUtils.saveJSONPretty(file, new JSONObject().put("a", 1));
		assertEquals(1, PeelingUtils.loadJSON(file).getInt("a"));
	}

	@Test
	void placesMentionsAndTimes() {
		assertEquals("1st", PeelingUtils.getPlace(1));
		assertEquals("42nd", PeelingUtils.getPlace(42));
		// 13 takes "th" under the teen rule, while 103 takes "rd".
		assertEquals("13th", PeelingUtils.getPlace(13));
		assertEquals("103rd", PeelingUtils.getPlace(103));
		for (String m : new String[] { "<@123>", "<@!123>", "<#123>", "<@&123>", "123" })
			assertEquals("123", PeelingUtils.mentionToId(m));
		// 3,903,000 ms is 3903 s, which is 1h 5m 3s. Units that are zero are left out, as in "2d",
		// and under one second gives "0s".
		assertEquals("1h 5m 3s", PeelingUtils.formatTime(3903000));
		assertEquals("2d", PeelingUtils.formatTime(2 * 86400000L));
		assertEquals("0s", PeelingUtils.formatTime(10));
	}
}
