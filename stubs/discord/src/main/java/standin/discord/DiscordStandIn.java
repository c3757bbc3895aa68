/*
 * Stand-in for Discord, which cannot be reached here: serves its REST API over HTTPS on
 * 127.0.0.1:443 and its gateway over a local WebSocket, from a small world of its own, and offers a
 * console where a person types messages as a member of a guild. It writes a hosts file that maps
 * discord.com to 127.0.0.1 and a trust store holding its self-signed certificate; the bot's JVM
 * gets both with -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore. It also serves a small image
 * API (GET /<name> answers {"url": ...}) for the bot's rest image commands.
 */
package standin.discord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscordStandIn implements AutoCloseable {

	public static final String PASSWORD = "changeit";
	public static final int HTTPS_PORT = 443;

	public final World world = World.create();
	private final Gateway gateway;
	private final HttpsServer https;
	private final HttpServer images;
	private final BlockingQueue<World.Action> actions = new LinkedBlockingQueue<>();

	/**
	 * Starts the stand-in; dir receives the hosts file, the key store and the trust store. The
	 * image API listens on imagesPort (0 leaves it off).
	 */
	public static DiscordStandIn start(File dir, int imagesPort) throws Exception {
		certificates(dir);
		return new DiscordStandIn(dir, imagesPort);
	}

	private DiscordStandIn(File dir, int imagesPort) throws Exception {
		world.onAction(actions::add);
		gateway = new Gateway(world).open();
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(dir, "keystore.p12"))));
		https.createContext("/api/", new Rest(world, "ws://127.0.0.1:" + gateway.getPort()));
		https.setExecutor(Executors.newCachedThreadPool());
		https.start();
		if (imagesPort > 0) {
			images = HttpServer.create(new InetSocketAddress("127.0.0.1", imagesPort), 0);
			images.createContext("/", ex -> {
				String name = ex.getRequestURI().getPath().replaceAll("[^A-Za-z0-9]", "");
				byte[] body = new JSONObject().put("url", "http://127.0.0.1:" + imagesPort + "/images/" + name + ".gif").toString()
						.getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			});
			images.start();
		} else {
			images = null;
		}
	}

	@Override
	public void close() throws Exception {
		https.stop(0);
		if (images != null) images.stop(0);
		gateway.stop(1000);
	}

	/** Writes the hosts file and, once, a self-signed certificate for discord.com and its trust store. */
	static void certificates(File dir) throws Exception {
		dir.mkdirs();
		Files.writeString(new File(dir, "hosts").toPath(),
				"127.0.0.1 localhost discord.com gateway.discord.gg cdn.discordapp.com\n::1 localhost\n");
		File keystore = new File(dir, "keystore.p12");
		File truststore = new File(dir, "truststore.p12");
		if (keystore.isFile() && truststore.isFile()) return;
		keystore.delete();
		truststore.delete();
		File cer = new File(dir, "discord.cer");
		keytool("-genkeypair", "-alias", "discord", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:cdn.discordapp.com", "-keystore",
				keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
		keytool("-exportcert", "-alias", "discord", "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-file", cer.getPath());
		keytool("-importcert", "-noprompt", "-alias", "discord", "-file", cer.getPath(), "-keystore", truststore.getPath(),
				"-storetype", "PKCS12", "-storepass", PASSWORD);
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	private static SSLContext sslContext(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	// ------------------------------------------------------------------ talking to the bot

	private static final Pattern NAME = Pattern.compile("(?<![<\\w])([@#])(\\w+)|(?<![<\\w]):(\\w+):");

	/** Turns @Name, #channel and :emote: into the mentions Discord sends. */
	public String expand(String text) {
		Matcher m = NAME.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String replacement = m.group();
			if ("@".equals(m.group(1)) && world.userId(m.group(2)) != null) replacement = "<@" + world.userId(m.group(2)) + ">";
			else if ("#".equals(m.group(1)) && world.channelId(m.group(2)) != null) replacement = "<#" + world.channelId(m.group(2)) + ">";
			else if (m.group(3) != null && !world.emojiKey(m.group(3)).equals(m.group(3))) replacement = "<:" + world.emojiKey(m.group(3)) + ">";
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		return m.appendTail(sb).toString();
	}

	/** A message from the user (name or id) in the channel (name or id); returns its id. */
	public String say(String user, String channel, String text) {
		return say(user, channel, text, null);
	}

	/** As say, with an attached file at the url. */
	public String say(String user, String channel, String text, String attachmentUrl) {
		JSONObject body = new JSONObject().put("content", expand(text));
		// Attachments always report 1024 bytes, image/png and a proxy_url equal to the url,
		// whatever the file is, whereas Discord reports the real size and type and a separate
		// media proxy address.
		if (attachmentUrl != null)
			body.put("attachments", new JSONArray().put(new JSONObject().put("id", world.newId())
					.put("filename", attachmentUrl.replaceAll(".*/", "")).put("size", 1024).put("url", attachmentUrl)
					.put("proxy_url", attachmentUrl).put("content_type", "image/png")));
		return world.post(world.channelId(channel), world.userId(user), body).getString("id");
	}

	public void react(String user, String messageId, String emoji, boolean add) {
		JSONObject message = world.message(messageId);
		world.react(message.getString("channel_id"), messageId, emoji, world.userId(user), add);
	}

	/** Waits for the next action that matches, dropping the others; null after the timeout. */
	public World.Action await(Predicate<World.Action> match, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			World.Action a = actions.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (a == null || match.test(a)) return a;
		}
	}

	// ------------------------------------------------------------------ console

	public void console(InputStream in, PrintStream out) throws IOException {
		Printer printer = new Printer(world);
		world.onAction(a -> out.println(printer.line(a)));
		String user = World.ALICE;
		String channel = World.GENERAL;
		out.println(help());
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] words = line.trim().split("\\s+", 3);
			try {
				switch (words[0]) {
					case "/as":
						user = require(world.userId(words[1]), "no such user");
						out.println("* you are " + world.userName(user));
						break;
					case "/in":
						channel = require(world.channelId(words[1]), "no such channel");
						out.println("* you are in #" + world.channelName(channel));
						break;
					case "/react":
					case "/unreact":
						String id = words[1].equals("last") ? lastBotMessage(channel) : words[1];
						react(user, require(id, "no message"), words[2], words[0].equals("/react"));
						break;
					case "/attach":
						say(user, channel, words.length > 2 ? words[2] : "", words[1]);
						break;
					case "/help":
						out.println(help());
						break;
					case "/quit":
						return;
					default:
						if (!line.isBlank()) say(user, channel, line);
				}
			} catch (RuntimeException e) {
				out.println("* " + (e.getMessage() == null ? "usage: see /help" : e.getMessage()));
			}
		}
	}

	private static String require(String value, String error) {
		if (value == null) throw new IllegalArgumentException(error);
		return value;
	}

	private String lastBotMessage(String channel) {
		JSONArray history = world.history(channel, null, 100);
		for (int i = 0; i < history.length(); i++)
			if (history.getJSONObject(i).getJSONObject("author").getString("id").equals(World.BOT))
				return history.getJSONObject(i).getString("id");
		return null;
	}

	private String help() {
		return "* Discord stand-in. Type a message to send it as the current member in the current channel\n"
				+ "* (@Name, #channel and :emote: become mentions). Members: Alice (may manage the server), Bob,\n"
				+ "* Dev, HelperBot (a bot); Carol is only in Other Guild. Channels: #general, #random, #elsewhere.\n"
				+ "* /as <member>   /in <channel>   /react <message id|last> <emoji or emote name>\n"
				+ "* /unreact <message id|last> <emoji>   /attach <url> [text]   /help   /quit";
	}

	/**
	 * Usage: DiscordStandIn [folder for the hosts file and trust store] [image API port]
	 */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "discord-standin");
		int imagesPort = args.length > 1 ? Integer.parseInt(args[1]) : 8089;
		DiscordStandIn standIn = start(dir, imagesPort);
		System.out.println("* Discord stand-in on https://127.0.0.1:" + HTTPS_PORT + ", image API on http://127.0.0.1:" + imagesPort);
		System.out.println("* start the bot with -Djdk.net.hosts.file=" + new File(dir, "hosts").getPath()
				+ " -Djavax.net.ssl.trustStore=" + new File(dir, "truststore.p12").getPath()
				+ " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
		standIn.console(System.in, System.out);
		standIn.close();
		System.exit(0);
	}
}
