/*
 * Exercises the economy features of the running bot: coin balances in a per-guild key-value table
 * in currency.db, payments, gambling, the role shop, coin drops, reward triggers and the embed
 * question flow. Tests read and write balances directly through DatabaseUtils, so each one starts
 * from known amounts whatever earlier tests left behind. All bot interaction goes through
 * BotHarness. The ordered tests share one bot and its data directory, and a test that changes the
 * config in memory or on disk restores it in a finally block. cooldownBoundary has no @Order and
 * uses a Trigger built directly, without the bot.
 */
package com.mivodor.dbot;

import static com.mivodor.dbot.BotHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mivodor.dbot.coins.triggers.Trigger;
import com.mivodor.dbot.coins.triggers.TriggerBuilder;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.DatabaseUtils;
import com.mivodor.dbot.util.EmbedUtil;

import standin.discord.World;

/** The economy modules of the example config, used through the Discord stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EconomyTest {

	static final String DB = "data/bot/economy/currency.db";
	/**
	 * The balance table of a guild is named "guild" followed by the guild's id.
	 */
	static final String TABLE = "guild" + World.GUILD;

	/**
	 * Shares the single bot that BotHarness starts and makes sure the prefix is `!`, which every
	 * command below uses.
	 */
	@BeforeAll
	static void startBot() throws Exception {
		start();
		answer("Alice", "general", "!prefix !");
	}

	static long coins(String userId) throws Exception {
		return DatabaseUtils.getInKVtable(DB, TABLE, userId);
	}

	static void setCoins(String userId, long value) throws Exception {
		DatabaseUtils.putInKVtable(DB, TABLE, userId, value);
	}

	@Test @Order(1)
	void balancesPaymentsAndGenerating() throws Exception {
		// Both balances start at zero so that the formatted sums below are exact.
		setCoins(World.ALICE, 0);
		setCoins(World.BOB, 0);
		// "5k" is read as 5,000, and amounts are shown with thousands separators.
		assertTrue(answer("Alice", "general", "!generate 5k").contains("You generated **5,000 coins** and added it to <@" + World.ALICE + ">"));
		// The target mention and the amount are accepted in either order, so Bob ends up with 100
		// + 200 = 300.
		assertTrue(answer("Alice", "general", "!generate @Bob 100").contains("to <@" + World.BOB + ">'s balance"));
		assertTrue(answer("Alice", "general", "!generate 200 @Bob").contains("**200 coins**"));
		assertTrue(answer("Bob", "general", "!generate 5").contains("You are not permitted"));
		assertTrue(answer("Alice", "general", "!bal").contains("You have **5,000 coins**"));
		assertTrue(answer("Alice", "general", "!money @Bob").contains("<@" + World.BOB + "> has **300 coins**"));

		// "1.5k" is 1,500, and !give is an alias of !pay. Traced: Alice has 5000 − 1500 − 500 =
		// 3000 and Bob has 300 + 1500 + 500 = 2300.
		assertTrue(answer("Alice", "general", "!pay @Bob 1.5k").contains("You gave <@" + World.BOB + "> **1,500 coins**"));
		assertTrue(answer("Alice", "general", "!give 500 @Bob").contains("**500 coins**"));
		assertEquals(3000, coins(World.ALICE));
		assertEquals(2300, coins(World.BOB));
		// 2301 is one coin more than Bob has, so the payment is refused and no coins move.
		assertTrue(answer("Bob", "general", "!pay @Alice 2301").contains(":x: You haven't got enough!"));
		// A missing amount, or an amount with no mention, gets the usage text instead of a
		// payment.
		assertTrue(answer("Bob", "general", "!pay @Alice").contains("USAGE"));
		assertTrue(answer("Bob", "general", "!pay 5 6").contains("USAGE"));
		assertEquals(2300, coins(World.BOB));

		// The bot reads new_bal from its live config object, so changing it in memory switches
		// !bal to an embed with the guild as title. The finally turns it off again for later
		// tests.
		JSONObject economy = Main.getBot().getConfig().getJSONObject("economy");
		economy.put("new_bal", true);
		try {
			World.Action a = replyAction("Bob", "general", "!bal");
			JSONObject embed = a.message.getJSONArray("embeds").getJSONObject(0);
			assertEquals("Peel Guild", embed.getString("title"));
			assertEquals("You have **2,300 coins**", embed.getString("description"));
			assertTrue(embed.has("timestamp") && embed.has("thumbnail"));
		} finally {
			economy.put("new_bal", false);
		}
	}

	@Test @Order(2)
	void resetAsksAndOnlyConfirmResets() throws Exception {
		setCoins(World.BOB, 700);
		// Reset asks for confirmation, and only the exact lowercase word `confirm` goes ahead;
		// "Confirm" cancels and leaves the 700 coins in place.
		assertTrue(answer("Alice", "general", "!reset @Bob").contains("type `confirm` to proceed"));
		assertTrue(reply("Alice", "general", "Confirm").contains("Canceled!"));
		assertEquals(700, coins(World.BOB));
		answer("Alice", "general", "!reset @Bob");
		assertTrue(reply("Alice", "general", "confirm").contains("Reset <@" + World.BOB + ">'s balance!"));
		assertEquals(0, coins(World.BOB));
		assertTrue(answer("Bob", "general", "!reset @Alice").contains("You are not permitted"));
	}

	@Test @Order(3)
	void topListsTheRichestFirst() throws Exception {
		setCoins(World.ALICE, 100);
		setCoins(World.BOB, 2_500_000);
		setCoins(World.DEV, 50);
		// The ranking lists the highest balance first and abbreviates large sums, so 2,500,000
		// shows as 2.5m. Carol, who is not a member of this guild, is absent.
		String top = answer("Bob", "general", "!top");
		assertTrue(top.contains("Peel Guild's best"));
		assertTrue(top.contains("1] **Bob** -> 2.5m coins\n┃ 2] **Alice** -> 100 coins\n┃ 3] **Dev** -> 50 coins"), top);
		assertFalse(top.contains("Carol"));
	}

	@Test @Order(4)
	void gamblingNeverTakesMoreThanOneHas() throws Exception {
		setCoins(World.BOB, 1000);
		// 1001 is one coin over the 1000 Bob has. An unparseable amount gets the same "not enough"
		// answer.
		assertTrue(answer("Bob", "general", "!flip 1001").contains(":x: You haven't got enough!"));
		assertTrue(answer("Bob", "general", "!flip nothing").contains(":x: You haven't got enough!"));
		// !bet is an alias; without an amount it shows the usage under the !flip name.
		assertTrue(answer("Bob", "general", "!bet").contains("USAGE** `!flip [amount]`"));
		// "half" of 1000 stakes 500, which leaves 1500 after a win and 500 after a loss.
		String half = answer("Bob", "general", "!flip half");
		assertTrue(half.contains("**500 coins**"), half);
		assertEquals(half.contains("won") ? 1500 : 500, coins(World.BOB));
		long before = coins(World.BOB);
		// "all" stakes the whole balance, so the result is exactly double or zero.
		String all = answer("Bob", "general", "!gamble all");
		assertEquals(all.contains("won") ? 2 * before : 0, coins(World.BOB), all);
		// After losing everything, even 1 coin may be unaffordable, so any of the three outcomes
		// passes. In every case the balance stays non-negative.
		String amount = answer("Bob", "general", "!flip 1");
		assertTrue(amount.contains("It's heads! You won **1 coins**") || amount.contains(":x: You haven't got enough!")
				|| amount.contains("It's tails! You lost **1 coins**"));
		assertTrue(coins(World.BOB) >= 0);
	}

	@Test @Order(5)
	void shop() throws Exception {
		setCoins(World.ALICE, 0);
		setCoins(World.BOB, 5000);
		// A shop with no pages answers with an error instead of an empty menu.
		assertTrue(answer("Bob", "general", "!shop").contains(":x: this shop has no pages yet!"));
		// Adding a role is a three-step dialogue that asks for the role, the cost and the page
		// name. The cost "1.5k" is stored as 1500 in shops.json, as checked below.
		assertTrue(answer("Alice", "general", "!shop add VIP").contains("How much should this cost?"));
		assertTrue(reply("Alice", "general", "1.5k").contains("Which page should this be on?"));
		assertTrue(reply("Alice", "general", "Ranks").contains("Role added!"));
		// A role can also be named by its mention.
		answer("Alice", "general", "!shop add <@&" + World.MANAGER_ROLE + ">");
		reply("Alice", "general", "9000");
		assertTrue(reply("Alice", "general", "Staff").contains("Role added!"));
		assertTrue(answer("Alice", "general", "!shop add Nobody").contains(":x: that role was not found!"));
		assertTrue(Files.readString(new File("data/bot/shops.json").toPath()).contains("1500"));

		// The menu is sent first and then edited to show its first page, so the test waits for
		// that edit before looking at the content.
		String menu = replyAction("Bob", "general", "!shop").message.getString("id");
		World.Action page = discord.await(a -> a.kind.equals("edit") && a.message.getString("id").equals(menu), WAIT);
		assertTrue(page.text().contains("Ranks") && page.text().contains("<@&" + World.VIP_ROLE + ">┊**1,500 coins**")
				&& page.text().contains("footer: Page 1 of 2"), page.text());
		// ❌ is awaited as the close control before any page is turned, so all controls are in
		// place by then.
		discord.await(a -> a.kind.equals("react") && a.detail.equals("❌"), WAIT);
		// ⬅ on page 1 wraps to page 2, which holds the Staff entry; the next turns go back and
		// forth between pages 1 and 2.
		assertTrue(turn("Bob", menu, "⬅").contains("Staff\n┃ Use `!buy <name>` to purchase!"));
		assertTrue(turn("Bob", menu, "➡").contains("footer: Page 1 of 2"));
		assertTrue(turn("Bob", menu, "⬅").contains("footer: Page 2 of 2"));
		assertTrue(turn("Bob", menu, "➡").contains("Ranks"));
		// Only the member who opened the menu can close it. Alice's ❌ must do nothing, since the
		// first delete seen has to be the menu deleted by Bob's ❌.
		discord.react("Alice", menu, "❌", true); // only the member who opened it
		discord.react("Bob", menu, "❌", true);
		World.Action closed = discord.await(a -> a.kind.equals("delete"), WAIT);
		assertEquals(menu, closed.message.getString("id"));

		// A page name is not a role, so "Staff" does not match anything.
		assertTrue(answer("Bob", "general", "!buy Staff").contains(":x: that role was not found!"));
		// Numbers pick entries: with 5000 coins Bob cannot afford entry 1, which costs 9000, and
		// after he buys VIP, entry 0 is reported as already owned.
		assertTrue(answer("Bob", "general", "!buy 1").contains(":x: you cannot afford this role!"));
		// Role names match regardless of case. Giving the role happens after the answer, so the
		// test polls for it before checking that 5000 − 1500 = 3500 coins remain.
		assertTrue(answer("Bob", "general", "!buy vip").contains(":white_check_mark: role purchased"));
		eventually(() -> world.hasRole(World.GUILD, World.BOB, World.VIP_ROLE));
		assertEquals(3500, coins(World.BOB));
		assertTrue(answer("Bob", "general", "!buy 0").contains("you already own this role"));
		assertTrue(answer("Bob", "general", "!buy").contains("please specify a role"));
		assertTrue(answer("Bob", "general", "!buy PeelBot").contains("this role isn't for sale"));
		answer("Alice", "general", "!shop add PeelBot"); // the bot's own role, which it may not give
		reply("Alice", "general", "10");
		reply("Alice", "general", "Ranks");
		// When the role cannot be given, the purchase fails and Bob keeps all 3500 coins.
		assertTrue(answer("Bob", "general", "!buy PeelBot").contains(":x: this role could not be given!"));
		assertEquals(3500, coins(World.BOB));

		// Renaming a page is a two-step dialogue. A page that has already been removed is reported
		// as not found.
		assertTrue(answer("Alice", "general", "!shop rename Ranks").contains("What should this page be renamed to?"));
		assertTrue(reply("Alice", "general", "Roles").contains("Renamed page Ranks to Roles!"));
		assertTrue(answer("Alice", "general", "!shop rmpage Staff").contains("Removed the whole page Staff!"));
		assertTrue(answer("Alice", "general", "!shop rmpage Staff").contains(":x: Page not found!"));
		// Removing a role entry reports how many entries went, and afterwards VIP is no longer for
		// sale.
		assertTrue(answer("Alice", "general", "!shop remove VIP").contains("Removed 1 entries!"));
		assertTrue(answer("Alice", "general", "!buy VIP").contains("this role isn't for sale"));
	}

	@Test @Order(6)
	void dropChannelsAndImages() throws Exception {
		// said where drops are off, so that no random drop answers first
		assertTrue(answer("Alice", "random", "!dropchannel add #general").contains("enabled"));
		// This disables the channel that the line above enabled, so only #random has drops enabled
		// after the next line.
		assertTrue(answer("Alice", "random", "!dropchannel remove #general").contains("Drops have been disabled in <#" + World.GENERAL + ">"));
		assertTrue(answer("Alice", "general", "!dropchannel add #random").contains("Drops will be enabled in <#" + World.RANDOM + ">"));
		assertTrue(answer("Alice", "general", "!dropchannel add #elsewhere").contains("This channel is not in your server!"));
		assertTrue(answer("Alice", "general", "!dropschannel").contains("<#" + World.RANDOM + ">"));
		// drops_settings.json holds nothing but the list of enabled channel ids.
		assertEquals("{\"enabled\":[\"" + World.RANDOM + "\"]}", Files.readString(new File("data/bot/drops_settings.json").toPath()));
		assertTrue(answer("Bob", "general", "!dropchannel").contains("You are not permitted"));

		// The first image gets ID 0.
		assertTrue(answer("Alice", "general", "!dropimage add http://img.example/coin.png").contains("ID = 0"));
		// say is called here directly with an attachment URL, and "file" makes the bot use the
		// attachment. settle first clears any earlier actions so that next reads this reply.
		settle();
		discord.say("Alice", "general", "!dropimage add file", "http://img.example/bag.png");
		assertTrue(next("general").contains("ID = 1\n┃ (if the image does not load properly below, consider removing it)\n┃ image: http://img.example/bag.png"));
		assertTrue(answer("Alice", "general", "!dropimage add nothing").contains("Please provide a valid image url"));
		// Removing image 0 echoes its URL. Id 5 does not exist, and the remaining image is
		// renumbered to 0 in the listing.
		assertTrue(answer("Alice", "general", "!dropimage remove 0").contains("http://img.example/coin.png"));
		assertTrue(answer("Alice", "general", "!dropimage remove 5").contains("Please provide a valid id"));
		String list = answer("Alice", "general", "!dropimage");
		assertTrue(list.contains("[0] http://img.example/bag.png") && !list.contains("coin"), list);
		assertTrue(Files.readString(new File("data/bot/dropImages.json").toPath()).contains("bag.png"));
	}

	@Test @Order(7)
	void dropsArePaidPickedUpOnceOrEscape() throws Exception {
		setCoins(World.ALICE, 100);
		setCoins(World.BOB, 0);
		// 101 is more than Alice's 100, and a drop of 0 is refused with the same answer; neither
		// one takes any coins.
		assertTrue(answer("Alice", "general", "!drop 101").contains(":x: You haven't got enough!"));
		assertTrue(answer("Alice", "general", "!drop 0").contains(":x: You haven't got enough!"));
		assertEquals(100, coins(World.ALICE));
		// The listener count is taken before the drop so the test can check later that the pickup
		// listener is removed once the drop is collected.
		int listeners = Main.getBot().getClient().getRegisteredListeners().size();
		// The dropped amount is taken from Alice at once: 100 − 60 = 40.
		String drop = answer("Alice", "general", "!drop 60");
		assertTrue(drop.contains("60 coins has appeared!") && drop.contains("image: http://img.example/bag.png"), drop);
		Matcher pick = Pattern.compile("Say `(\\w+)` to pick it up!").matcher(drop);
		assertTrue(pick.find());
		assertEquals(40, coins(World.ALICE));
		// The first member to say the word gets the coins. A second attempt by anyone gets no
		// answer, and Alice's balance stays at 40.
		assertTrue(reply("Bob", "general", pick.group(1)).contains("<@" + World.BOB + "> collected 60 coins"));
		unanswered("Alice", "general", pick.group(1));
		assertEquals(60, coins(World.BOB));
		assertEquals(40, coins(World.ALICE));
		assertEquals(listeners, Main.getBot().getClient().getRegisteredListeners().size());

		// a random drop in an enabled channel, gone after the escape time of the config
		settle();
		// Random drops depend on chance, so the test sends up to 300 messages in #random and waits
		// 30 ms for a bot message after each one.
		World.Action spawned = null;
		for (int i = 0; i < 300 && spawned == null; i++) {
			discord.say("Bob", "random", "chatting " + i);
			spawned = discord.await(a -> a.byBot() && a.kind.equals("send"), 30);
		}
		assertNotNull(spawned, "no drop in 300 messages");
		assertTrue(spawned.text().contains("has appeared!") && World.RANDOM.equals(spawned.channelId()));
		// BotHarness set the escape time to 3 seconds. The wait allows that time plus WAIT for the
		// drop message to be deleted.
		long escape = Main.getBot().getConfig().getJSONObject("economy").getJSONObject("drops").getLong("escape");
		String dropId = spawned.message.getString("id");
		World.Action gone = discord.await(a -> a.kind.equals("delete") && a.message.getString("id").equals(dropId), escape * 1000 + WAIT);
		assertNotNull(gone, "the drop did not go away");
		// the other bot tests talk in #random too
		assertTrue(answer("Alice", "general", "!dropchannel remove #random").contains("disabled"));
	}

	@Test @Order(8)
	void triggers() throws Exception {
		setCoins(World.ALICE, 0);
		// Creating a trigger is a dialogue that asks for the name, the cooldown, the minimum and
		// maximum reward, and the response.
		assertTrue(answer("Alice", "general", "!triggers new").contains("name of your trigger"));
		assertTrue(reply("Alice", "general", "work").contains("How long should people wait"));
		assertTrue(reply("Alice", "general", "1h").contains("minimum reward"));
		assertTrue(reply("Alice", "general", "10").contains("maximum reward"));
		assertTrue(reply("Alice", "general", "20").contains("response to this trigger"));
		assertTrue(reply("Alice", "general", "You worked hard").contains("Trigger saved!"));
		String list = answer("Alice", "general", "!triggers");
		// The listing shows index, name and reward range.
		assertTrue(list.contains("[0] **work** 10 coins->20 coins") && !list.contains("rob"), list);
		assertTrue(answer("Bob", "general", "!triggers").contains("You do not have enough permissions"));

		// reply is used because only the next message matters here. The reward is checked to be at
		// least 10 and below 20, and to be the whole balance, since Alice started at 0.
		String paid = reply("Alice", "general", "!work");
		Matcher m = Pattern.compile("You worked hard\n┃ (\\d+) coins has been added to your account").matcher(paid);
		assertTrue(m.find(), paid);
		long reward = Long.parseLong(m.group(1));
		assertTrue(reward >= 10 && reward < 20);
		assertEquals(reward, coins(World.ALICE));
		// The cooldown is 1h and only a few seconds have passed, so about 59m 5Xs remain; a
		// refused call pays nothing.
		assertTrue(reply("Alice", "general", "!work").matches(":x: this command is on cooldown: time remaining: `59m 5\\ds`"));
		assertEquals(reward, coins(World.ALICE));

		setCoins(World.BOB, 1000);
		// Bob's balance is lowered after the answer is sent, so it is polled until it reaches 1000
		// minus the robbed amount.
		String rob = reply("Alice", "general", "!rob @Bob");
		m = Pattern.compile("You robbed (\\d+) coins from <@" + World.BOB + ">").matcher(rob);
		assertTrue(m.find(), rob);
		long robbed = Long.parseLong(m.group(1));
		eventually(() -> coins(World.BOB) == 1000 - robbed);
		assertEquals(reward + robbed, coins(World.ALICE));
		// rob has a cooldown of about ten minutes.
		assertTrue(reply("Alice", "general", "!rob @Bob").contains("on cooldown: time remaining: `9m 5"));
		assertTrue(reply("Bob", "general", "!rob").contains(":x: Please specify a target!"));
		assertTrue(reply("Bob", "general", "!rob nobody").contains(":x: Invalid Target!"));
		// Triggers are saved per guild in a file named after the guild id.
		assertTrue(new File("data/bot/triggers/guilds/" + World.GUILD + ".json").isFile());

		// The cooldown is still active after a restart, so it is read back from storage.
		restart();
		assertTrue(reply("Alice", "general", "!work").contains("on cooldown"));
		// After removal, a second removal is not found and !work gets no answer.
		assertTrue(answer("Alice", "general", "!triggers remove work").contains(":x: Removed **work**"));
		assertTrue(answer("Alice", "general", "!triggers remove work").contains(":x: not found!"));
		unanswered("Bob", "general", "!work");
	}

	/**
	 * A condition that may throw, for polling with eventually.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Checks the condition every 50 ms and fails the test if it is still false after WAIT
	 * milliseconds.
	 */
	static void eventually(Check check) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!check.ok()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * With a 10 s cooldown, a use 9.9 s ago is still blocked and one 10.1 s ago is not. Time 0
	 * counts as long expired. A use 4 s ago leaves just under 6 s, and the 200 ms margin covers
	 * the time between now and the call.
	 */
	@Test
	void cooldownBoundary() {
		Trigger t = TriggerBuilder.create().setName("t").setCooldown("10s").build();
		long now = System.currentTimeMillis();
		assertFalse(t.hasCooldownExpired(now - 9_900));
		assertTrue(t.hasCooldownExpired(now - 10_100));
		assertTrue(t.hasCooldownExpired(0));
		assertTrue(t.getRemainingTime(now - 4_000) <= 6_000 && t.getRemainingTime(now - 4_000) > 5_800);
	}

	@Test @Order(9)
	void embedQuestionsAndPlaceholders() throws Exception {
		// Registers a test command that runs the embed question flow and, once the result is
		// accepted, echoes its title.
		Main.getBot().getCommandController().addCommand(CommandDetails.hidden("embedtest"), (e, b, args) -> EmbedUtil.askQuestions(e, b, true,
				data -> b.sendMessage(e, "accepted " + data.getString(EmbedUtil.TITLE_TEXT))));
		// "none" skips a question. Each answer is sent only after the bot has asked its question,
		// through reply.
		List<String> answers = List.of("Hi %user", "Welcome", "none", "user", "You are the %count of %number", "none",
				"footer", "none", "#32ffa3");
		assertTrue(answer("Bob", "general", "!embedtest").contains("**text** above the embed"));
		for (int i = 0; i < answers.size() - 1; i++) reply("Bob", "general", answers.get(i));
		World.Action preview = replyAction("Bob", "general", answers.get(answers.size() - 1));
		// %user becomes the author's mention.
		assertEquals("Hi <@" + World.BOB + ">", preview.message.getString("content"));
		JSONObject embed = preview.message.getJSONArray("embeds").getJSONObject(0);
		assertEquals("Welcome", embed.getString("title"));
		// With 5 members in the guild, %count becomes "5th" and %number becomes "5".
		assertEquals("You are the 5th of 5", embed.getString("description"));
		// The "#32ffa3" answer is read as a hex color.
		assertEquals(0x32ffa3, embed.getInt("color"));
		assertTrue(embed.getJSONObject("thumbnail").getString("url").contains("avatars"));
		// After the preview, the bot asks for approval; "yes please" counts as yes and runs the
		// callback.
		assertEquals("Is this ok?", next("general"));
		assertTrue(reply("Bob", "general", "yes please").contains("accepted Welcome"));

		answer("Bob", "general", "!embedtest");
		for (String a : answers) reply("Bob", "general", a);
		// Any other answer, such as "nah", discards the embed.
		assertTrue(reply("Bob", "general", "nah").contains("Embed Discarded!"));
	}

	@Test @Order(10)
	void configsWithoutEconomyOrPickPhrases() throws Exception {
		String full = Files.readString(config.toPath());
		JSONObject json = new JSONObject(full);
		// Restarts with the economy section removed to check that !bal still works, then restores
		// the section without pickStrings to check that the pickup word falls back to `pick`. The
		// finally puts the original file back on disk.
		JSONObject economy = (JSONObject) json.remove("economy");
		try {
			Files.writeString(config.toPath(), json.toString(2));
			restart();
			assertTrue(answer("Bob", "general", "!bal").contains("You have **"));
			economy.getJSONObject("drops").remove("pickStrings");
			Files.writeString(config.toPath(), json.put("economy", economy).toString(2));
			restart();
			setCoins(World.ALICE, 10);
			assertTrue(answer("Alice", "general", "!drop 5").contains("Say `pick` to pick it up!"));
		} finally {
			Files.writeString(config.toPath(), full);
		}
	}
}
