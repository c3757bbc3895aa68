/*
 * Stand-in for Discord: renders what happens in the stand-in's world as readable console lines
 * (messages with their embeds' title, description, fields, footer and image; edits, deletions,
 * reactions, roles and the bot's presence).
 */
package standin.discord;

import org.json.JSONArray;
import org.json.JSONObject;

public class Printer {

	private final World world;

	public Printer(World world) {
		this.world = world;
	}

	public String line(World.Action a) {
		String who = world.userName(a.userId);
		if (a.message == null) return "* " + a.detail;
		String where = "[#" + world.channelName(a.channelId()) + "] ";
		String id = a.message.optString("id");
		switch (a.kind) {
			case "send":
				return where + who + " (" + id + "): " + indent(body(a.message));
			case "edit":
				return where + who + " edited " + id + ": " + indent(body(a.message));
			case "delete":
				return where + who + " deleted " + id + " (" + world.userName(a.message.getJSONObject("author").getString("id")) + ")";
			case "react":
				return where + who + " reacted " + a.detail + " on " + id;
			default:
				return where + who + "'s reaction " + a.detail + " was removed from " + id;
		}
	}

	private static String indent(String text) {
		return text.replace("\n", "\n    ");
	}

	/** The content and embeds of a message as text. */
	public static String body(JSONObject message) {
		StringBuilder sb = new StringBuilder(message.optString("content", ""));
		JSONArray attachments = message.optJSONArray("attachments");
		if (attachments != null)
			for (int i = 0; i < attachments.length(); i++) sb.append(sb.length() > 0 ? "\n" : "").append("[attachment] ").append(attachments.getJSONObject(i).optString("url"));
		JSONArray embeds = message.optJSONArray("embeds");
		if (embeds != null) for (int i = 0; i < embeds.length(); i++) embed(sb, embeds.getJSONObject(i));
		return sb.toString();
	}

	private static void embed(StringBuilder sb, JSONObject e) {
		if (sb.length() > 0) sb.append('\n');
		sb.append("┃ [embed]");
		if (e.has("author")) sb.append("\n┃ author: ").append(e.getJSONObject("author").optString("name"));
		if (e.has("title")) sb.append("\n┃ ").append(e.getString("title"));
		if (e.has("description")) sb.append("\n┃ ").append(e.getString("description").replace("\n", "\n┃ "));
		JSONArray fields = e.optJSONArray("fields");
		if (fields != null)
			for (int i = 0; i < fields.length(); i++) {
				JSONObject f = fields.getJSONObject(i);
				sb.append("\n┃ ").append(f.optString("name")).append(": ").append(f.optString("value").replace("\n", "\n┃   "));
			}
		if (e.has("thumbnail")) sb.append("\n┃ thumbnail: ").append(e.getJSONObject("thumbnail").optString("url"));
		if (e.has("image")) sb.append("\n┃ image: ").append(e.getJSONObject("image").optString("url"));
		if (e.has("footer")) sb.append("\n┃ footer: ").append(e.getJSONObject("footer").optString("text"));
	}

	static String emoji(String key) {
		int colon = key.lastIndexOf(':');
		return colon > 0 ? ":" + key.substring(0, colon) + ":" : key;
	}
}
