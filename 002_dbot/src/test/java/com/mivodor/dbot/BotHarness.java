package com.mivodor.dbot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mivodor.dbot.util.Console;

import standin.discord.DiscordStandIn;
import standin.discord.World;

/**
 * Starts the Discord stand-in and the bot (through Main, on the example config) once for all bot
 * tests, and talks to the bot as the stand-in's members.
 */
public class BotHarness {
	/**
	 * Set once by start() and shared by every test class in the JVM.
	 */
	public static DiscordStandIn discord;
	public static World world;
	public static File config = new File("bot-config.json");
	public static String loginOutput;
	static final long WAIT = 10000;

	public static synchronized void start() throws Exception {
		if (discord != null) return;
		clear(new File("data/bot"));
		int imagesPort;
		// Binding port 0 yields a free port, released again so the DiscordStandIn image server can
		// listen on it.
		try (ServerSocket s = new ServerSocket(0)) {
			imagesPort = s.getLocalPort();
		}
		discord = DiscordStandIn.start(new File("../discord"), imagesPort);
		world = discord.world;
		JSONObject json = new JSONObject(Files.readString(new File("../../config.example.json").toPath()));
		// The data directory is moved to data/bot so clear() can empty it before a run.
		json.put("data_directory", "data/bot");
		// Drops escape after 3 seconds, so the drop test waits 3,000 ms plus WAIT.
		json.getJSONObject("economy").getJSONObject("drops").put("escape", 3);
		JSONArray rest = json.getJSONArray("rest_commands");
		for (int i = 0; i < rest.length(); i++) {
			JSONObject c = rest.getJSONObject(i);
			// The example endpoints name port 8089; they are pointed at the image server instead.
			c.put("endpoint", c.getString("endpoint").replace("8089", Integer.toString(imagesPort)));
		}
		// restart() reads this same file again, so tests can change the bot's config by rewriting
		// it.
		Files.writeString(config.toPath(), json.toString(2));
		// The console output of the first login is kept for the login test.
		loginOutput = Console.capture(() -> Main.main(new String[] { config.getPath() }));
	}

	/**
	 * Once the bot is quiet, stops it and starts it again through Main on the same config. JDA
	 * 5.0.0-alpha.1 can deadlock when it is shut down while a request is still in flight.
	 */
	public static void restart() throws Exception {
		settle();
		Main.getBot().stop();
		while (Main.getBot().getClient().getStatus() != net.dv8tion.jda.api.JDA.Status.SHUTDOWN) Thread.sleep(50);
		Main.main(new String[] { config.getPath() });
	}

	static void clear(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
			// Reverse order deletes files before the directories holding them; failed deletes are
			// ignored.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** Waits until the bot has been quiet for half a second, then forgets what it did. */
	public static void settle() throws Exception {
		// Each await takes one action; the loop ends once none arrives for 500 ms, so leftovers
		// cannot be taken for the next answer. A bot that never goes quiet keeps it looping.
		while (discord.await(a -> true, 500) != null) {
		}
	}

	/**
	 * Sends the message and returns the text of the bot's next message in that channel, once the
	 * bot has also reacted to the message.
	 */
	public static String answer(String user, String channel, String text) throws Exception {
		settle();
		String id = discord.say(user, channel, text);
		String channelId = world.channelId(channel);
		String answer = null;
		boolean reacted = false;
		// The reply and the reaction may come in either order; other actions taken meanwhile are
		// dropped.
		while (answer == null || !reacted) {
			World.Action a = discord.await(World.Action::byBot, WAIT);
			assertNotNull(a, "the bot did not answer " + text + " in #" + channel + (answer == null ? "" : ": " + answer));
			// Only the first message in this channel counts as the answer.
			if (answer == null && a.kind.equals("send") && channelId.equals(a.channelId())) answer = a.text();
			if (a.kind.equals("react") && a.message.getString("id").equals(id)) reacted = true;
		}
		return answer;
	}

	/** The text of the bot's next message in the channel. */
	public static String next(String channel) throws Exception {
		return nextMessage(channel).text();
	}

	/** The bot's next message in the channel, as an action. */
	public static World.Action nextMessage(String channel) throws Exception {
		String id = world.channelId(channel);
		World.Action a = discord.await(x -> x.byBot() && x.kind.equals("send") && id.equals(x.channelId()), WAIT);
		assertNotNull(a, "the bot did not answer in #" + channel);
		return a;
	}

	/**
	 * The user reacts with the emoji to the bot's paged message; returns the page the bot edits it
	 * to, once the bot took the reaction back.
	 */
	public static String turn(String user, String messageId, String emoji) throws Exception {
		discord.react(user, messageId, emoji, true);
		String userId = world.userId(user);
		String page = null;
		boolean takenBack = false;
		while (page == null || !takenBack) {
			// Any action is taken, including the user's own reaction, until both the edit and the
			// removal of the user's reaction are seen.
			World.Action a = discord.await(x -> true, WAIT);
			assertNotNull(a, "the page did not turn");
			if (a.kind.equals("edit") && a.message.getString("id").equals(messageId)) page = a.text();
			if (a.kind.equals("unreact") && a.userId.equals(userId) && a.detail.equals(emoji)) takenBack = true;
		}
		return page;
	}

	/** Sends the message and returns the reaction the bot adds to it. */
	public static String reaction(String user, String channel, String text) throws Exception {
		settle();
		String id = discord.say(user, channel, text);
		World.Action a = discord.await(x -> x.byBot() && x.kind.equals("react") && x.message.getString("id").equals(id), WAIT);
		assertNotNull(a, "the bot did not react");
		return a.detail;
	}

	/** Sends the message and asserts that the bot neither answers nor reacts within two seconds. */
	public static void ignored(String user, String channel, String text) throws Exception {
		settle();
		discord.say(user, channel, text);
		// A reply later than two seconds would not be caught.
		World.Action a = discord.await(x -> x.byBot() && (x.kind.equals("send") || x.kind.equals("react")), 2000);
		assertNull(a, "the bot reacted to " + text + ": " + a);
	}

	/** Sends the message and asserts that the bot sends nothing within two seconds. */
	public static void unanswered(String user, String channel, String text) throws Exception {
		settle();
		discord.say(user, channel, text);
		// A reaction is allowed here; only a message fails.
		World.Action a = discord.await(x -> x.byBot() && x.kind.equals("send"), 2000);
		assertNull(a, "the bot answered " + text + ": " + a);
	}

	/** Sends the message and returns the text of the bot's next message in that channel. */
	public static String reply(String user, String channel, String text) throws Exception {
		return replyAction(user, channel, text).text();
	}

	/** Sends the message and returns the bot's next message in that channel, as an action. */
	public static World.Action replyAction(String user, String channel, String text) throws Exception {
		// Does not wait for a reaction, for replies to the bot's questions.
		settle();
		discord.say(user, channel, text);
		return nextMessage(channel);
	}
}
