/*
 * Stand-in for Discord's REST API (/api/v9): only the routes that the bot's calls reach, each
 * answered from the stand-in's world. Unknown routes answer 404 as Discord does.
 */
package standin.discord;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

public class Rest implements HttpHandler {

	private static final Pattern MESSAGES = Pattern.compile("/channels/(\\d+)/messages");
	private static final Pattern MESSAGE = Pattern.compile("/channels/(\\d+)/messages/(\\d+)");
	private static final Pattern BULK = Pattern.compile("/channels/(\\d+)/messages/bulk-delete");
	private static final Pattern REACTION = Pattern.compile("/channels/(\\d+)/messages/(\\d+)/reactions/([^/]+)/([^/]+)");
	private static final Pattern USER = Pattern.compile("/users/(\\d+|@me)");
	private static final Pattern MEMBER = Pattern.compile("/guilds/(\\d+)/members/(\\d+)");
	private static final Pattern MEMBER_ROLE = Pattern.compile("/guilds/(\\d+)/members/(\\d+)/roles/(\\d+)");

	private final World world;
	private final String gatewayUrl;

	public Rest(World world, String gatewayUrl) {
		this.world = world;
		this.gatewayUrl = gatewayUrl;
	}

	private static final class Reply {
		final int status;
		final Object body;

		Reply(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			String path = ex.getRequestURI().getRawPath().replaceFirst("^/api/v\\d+", "");
			String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
			// The token is never checked here, so Discord's 401 for a missing or wrong
			// Authorization header never comes.
			String token = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bot ", "");
			reply = route(ex.getRequestMethod(), path, query(ex.getRequestURI().getRawQuery()), body, token);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = new Reply(400, new JSONObject().put("code", 50035).put("message", "Invalid Form Body"));
		}
		ex.getResponseHeaders().set("Content-Type", "application/json");
		if (reply.body == null) {
			ex.sendResponseHeaders(reply.status, -1);
		} else {
			byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(reply.status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
		ex.close();
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
			}
		return q;
	}

	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private static Reply ok(Object body) {
		return new Reply(body == null ? 404 : 200, body == null ? unknown("Unknown Message", 10008) : body);
	}

	private static JSONObject unknown(String what, int code) {
		return new JSONObject().put("code", code).put("message", what);
	}

	private static final Reply NO_CONTENT = new Reply(204, null);

	Reply route(String method, String path, Map<String, String> query, JSONObject body, String token) {
		Matcher m;
		// Both routes answer with shards and session_start_limit, which Discord returns only from
		// /gateway/bot.
		if (path.equals("/gateway") || path.equals("/gateway/bot"))
			return ok(new JSONObject().put("url", gatewayUrl).put("shards", 1)
					.put("session_start_limit", new JSONObject().put("total", 1000).put("remaining", 1000)
							.put("reset_after", 0).put("max_concurrency", 1)));
		if ((m = USER.matcher(path)).matches()) {
			String id = m.group(1).equals("@me") ? World.BOT : m.group(1);
			if (method.equals("PATCH") && id.equals(World.BOT) && body.has("username"))
				return ok(world.renameBot(body.getString("username")).put("token", token));
			JSONObject user = world.userJson(id);
			return user == null ? new Reply(404, unknown("Unknown User", 10013)) : ok(user);
		}
		// Any number of ids is accepted, unlike Discord, which rejects fewer than 2 or more than
		// 100.
		if ((m = BULK.matcher(path)).matches() && method.equals("POST")) {
			world.bulkDelete(m.group(1), body.getJSONArray("messages"), World.BOT);
			return NO_CONTENT;
		}
		if ((m = REACTION.matcher(path)).matches()) {
			String user = m.group(4).equals("@me") ? World.BOT : m.group(4);
			boolean done = world.react(m.group(1), m.group(2), decode(m.group(3)), user, method.equals("PUT"));
			return done ? NO_CONTENT : ok(null);
		}
		if ((m = MESSAGE.matcher(path)).matches()) {
			switch (method) {
				case "GET":
					return ok(world.message(m.group(2)));
				case "PATCH":
					return ok(world.edit(m.group(1), m.group(2), body));
				case "DELETE":
					return world.delete(m.group(1), m.group(2), World.BOT) ? NO_CONTENT : ok(null);
				default:
					break;
			}
		}
		if ((m = MESSAGES.matcher(path)).matches()) {
			// Nothing is checked before posting, though Discord refuses an empty message or one
			// the bot lacks permission to send.
			if (method.equals("POST")) {
				JSONObject sent = world.post(m.group(1), World.BOT, body);
				return sent == null ? new Reply(404, unknown("Unknown Channel", 10003)) : ok(sent);
			}
			return ok(world.history(m.group(1), query.get("after"), Integer.parseInt(query.getOrDefault("limit", "50"))));
		}
		// Any method but PUT removes the role, and no permission or role position is checked as
		// Discord does.
		if ((m = MEMBER_ROLE.matcher(path)).matches())
			return world.addRole(m.group(1), m.group(2), m.group(3), method.equals("PUT")) ? NO_CONTENT
					: new Reply(404, unknown("Unknown Member", 10007));
		if ((m = MEMBER.matcher(path)).matches()) {
			JSONObject member = world.memberJson(m.group(1), m.group(2));
			return member == null ? new Reply(404, unknown("Unknown Member", 10007)) : ok(member);
		}
		return new Reply(404, new JSONObject().put("code", 0).put("message", "404: Not Found"));
	}
}
