/*
 * Stand-in for Discord: the state of the small world that the stand-in serves (users, guilds,
 * channels, roles, emotes, members, messages, reactions) and the changes the bot or a person makes
 * to it. Every change is sent to the gateway as the event Discord would send, and is reported to
 * the listeners (the console and tests).
 */
package standin.discord;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class World {

	public static final String BOT = "800000000000000001";
	public static final String ALICE = "100000000000000011";
	public static final String BOB = "100000000000000012";
	public static final String HELPER_BOT = "100000000000000013";
	public static final String CAROL = "100000000000000014";
	public static final String DEV = "256044561275551745";
	public static final String GUILD = "900000000000000001";
	public static final String OTHER_GUILD = "900000000000000002";
	public static final String GENERAL = "920000000000000001";
	public static final String RANDOM = "920000000000000002";
	public static final String ELSEWHERE = "920000000000000003";
	public static final String MANAGER_ROLE = "910000000000000001";
	public static final String VIP_ROLE = "910000000000000002";
	public static final String BOT_ROLE = "910000000000000003";
	public static final String PEEL_EMOTE = "700000000000000001";
	public static final String NOPE_EMOTE = "700000000000000002";

	static final long DISCORD_EPOCH = 1420070400000L;
	static final String JOINED = "2021-03-01T12:00:00.000000+00:00";
	/** Permissions of @everyone: view, send, embed, attach, history, reactions, external emojis. */
	static final long EVERYONE_PERMISSIONS = 1024 | 2048 | 16384 | 32768 | 65536 | 64 | 262144;

	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final Map<String, Guild> guilds = new LinkedHashMap<>();
	final Map<String, JSONObject> channels = new LinkedHashMap<>();
	final Map<String, Msg> messages = new LinkedHashMap<>();
	/** The bot's presence as the console shows it, e.g. "online, playing with coins". */
	public volatile String presenceText;

	private final List<BiConsumer<String, JSONObject>> gateway = new CopyOnWriteArrayList<>();
	private final List<Consumer<Action>> listeners = new CopyOnWriteArrayList<>();
	private long lastId;

	static class Guild {
		final JSONObject info;
		final Map<String, JSONObject> roles = new LinkedHashMap<>();
		final List<JSONObject> emojis = new ArrayList<>();
		/** user id to member (without its user) */
		final Map<String, JSONObject> members = new LinkedHashMap<>();
		final List<String> channels = new ArrayList<>();

		Guild(JSONObject info) {
			this.info = info;
		}
	}

	static class Msg {
		final JSONObject json;
		/** emoji key ("name" or "name:id") to the users who reacted with it */
		final Map<String, Set<String>> reactions = new LinkedHashMap<>();

		Msg(JSONObject json) {
			this.json = json;
		}
	}

	/** What happened in the world, for the console and tests. */
	public static class Action {
		public final String kind;
		public final String userId;
		public final JSONObject message;
		public final String detail;

		Action(String kind, String userId, JSONObject message, String detail) {
			this.kind = kind;
			this.userId = userId;
			this.message = message;
			this.detail = detail;
		}

		public boolean byBot() {
			return BOT.equals(userId);
		}

		public String channelId() {
			return message == null ? null : message.optString("channel_id", null);
		}

		/** Content, embed titles, descriptions, fields and footers in one text. */
		public String text() {
			return message == null ? detail : Printer.body(message);
		}

		@Override
		public String toString() {
			return kind + " " + (message == null ? detail : message.optString("id") + " " + text());
		}
	}

	/** The starting world: two guilds, their channels, the bot, four people and another bot. */
	public static World create() {
		World w = new World();
		w.user(BOT, "Bot", true);
		w.user(ALICE, "Alice", false);
		w.user(BOB, "Bob", false);
		w.user(HELPER_BOT, "HelperBot", true);
		w.user(CAROL, "Carol", false);
		w.user(DEV, "Dev", false);

		Guild g = w.guild(GUILD, "Peel Guild", ALICE);
		w.role(g, MANAGER_ROLE, "Manager", 1, 32);
		w.role(g, VIP_ROLE, "VIP", 2, 0);
		w.role(g, BOT_ROLE, "PeelBot", 3, 8);
		w.channel(g, GENERAL, "general");
		w.channel(g, RANDOM, "random");
		g.emojis.add(emoji(PEEL_EMOTE, "peel"));
		g.emojis.add(emoji(NOPE_EMOTE, "nope"));
		w.member(g, BOT, BOT_ROLE);
		w.member(g, ALICE, MANAGER_ROLE);
		w.member(g, BOB);
		w.member(g, HELPER_BOT);
		w.member(g, DEV);

		Guild other = w.guild(OTHER_GUILD, "Other Guild", CAROL);
		w.role(other, "910000000000000004", "PeelBot", 1, 8);
		w.channel(other, ELSEWHERE, "elsewhere");
		w.member(other, BOT, "910000000000000004");
		w.member(other, CAROL);
		return w;
	}

	// ------------------------------------------------------------------ building

	void user(String id, String name, boolean bot) {
		users.put(id, new JSONObject().put("id", id).put("username", name).put("discriminator", bot ? "0000" : "0001")
				.put("avatar", JSONObject.NULL).put("bot", bot).put("public_flags", 0));
	}

	Guild guild(String id, String name, String owner) {
		Guild g = new Guild(new JSONObject().put("id", id).put("name", name).put("owner_id", owner));
		guilds.put(id, g);
		role(g, id, "@everyone", 0, EVERYONE_PERMISSIONS);
		return g;
	}

	void role(Guild g, String id, String name, int position, long permissions) {
		g.roles.put(id, new JSONObject().put("id", id).put("name", name).put("color", 0).put("hoist", false)
				.put("position", position).put("permissions", Long.toString(permissions)).put("managed", false)
				.put("mentionable", true));
	}

	void channel(Guild g, String id, String name) {
		g.channels.add(id);
		channels.put(id, new JSONObject().put("id", id).put("type", 0).put("guild_id", g.info.getString("id"))
				.put("name", name).put("position", g.channels.size()).put("permission_overwrites", new JSONArray())
				.put("nsfw", false).put("topic", JSONObject.NULL).put("rate_limit_per_user", 0));
	}

	static JSONObject emoji(String id, String name) {
		return new JSONObject().put("id", id).put("name", name).put("roles", new JSONArray()).put("require_colons", true)
				.put("managed", false).put("animated", false).put("available", true);
	}

	void member(Guild g, String userId, String... roles) {
		g.members.put(userId, new JSONObject().put("roles", new JSONArray(roles)).put("joined_at", JOINED)
				.put("deaf", false).put("mute", false).put("nick", JSONObject.NULL).put("pending", false)
				.put("premium_since", JSONObject.NULL));
	}

	// ------------------------------------------------------------------ reading

	public void onGateway(BiConsumer<String, JSONObject> dispatch) {
		gateway.add(dispatch);
	}

	public void onAction(Consumer<Action> listener) {
		listeners.add(listener);
	}

	synchronized String newId() {
		// Only the timestamp part matches a Discord snowflake: the low 22 bits hold a running
		// counter, not Discord's worker, process and increment fields.
		long id = (System.currentTimeMillis() - DISCORD_EPOCH) << 22;
		lastId = Math.max(id, lastId + 1);
		return Long.toString(lastId);
	}

	static String now() {
		return OffsetDateTime.now(ZoneOffset.UTC).toString();
	}

	public synchronized JSONObject userJson(String id) {
		JSONObject u = users.get(id);
		return u == null ? null : new JSONObject(u.toMap());
	}

	/** The member with its user, or null. */
	public synchronized JSONObject memberJson(String guildId, String userId) {
		Guild g = guilds.get(guildId);
		JSONObject m = g == null ? null : g.members.get(userId);
		return m == null ? null : new JSONObject(m.toMap()).put("user", userJson(userId));
	}

	public synchronized String userId(String name) {
		for (JSONObject u : users.values())
			if (u.getString("username").equalsIgnoreCase(name) || u.getString("id").equals(name)) return u.getString("id");
		return null;
	}

	public synchronized String channelId(String name) {
		for (JSONObject c : channels.values())
			if (c.getString("name").equalsIgnoreCase(name.replaceFirst("^#", "")) || c.getString("id").equals(name))
				return c.getString("id");
		return null;
	}

	public synchronized String channelName(String id) {
		JSONObject c = channels.get(id);
		return c == null ? id : c.getString("name");
	}

	public synchronized String userName(String id) {
		JSONObject u = users.get(id);
		return u == null ? id : u.getString("username");
	}

	public synchronized boolean hasRole(String guildId, String userId, String roleId) {
		JSONObject m = guilds.get(guildId).members.get(userId);
		return m != null && m.getJSONArray("roles").toList().contains(roleId);
	}

	/** The full guild object of GUILD_CREATE. */
	synchronized JSONObject guildCreate(String id) {
		Guild g = guilds.get(id);
		JSONArray members = new JSONArray();
		for (String userId : g.members.keySet()) members.put(memberJson(id, userId));
		JSONArray channelArray = new JSONArray();
		for (String c : g.channels) channelArray.put(channels.get(c));
		return new JSONObject(g.info.toMap()).put("icon", JSONObject.NULL).put("afk_timeout", 300)
				.put("verification_level", 0).put("default_message_notifications", 0).put("explicit_content_filter", 0)
				.put("mfa_level", 0).put("premium_tier", 0).put("premium_subscription_count", 0).put("nsfw_level", 0)
				.put("preferred_locale", "en-US").put("features", new JSONArray()).put("unavailable", false)
				.put("roles", new JSONArray(g.roles.values())).put("emojis", new JSONArray(g.emojis))
				.put("channels", channelArray).put("threads", new JSONArray()).put("voice_states", new JSONArray())
				.put("presences", new JSONArray()).put("members", members).put("member_count", g.members.size())
				.put("joined_at", JOINED).put("large", false);
	}

	synchronized List<String> guildsOf(String userId) {
		List<String> ids = new ArrayList<>();
		for (Map.Entry<String, Guild> e : guilds.entrySet()) if (e.getValue().members.containsKey(userId)) ids.add(e.getKey());
		return ids;
	}

	synchronized JSONArray members(String guildId, JSONArray userIds, String query, int limit) {
		JSONArray out = new JSONArray();
		for (String userId : guilds.get(guildId).members.keySet()) {
			if (userIds != null && !userIds.toList().contains(userId)) continue;
			if (query != null && !userName(userId).toLowerCase().startsWith(query.toLowerCase())) continue;
			if (limit > 0 && out.length() >= limit) break;
			out.put(memberJson(guildId, userId));
		}
		return out;
	}

	public synchronized JSONObject message(String id) {
		Msg m = messages.get(id);
		return m == null ? null : withReactions(m);
	}

	private JSONObject withReactions(Msg m) {
		JSONArray reactions = new JSONArray();
		for (Map.Entry<String, Set<String>> e : m.reactions.entrySet()) {
			if (e.getValue().isEmpty()) continue;
			reactions.put(new JSONObject().put("emoji", emojiJson(e.getKey())).put("count", e.getValue().size())
					.put("me", e.getValue().contains(BOT)));
		}
		return new JSONObject(m.json.toMap()).put("reactions", reactions);
	}

	/** Messages of the channel after the given id, newest first. */
	synchronized JSONArray history(String channelId, String after, int limit) {
		List<JSONObject> found = new ArrayList<>();
		for (Msg m : messages.values()) {
			if (m.json.getString("channel_id").equals(channelId)
					&& (after == null || Long.parseLong(m.json.getString("id")) > Long.parseLong(after)))
				found.add(withReactions(m));
		}
		JSONArray out = new JSONArray();
		for (int i = found.size() - 1; i >= 0 && out.length() < limit; i--) out.put(found.get(i));
		return out;
	}

	// ------------------------------------------------------------------ changes

	private void dispatch(String type, JSONObject data) {
		for (BiConsumer<String, JSONObject> g : gateway) g.accept(type, data);
	}

	private void report(Action a) {
		for (Consumer<Action> l : listeners) l.accept(a);
	}

	private static final Pattern USER_MENTION = Pattern.compile("<@!?(\\d+)>");
	private static final Pattern ROLE_MENTION = Pattern.compile("<@&(\\d+)>");

	/**
	 * A message by the user in the channel. The body holds content and may hold embeds and
	 * attachments, as Discord's create-message request does.
	 */
	public JSONObject post(String channelId, String userId, JSONObject body) {
		JSONObject json;
		synchronized (this) {
			JSONObject channel = channels.get(channelId);
			if (channel == null) return null;
			String guildId = channel.getString("guild_id");
			// mention_everyone stays false even when the content holds @everyone, and no embed
			// size limit is checked, unlike Discord.
			json = new JSONObject().put("id", newId()).put("channel_id", channelId).put("guild_id", guildId)
					.put("author", userJson(userId)).put("content", body.optString("content", ""))
					.put("timestamp", now()).put("edited_timestamp", JSONObject.NULL).put("tts", false)
					.put("mention_everyone", false).put("pinned", false).put("type", 0).put("flags", 0)
					.put("embeds", rich(body.optJSONArray("embeds"))).put("attachments", body.optJSONArray("attachments") == null
							? new JSONArray() : body.getJSONArray("attachments"));
			JSONObject member = guilds.get(guildId).members.get(userId);
			if (member != null) json.put("member", new JSONObject(member.toMap()));
			mentions(json, guildId);
			messages.put(json.getString("id"), new Msg(json));
		}
		dispatch("MESSAGE_CREATE", json);
		report(new Action("send", userId, json, null));
		return json;
	}

	private void mentions(JSONObject json, String guildId) {
		JSONArray users = new JSONArray();
		Set<String> seen = new LinkedHashSet<>();
		Matcher m = USER_MENTION.matcher(json.getString("content"));
		while (m.find()) {
			JSONObject user = userJson(m.group(1));
			if (user == null || !seen.add(m.group(1))) continue;
			JSONObject member = guilds.get(guildId).members.get(m.group(1));
			if (member != null) user.put("member", new JSONObject(member.toMap()));
			users.put(user);
		}
		JSONArray roles = new JSONArray();
		m = ROLE_MENTION.matcher(json.getString("content"));
		while (m.find()) roles.put(m.group(1));
		json.put("mentions", users).put("mention_roles", roles);
	}

	private static JSONArray rich(JSONArray embeds) {
		JSONArray out = new JSONArray();
		if (embeds != null) for (int i = 0; i < embeds.length(); i++) out.put(new JSONObject(embeds.getJSONObject(i).toMap()).put("type", "rich"));
		return out;
	}

	public JSONObject edit(String channelId, String messageId, JSONObject body) {
		JSONObject json;
		synchronized (this) {
			Msg m = messages.get(messageId);
			// Any message can be edited here, while Discord lets a user edit only their own
			// messages.
			if (m == null || !m.json.getString("channel_id").equals(channelId)) return null;
			if (body.has("content")) m.json.put("content", body.isNull("content") ? "" : body.getString("content"));
			if (body.has("embeds")) m.json.put("embeds", rich(body.optJSONArray("embeds")));
			m.json.put("edited_timestamp", now());
			mentions(m.json, m.json.getString("guild_id"));
			json = withReactions(m);
		}
		dispatch("MESSAGE_UPDATE", json);
		report(new Action("edit", json.getJSONObject("author").getString("id"), json, null));
		return json;
	}

	public boolean delete(String channelId, String messageId, String byUser) {
		JSONObject json;
		synchronized (this) {
			Msg m = messages.get(messageId);
			// Deleting another user's message needs no Manage Messages permission here, unlike
			// Discord.
			if (m == null || !m.json.getString("channel_id").equals(channelId)) return false;
			messages.remove(messageId);
			json = m.json;
		}
		dispatch("MESSAGE_DELETE", new JSONObject().put("id", messageId).put("channel_id", channelId)
				.put("guild_id", json.getString("guild_id")));
		report(new Action("delete", byUser, json, null));
		return true;
	}

	public void bulkDelete(String channelId, JSONArray ids, String byUser) {
		List<JSONObject> gone = new ArrayList<>();
		String guildId = null;
		synchronized (this) {
			for (int i = 0; i < ids.length(); i++) {
				Msg m = messages.get(ids.getString(i));
				if (m != null && m.json.getString("channel_id").equals(channelId)) {
					messages.remove(ids.getString(i));
					gone.add(m.json);
					guildId = m.json.getString("guild_id");
				}
			}
		}
		if (gone.isEmpty()) return;
		JSONArray goneIds = new JSONArray();
		gone.forEach(j -> goneIds.put(j.getString("id")));
		dispatch("MESSAGE_DELETE_BULK", new JSONObject().put("ids", goneIds).put("channel_id", channelId).put("guild_id", guildId));
		for (JSONObject j : gone) report(new Action("delete", byUser, j, null));
	}

	/** emoji is a unicode emoji, "name:id" of a custom emote, or a custom emote's name. */
	public boolean react(String channelId, String messageId, String emoji, String userId, boolean add) {
		JSONObject json;
		String key;
		synchronized (this) {
			Msg m = messages.get(messageId);
			if (m == null || !m.json.getString("channel_id").equals(channelId)) return false;
			key = emojiKey(emoji);
			Set<String> who = m.reactions.computeIfAbsent(key, k -> new LinkedHashSet<>());
			if (add ? !who.add(userId) : !who.remove(userId)) return true;
			json = m.json;
		}
		String guildId = json.getString("guild_id");
		JSONObject event = new JSONObject().put("user_id", userId).put("channel_id", channelId).put("message_id", messageId)
				.put("guild_id", guildId).put("emoji", emojiJson(key));
		JSONObject member = memberJson(guildId, userId);
		if (member != null && add) event.put("member", member);
		dispatch(add ? "MESSAGE_REACTION_ADD" : "MESSAGE_REACTION_REMOVE", event);
		report(new Action(add ? "react" : "unreact", userId, json, Printer.emoji(key)));
		return true;
	}

	/** The key of a reaction: the unicode emoji, or "name:id" of a custom emote. */
	synchronized String emojiKey(String emoji) {
		// A bare name or bare id of a custom emote also resolves, from any guild, while Discord's
		// reaction routes need name:id.
		for (Guild g : guilds.values())
			for (JSONObject e : g.emojis)
				if (emoji.equals(e.getString("name")) || emoji.equals(e.getString("name") + ":" + e.getString("id"))
						|| emoji.equals(e.getString("id")))
					return e.getString("name") + ":" + e.getString("id");
		// An unknown string is kept as if it were a unicode emoji, where Discord rejects an
		// unknown emoji.
		return emoji;
	}

	static JSONObject emojiJson(String key) {
		int colon = key.lastIndexOf(':');
		if (colon > 0 && key.substring(colon + 1).matches("\\d+"))
			return new JSONObject().put("id", key.substring(colon + 1)).put("name", key.substring(0, colon)).put("animated", false);
		return new JSONObject().put("id", JSONObject.NULL).put("name", key);
	}

	public boolean addRole(String guildId, String userId, String roleId, boolean add) {
		JSONObject member;
		synchronized (this) {
			Guild g = guilds.get(guildId);
			// Only existence is checked, while Discord also requires Manage Roles and a role below
			// the bot's highest role.
			if (g == null || !g.members.containsKey(userId) || !g.roles.containsKey(roleId)) return false;
			JSONArray roles = g.members.get(userId).getJSONArray("roles");
			List<Object> list = roles.toList();
			if (add && !list.contains(roleId)) roles.put(roleId);
			if (!add && list.contains(roleId)) roles.remove(list.indexOf(roleId));
			member = memberJson(guildId, userId).put("guild_id", guildId);
		}
		dispatch("GUILD_MEMBER_UPDATE", member);
		report(new Action(add ? "role" : "unrole", userId, null,
				userName(userId) + (add ? " got the role " : " lost the role ") + guilds.get(guildId).roles.get(roleId).getString("name")));
		return true;
	}

	public JSONObject renameBot(String name) {
		JSONObject bot;
		synchronized (this) {
			// The name changes at once with no length check or rate limit, both of which Discord
			// applies to username changes.
			users.get(BOT).put("username", name);
			bot = userJson(BOT);
		}
		dispatch("USER_UPDATE", bot);
		report(new Action("name", BOT, null, "the bot is now called " + name));
		return bot;
	}

	void setPresence(JSONObject presence) {
		JSONArray activities = presence.optJSONArray("activities");
		String text = presence.optString("status", "online");
		if (activities != null && activities.length() > 0) {
			JSONObject a = activities.getJSONObject(0);
			String[] kinds = { "playing", "streaming", "listening to", "watching" };
			int type = a.optInt("type", 0);
			// Activity types above 3, such as Discord's competing type 5, print no verb.
			text += ", " + (type < kinds.length ? kinds[type] : "") + " " + a.optString("name");
		}
		if (text.equals(presenceText)) return;
		presenceText = text;
		report(new Action("presence", BOT, null, text));
	}
}
