/*
 * Stand-in for Discord's gateway: a WebSocket server on this machine that says HELLO, answers
 * IDENTIFY with READY and a GUILD_CREATE per guild of the bot, acknowledges heartbeats, answers
 * member requests with a chunk, records the bot's presence and sends every change of the world as
 * a dispatch. It speaks JSON text frames only.
 */
package standin.discord;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Gateway extends WebSocketServer {

	private final World world;
	private final Map<WebSocket, AtomicInteger> sessions = new ConcurrentHashMap<>();
	private final CountDownLatch started = new CountDownLatch(1);

	public Gateway(World world) {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.world = world;
		setReuseAddr(true);
		world.onGateway(this::dispatchAll);
	}

	/** Starts the server and waits until it listens. */
	public Gateway open() throws InterruptedException {
		start();
		started.await();
		return this;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.send(new JSONObject().put("op", 10).put("d", new JSONObject().put("heartbeat_interval", 41250)).toString());
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JSONObject payload = new JSONObject(text);
		JSONObject d = payload.optJSONObject("d");
		switch (payload.getInt("op")) {
			case 1:
				conn.send("{\"op\":11}");
				break;
			// Any IDENTIFY is accepted whatever its token, and a RESUME gets a fresh READY here,
			// whereas Discord closes on a bad token and answers a resume by replaying missed
			// events.
			case 2:
			case 6:
				identify(conn);
				break;
			case 3:
				world.setPresence(d);
				break;
			case 8:
				chunk(conn, d);
				break;
			default:
				break;
		}
	}

	private void identify(WebSocket conn) {
		sessions.put(conn, new AtomicInteger());
		JSONArray unavailable = new JSONArray();
		for (String id : world.guildsOf(World.BOT)) unavailable.put(new JSONObject().put("id", id).put("unavailable", true));
		send(conn, "READY", new JSONObject().put("v", 9).put("user", world.userJson(World.BOT)).put("guilds", unavailable)
				.put("session_id", world.newId()).put("private_channels", new JSONArray())
				.put("application", new JSONObject().put("id", World.BOT).put("flags", 0)));
		for (String id : world.guildsOf(World.BOT)) send(conn, "GUILD_CREATE", world.guildCreate(id));
	}

	private void chunk(WebSocket conn, JSONObject d) {
		JSONArray guildIds = d.optJSONArray("guild_id");
		if (guildIds == null) guildIds = new JSONArray().put(d.getString("guild_id"));
		for (int i = 0; i < guildIds.length(); i++) {
			String guildId = guildIds.getString(i);
			JSONArray userIds = d.optJSONArray("user_ids");
			if (userIds == null && d.has("user_ids")) userIds = new JSONArray().put(d.get("user_ids").toString());
			// Each request gets one chunk holding every matching member, unlike Discord, which
			// splits large lists into several chunks.
			JSONObject chunk = new JSONObject().put("guild_id", guildId)
					.put("members", world.members(guildId, userIds, d.optString("query", null), d.optInt("limit", 0)))
					.put("chunk_index", 0).put("chunk_count", 1);
			if (d.has("nonce")) chunk.put("nonce", d.getString("nonce"));
			send(conn, "GUILD_MEMBERS_CHUNK", chunk);
		}
	}

	private void dispatchAll(String type, JSONObject data) {
		for (WebSocket conn : sessions.keySet()) if (conn.isOpen()) send(conn, type, data);
	}

	private void send(WebSocket conn, String type, JSONObject data) {
		AtomicInteger seq = sessions.get(conn);
		synchronized (seq) {
			conn.send(new JSONObject().put("op", 0).put("t", type).put("s", seq.incrementAndGet()).put("d", data).toString());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		sessions.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) started.countDown();
	}
}
