/*
 * Drives the running bot end to end through BotHarness, sending chat messages as guild members and
 * asserting on the bot's replies, reactions, page edits and the JSON files it writes under
 * data/bot. The tests run in @Order sequence against one shared bot, so state that one test leaves
 * behind is seen by the later ones. That state includes the prefix, the blacklist, custom commands
 * and registered commands. Where a test changes the prefix or the error catching, it puts it back,
 * because the other tests and EconomyTest address the bot with `!`.
 */
package com.mivodor.dbot;

import static com.mivodor.dbot.BotHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mivodor.dbot.commands.CommandDetails;

import standin.discord.World;

/** The bot as Main starts it on the example config, used through the Discord stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotCommandsTest {

	/**
	 * start() returns at once if the harness has already started, so this class and EconomyTest
	 * share one bot, one world and one data directory.
	 */
	@BeforeAll
	static void startBot() throws Exception {
		start();
		// Sets the prefix the tests rely on. Because answer waits for both a reply and a reaction,
		// the bot is also known to be handling messages before the first test runs.
		answer("Alice", "general", "!prefix !");
	}

	@Test @Order(1)
	void loginPrintsCountsAppliesNameAndActivity() throws Exception {
		assertTrue(loginOutput.contains("Found "), loginOutput);
		// (?s) lets .* cross the newlines of the captured console output. Only the guild and
		// channel counts are fixed; the user count may be any number.
		assertTrue(loginOutput.matches("(?s).*Found \\d+ users 2 guilds 3 channels.*"), loginOutput);
		assertEquals("PeelBot", world.userName(World.BOT));
		// The presence is set after login without anything to wait on, so this polls for up to ten
		// seconds instead of asserting at once.
		long end = System.currentTimeMillis() + 10000;
		while (!"online, playing with coins".equals(world.presenceText) && System.currentTimeMillis() < end) Thread.sleep(100);
		assertEquals("online, playing with coins", world.presenceText);
	}

	@Test @Order(2)
	void prefixAndMentionsReachCommandsAndReactionsFollow() throws Exception {
		// Three ways of addressing the bot are checked: the prefix, a plain-text @Name mention,
		// and the raw `<@!id>` mention form.
		assertTrue(answer("Alice", "general", "!ping").contains("Pong!"));
		assertTrue(answer("Alice", "general", "@PeelBot ping").contains("Pong!"));
		assertTrue(answer("Bob", "general", "<@!" + World.BOT + "> uptime").contains("Uptime"));
		// The bot marks each command it handles with a reaction: :peel: when it succeeds, :nope:
		// for !hug without a target, which only gets a usage answer.
		assertEquals(":peel:", reaction("Alice", "general", "!ping"));
		assertEquals(":nope:", reaction("Alice", "general", "!hug"));
		// Plain talk that contains a command name, an unknown command, and a message from another
		// bot all get neither a reply nor a reaction.
		ignored("Alice", "general", "just talking about ping");
		ignored("Alice", "general", "!nosuchcommand");
		ignored("HelperBot", "general", "!ping");
	}

	@Test @Order(3)
	void blacklistedChannelsAreIgnored() throws Exception {
		assertTrue(answer("Alice", "general", "!blacklist add #random").contains("Commands will not be executed in <#" + World.RANDOM + ">"));
		assertTrue(answer("Alice", "general", "!blacklist").contains("<#" + World.RANDOM + ">"));
		ignored("Alice", "random", "!ping");
		// A channel from another guild is refused, even when it is named by mention.
		assertTrue(answer("Alice", "general", "!blacklist add #elsewhere").contains("This channel is not in your server!"));
		assertTrue(answer("Alice", "general", "!blacklist remove #random").contains("Commands will now work"));
		assertTrue(answer("Alice", "random", "!ping").contains("Pong!"));
		// An unknown subcommand is answered with an error and is not treated as a listing.
		assertTrue(answer("Alice", "general", "!blacklist move #random").contains("Subcommand not found!"));
	}

	@Test @Order(4)
	void uptimeSayAndHelp() throws Exception {
		// The pattern accepts only the seconds form and the minutes-and-seconds form, so it
		// expects the bot to have been up for less than an hour.
		assertTrue(answer("Alice", "general", "!uptime").matches("(?s).*Uptime\n┃ \\d+ (seconds|minutes and \\d+ seconds).*"));
		assertTrue(answer("Alice", "general", "!say hello there").endsWith("┃  hello there"));
		// A category argument filters help: the economy listing includes balance and leaves out
		// ping.
		String economy = answer("Alice", "general", "!help economy");
		assertTrue(economy.contains("balance: Show your current balance"));
		assertFalse(economy.contains("ping:"));
		assertTrue(answer("Alice", "general", "!help nothinglikethis").contains("No commands were found!"));

		// The unfiltered help is paged. The total taken from the footer is used below to check
		// that the pages wrap around.
		World.Action help = replyAction("Alice", "general", "!help");
		Matcher pages = Pattern.compile("footer: page 1/(\\d+)").matcher(help.text());
		assertTrue(pages.find(), help.text());
		String last = pages.group(1);
		String id = help.message.getString("id");
		// Turning starts only once the bot has added its ➡ control, so the menu is known to be in
		// place before anyone reacts.
		discord.await(a -> a.kind.equals("react") && a.detail.equals("➡"), WAIT);
		discord.react("Bob", id, "➡", true); // only the one who asked turns pages
		// Starting from page 1 with, say, 3 pages, ➡ gives 2, ⬅ gives 1, and ⬅ again wraps to 3/3.
		// turn also waits for the bot to take the reaction back, so each step starts clean.
		assertTrue(turn("Alice", id, "➡").contains("footer: page 2/" + last));
		assertTrue(turn("Alice", id, "⬅").contains("footer: page 1/" + last));
		assertTrue(turn("Alice", id, "⬅").contains("footer: page " + last + "/" + last));
	}

	@Test @Order(5)
	void prefixIsShownSetAndKept() throws Exception {
		assertTrue(answer("Alice", "general", "!prefix").contains("My prefix on this server is `!`"));
		// The trailing space in `? ` does not end up in the prefix; the saved value read below is
		// exactly `?`.
		assertTrue(answer("Alice", "general", "!prefix ? ").contains("I have set the prefix on this server to `?`"));
		// prefixes.json keeps one prefix per guild id under "prefixes".
		JSONObject saved = new JSONObject(Files.readString(new File("data/bot/configs/prefixes.json").toPath()));
		assertEquals("?", saved.getJSONObject("prefixes").getString(World.GUILD));
		ignored("Alice", "general", "!ping");
		assertTrue(answer("Alice", "general", "?ping").contains("Pong!"));
		// Carol's guild still answers to `!`, which shows that the change applies to this guild
		// only.
		assertTrue(answer("Carol", "elsewhere", "!ping").contains("Pong!"));
		assertTrue(answer("Alice", "general", "?prefix !").contains("`!`"));
	}

	@Test @Order(6)
	void failingCommandWritesAReportForTheDeveloper() throws Exception {
		// Registers a command at runtime that always throws, so the error path can be triggered on
		// demand.
		Main.getBot().getCommandController().addCommand(CommandDetails.hidden("failing"), (e, b, args) -> {
			throw new IllegalStateException("broken");
		});
		String answer = answer("Alice", "general", "!failing 12345");
		// The error code is "error-" followed by the command name and digits, and the report file
		// under data/bot/reports has that same name.
		Matcher m = Pattern.compile("error code `(error-failing\\d+)`").matcher(answer);
		assertTrue(m.find(), answer);
		assertTrue(new File("data/bot/reports/" + m.group(1)).isFile());
		// Dev may read the report. It starts with the raw message and then the id of the user who
		// sent it; Alice gets no answer to the same request.
		String report = answer("Dev", "general", "!error " + m.group(1));
		assertTrue(report.startsWith("```\n!failing 12345\nuser: " + World.ALICE), report);
		unanswered("Alice", "general", "!error " + m.group(1));
		assertTrue(answer("Dev", "general", "!error error-none").contains(":x: Report not found!"));

		// With catching off, no report is written: the bot only reacts :nope: and sends nothing.
		// The finally turns catching back on because later tests share this controller.
		Main.getBot().getCommandController().setDoCatching(false);
		try {
			assertEquals(":nope:", reaction("Alice", "general", "!failing 12345"));
			unanswered("Alice", "general", "!failing 12345");
		} finally {
			Main.getBot().getCommandController().setDoCatching(true);
		}
	}

	@Test @Order(7)
	void avatarProfileServerinfoAndEmote() throws Exception {
		// Bob's avatar is a default Discord avatar, requested at size 1024.
		assertTrue(answer("Alice", "general", "!avatar @Bob").contains("Bob#0001\n┃ image: https://cdn.discordapp.com/embed/avatars/1.png?size=1024"));
		// The !av alias with no target shows the author.
		assertTrue(answer("Alice", "general", "!av").contains("Alice#0001"));
		String member = answer("Alice", "general", "!profile @Bob");
		// For a member of this guild the profile also shows guild data such as the join time and
		// the mute state.
		assertTrue(member.contains("id: " + World.BOB) && member.contains("joined: ") && member.contains("server muted: No"), member);
		// Carol is not in this guild, so only account data such as the creation time is shown, and
		// nothing about joining.
		String outsider = answer("Alice", "general", "!whois " + World.CAROL);
		assertTrue(outsider.contains("Carol#0001") && outsider.contains("created: ") && !outsider.contains("joined"), outsider);
		String here = answer("Alice", "general", "!serverinfo");
		assertTrue(here.contains("Peel Guild\n┃ id: " + World.GUILD), here);
		assertTrue(here.contains("members: 5") && here.contains("emotes: <:peel:"), here);
		assertTrue(answer("Alice", "general", "!serverinfo " + World.OTHER_GUILD).contains("Other Guild\n┃ id: " + World.OTHER_GUILD));
		// An id that matches no guild and a non-numeric argument both get the same "not found"
		// answer.
		assertTrue(answer("Alice", "general", "!serverinfo 12345").contains(":x: that server was not found!"));
		assertTrue(answer("Alice", "general", "!serverinfo abc").contains(":x: that server was not found!"));
		// The emote command answers with nothing but the emote's CDN image URL.
		assertEquals("https://cdn.discordapp.com/emojis/" + World.PEEL_EMOTE + ".png", answer("Alice", "general", "!emote :peel:"));
		assertTrue(answer("Alice", "general", "!emote none").contains(":x: no emotes found!"));
	}

	@Test @Order(8)
	void customCommands() throws Exception {
		assertTrue(answer("Bob", "general", "!cmd").contains("There are no available commands for this server!"));
		// The response template uses %user, %guild and %channel for the context and %1 and %2 for
		// the words after the command.
		assertTrue(answer("Alice", "general", "!cmd greet Hi %user in %guild %channel, %1 %2").contains("I have added the `!greet` command"));
		// For Bob's "!greet a b" the template becomes "Hi <@BOB> in Peel Guild <#GENERAL>, a b".
		assertEquals("Hi <@" + World.BOB + "> in Peel Guild <#" + World.GENERAL + ">, a b", answer("Bob", "general", "!greet a b"));
		// Adding an existing name updates that command. The `///` separator stores alternative
		// responses, and one of them is picked on each call, as the loop below checks.
		assertTrue(answer("Alice", "general", "!cmd greet one///two").contains("I have updated the `!greet` command"));
		for (int i = 0; i < 5; i++) assertTrue(answer("Bob", "general", "!greet").matches("one|two"));
		// A name already taken by a built-in command cannot be used for a custom one.
		assertTrue(answer("Alice", "general", "!cmd ping pong").contains("already been used by a default command"));
		assertTrue(answer("Bob", "general", "!cmd").contains("`!greet`"));
		// Custom commands belong to their guild. unanswered only checks that nothing is sent, not
		// that there is no reaction.
		unanswered("Carol", "elsewhere", "!greet");
		assertTrue(Files.readString(new File("data/bot/configs/commands.json").toPath()).contains("one///two"));
		assertTrue(answer("Alice", "general", "!cmd temp gone").contains("added"));
		// Both `remove` and `delete` remove a command; after the first one succeeds, the second
		// finds nothing.
		assertTrue(answer("Alice", "general", "!cmd remove temp").contains("I have removed the `temp` command"));
		ignored("Alice", "general", "!temp");
		assertTrue(answer("Alice", "general", "!cmd delete temp").contains("Command not found"));
	}

	@Test @Order(9)
	void restImageAndActionCommands() throws Exception {
		// The reply is only an embed whose image comes from the local image server, at the port
		// that BotHarness wrote into rest_commands.
		assertTrue(answer("Alice", "general", "!cat").matches("(?s)┃ \\[embed\\]\n┃ Meow!\n┃ image: http://127.0.0.1:\\d+/images/cat.gif"));
		String hug = answer("Alice", "general", "!hug @Bob");
		assertTrue(hug.contains("<@" + World.ALICE + "> hugs <@" + World.BOB + ">") && hug.contains("/images/hug.gif"), hug);
		assertTrue(answer("Alice", "general", "!hug").contains("Usage: `!hug @user`"));
	}

	@Test @Order(10)
	void membersWithoutManageServerAreRefused() throws Exception {
		String noPerms = "You are not permitted to do this command!";
		// Bob lacks the permission the admin commands need, so even showing the prefix is refused,
		// while ordinary commands still work for him.
		assertTrue(answer("Bob", "general", "!prefix").contains(noPerms));
		assertTrue(answer("Bob", "general", "!prefix ?").contains(noPerms));
		assertTrue(answer("Bob", "general", "!blacklist add #random").contains(noPerms));
		assertTrue(answer("Bob", "general", "!cmd add hello").contains(noPerms));
		assertTrue(answer("Bob", "general", "!ping").contains("Pong!"));
	}

	@Test @Order(11)
	void customCommandsAndPrefixesSurviveARestart() throws Exception {
		// The new prefix and the greet command from Order 8 must come back from disk after the
		// restart. The last line sets `!` again for the other tests.
		answer("Alice", "general", "!prefix $$");
		restart();
		assertTrue(answer("Bob", "general", "$$greet").matches("one|two"));
		answer("Alice", "general", "$$prefix !");
	}
}
