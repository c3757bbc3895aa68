/*
 * Tests the coin amount parser and formatter in CoinController, cooldown and range parsing in
 * TriggerBuilder, name and alias splitting in CommandDetails, and value pairing in
 * DualObjectCollector. Each test builds its input directly and checks the results with JUnit
 * assertions. Only amountToStringTiers changes shared state: CoinController's static prefix and
 * suffix, which it puts back in a finally block so that other tests see the originals.
 */
package com.mivodor.dbot.coins;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.mivodor.dbot.coins.triggers.Trigger;
import com.mivodor.dbot.coins.triggers.TriggerBuilder;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.DualObjectCollector;

class AmountsTest {

	@Test
	void fromAmountReadsSuffixes() {
		assertEquals(12, CoinController.fromAmount("12"));
		// The sign is dropped, so "-12" reads as 12 rather than -12 or 0.
		assertEquals(12, CoinController.fromAmount("-12"));
		assertEquals(2000, CoinController.fromAmount("2k"));
		assertEquals(1500, CoinController.fromAmount("1.5k"));
		assertEquals(2500000, CoinController.fromAmount("2.5m"));
		assertEquals(3_000_000_000L, CoinController.fromAmount("3b"));
		assertEquals(4_000_000_000_000L, CoinController.fromAmount("4t"));
		assertEquals(5_000_000_000_000_000L, CoinController.fromAmount("5q"));
		// 6Q is 6×10^18, which still fits under Long.MAX_VALUE (about 9.22×10^18); capital Q is a
		// different tier from lower-case q.
		assertEquals(6_000_000_000_000_000_000L, CoinController.fromAmount("6Q"));
		// 1.2345k is 1234.5, and the expected 1234 shows that the fraction is cut off, not
		// rounded.
		assertEquals(1234, CoinController.fromAmount("1.2345k"));
	}

	@Test
	void fromAmountGivesZeroForBadInputAndOverflow() {
		assertEquals(0, CoinController.fromAmount("lots"));
		assertEquals(0, CoinController.fromAmount("k"));
		assertEquals(0, CoinController.fromAmount(""));
		// s is not an accepted suffix in either case, so it is treated as bad input.
		assertEquals(0, CoinController.fromAmount("1s"));
		assertEquals(0, CoinController.fromAmount("1S"));
		// 10Q would be 10^19, past Long.MAX_VALUE, so overflow gives 0 instead of a wrapped value.
		assertEquals(0, CoinController.fromAmount("10Q"));
		assertEquals(0, CoinController.fromAmount("99999999999999999999"));
		// Long.MIN_VALUE has no positive counterpart in a long, so dropping its sign would
		// overflow; 0 is expected.
		assertEquals(0, CoinController.fromAmount(Long.toString(Long.MIN_VALUE)));
	}

	@Test
	void amountToStringTiers() {
		// The fields are static and global, so they are saved here and restored in finally.
		String prefix = CoinController.prefix, suffix = CoinController.suffix;
		CoinController.prefix = "$";
		CoinController.suffix = " coins";
		try {
			assertEquals("$999 coins", CoinController.amountToString(999));
			assertEquals("$1,500 coins", CoinController.amountToString(1500));
			// 1,000,000 is still written in full with separators, while 2,500,000 switches to one
			// decimal and a letter, which stays as .0 for round values like 3.0b.
			assertEquals("$1,000,000 coins", CoinController.amountToString(1000000));
			assertEquals("$2.5m coins", CoinController.amountToString(2500000));
			assertEquals("$3.0b coins", CoinController.amountToString(3_000_000_000L));
			assertEquals("$4.0t coins", CoinController.amountToString(4_000_000_000_000L));
			assertEquals("$5.0q coins", CoinController.amountToString(5_000_000_000_000_000L));
			assertEquals("$2.0Q coins", CoinController.amountToString(2_000_000_000_000_000_000L));
			// 5×10^18 shows as 0.005s, so the s unit is 10^21 (5×10^18 / 0.005).
			assertEquals("$0.005s coins", CoinController.amountToString(5_000_000_000_000_000_000L));
			// With true as the second argument, the suffix comes first and the prefix last.
			assertEquals(" coins7$", CoinController.amountToString(7, true));
		} finally {
			CoinController.prefix = prefix;
			CoinController.suffix = suffix;
		}
	}

	@Test
	void triggerBuilderReadsCooldownRangeAndResponses() {
		// "4h" becomes 4 × 3,600,000 ms, and min and max go through the amount suffixes, so "1k"
		// gives 1000.
		Trigger t = TriggerBuilder.create().setName("work").setCooldown("4h").setMin("1k").setMax("2k")
				.setResponses("one\ntwo").build();
		assertEquals("work", t.getName());
		assertEquals(4 * 3600000L, t.getCooldown());
		assertEquals(List.of("one", "two"), t.getResponses());
		JSONObject json = t.toJSON();
		assertEquals(1000, json.getLong("min"));
		assertEquals(2000, json.getLong("max"));
	}

	@Test
	void cooldownUnits() {
		assertEquals(30 * 60000L, cooldown("30m"));
		assertEquals(7 * 86400000L, cooldown("7d"));
		assertEquals(45000L, cooldown("45s"));
		// A number with no unit, or text that does not parse, falls back to one hour (3,600,000
		// ms).
		assertEquals(3600000L, cooldown("5"));
		assertEquals(3600000L, cooldown("soon"));
	}

	/**
	 * Builds a trigger with only a cooldown and a placeholder name and returns the cooldown in
	 * milliseconds.
	 */
	static long cooldown(String text) {
		return TriggerBuilder.create().setCooldown(text).setName("x").build().getCooldown();
	}

	@Test
	void commandDetailsSplitNameAndAliases() {
		CommandDetails d = CommandDetails.from("avatar,pfp,av", "View someone's avatar", "avatar @[user]", "utility");
		assertEquals("avatar", d.getName());
		// The first comma entry becomes the name, and the aliases hold the other entries followed
		// by the name itself, in that iteration order.
		assertEquals(List.of("pfp", "av", "avatar"), new ArrayList<>(d.getAliases()));
		assertEquals("utility", d.getCategory());
		assertTrue(d.isShow());
		assertFalse(CommandDetails.hidden("say").isShow());
		assertEquals(CommandDetails.DEFAULT_CATEGORY, CommandDetails.from("ping").getCategory());
	}

	@Test
	void dualObjectCollectorFiresOnceBothAreSet() {
		List<String> got = new ArrayList<>();
		DualObjectCollector<String, Integer> c = new DualObjectCollector<>((a, b) -> got.add(a + b));
		c.collect1("a");
		assertTrue(got.isEmpty());
		c.collect2(1);
		c.collect2(2);
		// Each value set on one side fires with the partner currently held: "a" with 1, then "a"
		// with 2. collect2(null) leaves side two empty, so collect1("b") finds no partner and
		// nothing fires.
		c.collect2(null);
		c.collect1("b");
		assertEquals(List.of("a1", "a2"), got);
	}
}
