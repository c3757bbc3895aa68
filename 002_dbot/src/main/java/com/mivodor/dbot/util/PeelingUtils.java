package com.mivodor.dbot.util;

import com.jagrosh.jdautilities.commons.waiter.EventWaiter;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.events.message.react.MessageReactionAddEvent;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Small helpers shared by the commands: JSON files, mentions, permissions, questions answered in
 * chat, paged embeds and text formatting.
 */
public class PeelingUtils {

	/** Fields shown on one page of a paged embed. */
	public static final int FIELDS_PER_PAGE = 10;
	/** How long a paged embed or a question waits for its user. */
	public static final long WAIT_MINUTES = 5;

	// ------------------------------------------------------------------ files and JSON

	/**
	 * A missing or empty file gives an empty object.
	 */
	public static JSONObject loadJSON(File file) {
		String text = openFileAsString(file);
		// A missing or unreadable file gives null here. Text that is not valid JSON throws
		// JSONException.
		if (text == null || text.isBlank()) return new JSONObject();
		return new JSONObject(text);
	}

	public static JSONObject loadJSON(String json) {
		return new JSONObject(json);
	}

	/**
	 * Same as loadJSON. Indentation only matters when writing.
	 */
	public static JSONObject loadJSONPretty(File file) {
		return loadJSON(file);
	}

	public static void saveJSON(File file, JSONObject json) {
		writeStringToFile(file, json.toString());
	}

	public static void saveJSONPretty(File file, JSONObject json) {
		writeStringToFile(file, json.toString(4));
	}

	/**
	 * Returns null when the file cannot be read.
	 */
	public static String openFileAsString(File file) {
		if (!file.isFile()) return null;
		try {
			return Files.readString(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Creates the parent folders; write errors are printed.
	 */
	public static void writeStringToFile(File file, String text) {
		try {
			// The absolute path is used so a bare file name still has a parent folder. An existing
			// folder is fine for mkdirs.
			if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getHTTP(String url) throws IOException {
		// A new client per call, closed with the response. The body is returned whatever the
		// status code.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpGet(url))) {
			return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * True when a TCP connection to host:port opens within the timeout in milliseconds.
	 */
	public static boolean pingHost(String host, int port, int timeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeout);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * CPU load of this process between 0 and 1, or a negative value when it is not known.
	 */
	public static double getProcessCpuLoad() throws Exception {
		return ManagementFactory.getPlatformMXBean(com.sun.management.OperatingSystemMXBean.class).getProcessCpuLoad();
	}

	// ------------------------------------------------------------------ text

	/**
	 * Splits the text into pieces of at most max characters, at a line break where one is near.
	 * A code block that is open at a split is closed at the end of the piece and reopened, with
	 * lang, at the start of the next.
	 */
	public static String[] limit(String text, int max, String lang) {
		// Each piece stays within max characters. Example, max 20 and no fences: a 25-character
		// text with a newline at index 10 is cut there. The remaining 14 characters, without that
		// newline, form the second piece.
		List<String> pieces = new ArrayList<>();
		String reopen = "```" + lang + "\n";
		String rest = text;
		boolean open = false;
		while (true) {
			String head = open ? reopen : "";
			if (head.length() + rest.length() <= max) {
				pieces.add(head + rest);
				break;
			}
			// room for the head and a closing fence
			int room = max - head.length() - 4;
			int cut = rest.lastIndexOf('\n', room);
			// With no newline after index 0, the cut falls hard at room.
			if (cut <= 0) cut = room;
			String piece = rest.substring(0, cut);
			rest = rest.substring(cut).replaceFirst("^\n", "");
			// Only the fences inside this piece are counted. The reopened head is not part of
			// piece.
			if (countFences(piece) % 2 == 1) open = !open;
			pieces.add(head + piece + (open ? "\n```" : ""));
		}
		return pieces.toArray(new String[0]);
	}

	private static int countFences(String s) {
		int n = 0;
		// Stepping by 3 counts "````" as one fence.
		for (int i = s.indexOf("```"); i >= 0; i = s.indexOf("```", i + 3)) n++;
		return n;
	}

	/**
	 * The English ordinal of n, e.g. 1st, 2nd, 3rd, 11th, 42nd.
	 */
	public static String getPlace(int n) {
		// 11 to 13 take "th" (111th, 212th). abs lets negatives work: -22 gives "-22nd".
		int lastTwo = Math.abs(n) % 100;
		if (lastTwo >= 11 && lastTwo <= 13) return n + "th";
		switch (Math.abs(n) % 10) {
			case 1: return n + "st";
			case 2: return n + "nd";
			case 3: return n + "rd";
			default: return n + "th";
		}
	}

	/**
	 * A duration in milliseconds as days, hours, minutes and seconds, e.g. "1h 5m 3s".
	 */
	public static String formatTime(long millis) {
		// Negative durations count as 0, and milliseconds below a second are dropped. Zero units
		// are left out: 3903000 ms is 3903 s, "1h 5m 3s".
		long seconds = Math.max(0, millis) / 1000;
		StringBuilder sb = new StringBuilder();
		long[] units = { seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60 };
		String[] names = { "d", "h", "m", "s" };
		for (int i = 0; i < units.length; i++) {
			if (units[i] > 0) sb.append(sb.length() > 0 ? " " : "").append(units[i]).append(names[i]);
		}
		return sb.length() > 0 ? sb.toString() : "0s";
	}

	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Parses "#rrggbb" (or "rrggbb"); a bad value throws NumberFormatException.
	 */
	public static Color hex2Rgb(String hex) {
		return Color.decode(hex.startsWith("#") ? hex : "#" + hex);
	}

	// ------------------------------------------------------------------ mentions

	/**
	 * The id inside a user, nickname, channel or role mention, or the text itself for a bare id.
	 */
	public static String mentionToId(String mention) {
		// Only a string that is a whole mention is unwrapped: "<@!123>" gives "123". Anything else
		// comes back unchanged, so callers check for digits.
		return mention.replaceAll("^<(@!|@&|@|#)(\\d+)>$", "$2");
	}

	public static Optional<User> mentionToUser(String mention, JDA jda) {
		String id = mentionToId(mention);
		if (!id.matches("\\d+")) return Optional.empty();
		User user = jda.getUserById(id);
		if (user != null) return Optional.of(user);
		try {
			// On a cache miss, complete() blocks this thread for a request. An unknown id becomes
			// empty.
			return Optional.ofNullable(jda.retrieveUserById(id).complete());
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	public static Optional<Member> mentionToMember(String mention, Guild guild) {
		String id = mentionToId(mention);
		if (!id.matches("\\d+")) return Optional.empty();
		Member member = guild.getMemberById(id);
		if (member != null) return Optional.of(member);
		try {
			return Optional.ofNullable(guild.retrieveMemberById(id).complete());
		} catch (RuntimeException e) {
			return Optional.empty();
		}
	}

	/**
	 * Looks the channel up among all channels the bot sees, so the caller can refuse one of
	 * another server; null when there is none.
	 */
	public static TextChannel mentionToChannel(String mention, Guild guild) {
		String id = mentionToId(mention);
		if (!id.matches("\\d+")) return null;
		// The lookup spans every guild the bot sees, not only this one.
		return guild.getJDA().getTextChannelById(id);
	}

	/**
	 * A role of the guild by mention, id or name (ignoring case); null when there is none.
	 */
	public static Role getRole(String role, Guild guild) {
		String id = mentionToId(role);
		// An id is tried before a name. Of several roles with that name, the first is returned.
		if (id.matches("\\d+") && guild.getRoleById(id) != null) return guild.getRoleById(id);
		List<Role> roles = guild.getRolesByName(role, true);
		return roles.isEmpty() ? null : roles.get(0);
	}

	public static boolean canManageServer(Member member) {
		return member != null && member.hasPermission(Permission.MANAGE_SERVER);
	}

	public static void bulkDelete(TextChannel channel, List<Message> messages) {
		// Bulk deletion takes at least two messages, so a single one is deleted on its own. An
		// empty list does nothing.
		if (messages.size() == 1) messages.get(0).delete().queue();
		else if (messages.size() > 1) channel.deleteMessages(messages).queue();
	}

	// ------------------------------------------------------------------ questions

	/**
	 * Asks the question in the channel of e and hands the next message of the same author there to
	 * callback. The question and the answer are added to messages.
	 */
	@SuppressWarnings("unchecked")
	public static void ask_question(MessageReceivedEvent e, String question, EventWaiter waiter, List<?> messages,
			Consumer<MessageReceivedEvent> callback) {
		// messages must accept Message objects. The cast only lets callers pass a list of any
		// element type.
		e.getChannel().sendMessage(question).queue(q -> {
			((List<Object>) messages).add(q);
			// Without a timeout this waits until the same author writes again in the same channel.
			waiter.waitForEvent(MessageReceivedEvent.class,
					answer -> answer.getAuthor().equals(e.getAuthor()) && answer.getChannel().equals(e.getChannel()),
					answer -> {
						((List<Object>) messages).add(answer.getMessage());
						callback.accept(answer);
					});
		});
	}

	/**
	 * Asks one question and hands the raw text of the answer to callback.
	 */
	public static void askQuestion(MessageReceivedEvent e, String question, Consumer<String> callback) {
		EventWaiter waiter = new EventWaiter();
		e.getJDA().addEventListener(waiter);
		ask_question(e, question, waiter, new ArrayList<>(), answer -> {
			// The waiter is removed once the answer is in, before the callback runs.
			e.getJDA().removeEventListener(waiter);
			callback.accept(answer.getMessage().getContentRaw());
		});
	}

	/**
	 * Asks the questions one after another and hands the answers, in order, to callback; with embed
	 * the questions are sent as embeds.
	 */
	public static void askQuestions(MessageReceivedEvent e, List<String> questions, Consumer<List<String>> callback,
			boolean embed) {
		EventWaiter waiter = new EventWaiter();
		e.getJDA().addEventListener(waiter);
		askNext(e, questions, new ArrayList<>(), waiter, embed, answers -> {
			e.getJDA().removeEventListener(waiter);
			callback.accept(answers);
		});
	}

	private static void askNext(MessageReceivedEvent e, List<String> questions, List<String> answers, EventWaiter waiter,
			boolean embed, Consumer<List<String>> done) {
		// The recursion stops at one answer per question. An empty question list calls done at
		// once.
		if (answers.size() == questions.size()) {
			done.accept(answers);
			return;
		}
		// The number of answers so far is the index of the next question.
		String question = questions.get(answers.size());
		Consumer<Message> wait = q -> waiter.waitForEvent(MessageReceivedEvent.class,
				answer -> answer.getAuthor().equals(e.getAuthor()) && answer.getChannel().equals(e.getChannel()),
				answer -> {
					answers.add(answer.getMessage().getContentRaw());
					askNext(e, questions, answers, waiter, embed, done);
				});
		if (embed) e.getChannel().sendMessageEmbeds(new EmbedBuilder().setDescription(question).build()).queue(wait);
		else e.getChannel().sendMessage(question).queue(wait);
	}

	// ------------------------------------------------------------------ paged embeds

	public static List<List<MessageEmbed.Field>> convertToPages(List<MessageEmbed.Field> fields) {
		List<List<MessageEmbed.Field>> pages = new ArrayList<>();
		// 23 fields give pages of 10, 10 and 3. An empty list gives no pages.
		for (int i = 0; i < fields.size(); i += FIELDS_PER_PAGE) {
			pages.add(new ArrayList<>(fields.subList(i, Math.min(fields.size(), i + FIELDS_PER_PAGE))));
		}
		return pages;
	}

	/**
	 * Sends the first page of the fields and lets the user turn the pages with the ⬅ and ➡
	 * reactions.
	 */
	public static void pagesEmbed(User user, TextChannel channel, EmbedBuilder embed, List<MessageEmbed.Field> fields) {
		// fields must not be empty, since page 0 is read at once.
		List<List<MessageEmbed.Field>> pages = convertToPages(fields);
		channel.sendMessageEmbeds(page(embed, pages, 0)).queue(message -> {
			message.addReaction("⬅").queue();
			message.addReaction("➡").queue();
			EventWaiter waiter = new EventWaiter();
			channel.getJDA().addEventListener(waiter);
			turnPages(user, message, embed, pages, 0, waiter);
		});
	}

	private static MessageEmbed page(EmbedBuilder embed, List<List<MessageEmbed.Field>> pages, int index) {
		// Works on a copy, so the caller's builder keeps its own fields.
		EmbedBuilder b = new EmbedBuilder(embed).clearFields();
		pages.get(index).forEach(b::addField);
		return b.setFooter("page " + (index + 1) + "/" + pages.size()).build();
	}

	private static void turnPages(User user, Message message, EmbedBuilder embed, List<List<MessageEmbed.Field>> pages,
			int index, EventWaiter waiter) {
		// Only the arrow reactions of the given user on this message count.
		waiter.waitForEvent(MessageReactionAddEvent.class,
				r -> r.getMessageId().equals(message.getId()) && r.getUserIdLong() == user.getIdLong()
						&& r.getReactionEmote().isEmoji()
						&& (r.getReactionEmote().getEmoji().equals("⬅") || r.getReactionEmote().getEmoji().equals("➡")),
				r -> {
					int step = r.getReactionEmote().getEmoji().equals("➡") ? 1 : -1;
					// floorMod wraps around: going back from the first of 3 pages shows the third.
					int next = Math.floorMod(index + step, pages.size());
					message.editMessageEmbeds(page(embed, pages, next)).queue();
					// The user's reaction is removed so the same arrow can be pressed again.
					r.getReaction().removeReaction(user).queue();
					// Each turn waits anew, so the listener is removed five minutes after the last
					// turn.
					turnPages(user, message, embed, pages, next, waiter);
				}, WAIT_MINUTES, TimeUnit.MINUTES, () -> message.getJDA().removeEventListener(waiter));
	}
}
