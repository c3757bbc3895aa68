/*
 * Wraps a JDA connection with bot-wide settings read from a JSON config, plus helpers that send,
 * edit and queue embed messages. Construction logs in, blocks until the gateway is ready, applies
 * the config, then builds the CommandController and the PrefixManager in that order, and finally
 * starts a background loop. The PrefixManager needs the controller and the data directory to exist
 * first. The loop reapplies the configured activity and calls the overridable doLoop hook until
 * running is cleared. Most message helpers build an embed in the shared color unless a colour is
 * passed, and queue it asynchronously; sendMessageBlock waits for the result and sendPlainMessage
 * sends raw text.
 */
package com.mivodor.dbot;

import com.mivodor.dbot.commands.CommandController;
import com.mivodor.dbot.util.PeelingUtils;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestAction;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomBot extends ListenerAdapter {

	/**
	 * Embed colour used when no colour is passed; loadConfig overwrites it from the "color" key,
	 * with the same value as its default.
	 */
	public Color color = new Color(0x36393F);

	protected JDA client;
	
	/**
	 * Set first in the constructor, so getUptime counts from before login.
	 */
	private long creation;
	private String prefix;
	private User botUser;
	private JSONObject config;
	private CommandController commandController;
	private File datadir;
	private PrefixManager prefixManager;
	/**
	 * Holds the login start timestamp during construction, then the elapsed milliseconds from
	 * login through PrefixManager setup; loginTime() returns that duration.
	 */
	private long loginTime;

	private Thread loop;
	protected String activity;

	/**
	 * Volatile because the loop thread reads it while other threads clear it through stop or
	 * setRunning.
	 */
	protected volatile boolean running = true;

	public static CustomBot fromJSON(File file) throws LoginException, JSONException, IOException, InterruptedException {
		return new CustomBot(PeelingUtils.loadJSONPretty(file));
	}

	/**
	 * The config holds only the token, so every other setting takes its loadConfig default and
	 * both restricted intents are dropped.
	 */
	public static CustomBot fromToken(String token) throws LoginException, JSONException, IOException, InterruptedException {
		return new CustomBot(new JSONObject().put("token", token));
	}

	public CustomBot(JSONObject config) throws IOException, LoginException, JSONException, InterruptedException {
		this.creation = System.currentTimeMillis();

		// Makes JDA record the caller's context, so failures of queued requests carry a stack
		// trace pointing at the code that queued them.
		RestAction.setPassContext(true);

		this.config = config;

		System.out.println("Logging into discord...");
		this.loginTime = System.currentTimeMillis();

		// Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
		// would throw UnsupportedOperationException.
		List<GatewayIntent> intents = new ArrayList<>(Arrays.asList(GatewayIntent.values()));
		// optBoolean yields false for a missing key, so these intents are dropped unless the
		// config enables them explicitly.
		if (!config.optBoolean("sensitive_intents")) {
			intents.remove(GatewayIntent.GUILD_MEMBERS);
		}

		if (!config.optBoolean("guildpresences")) {
			intents.remove(GatewayIntent.GUILD_PRESENCES);
		}

		// getString throws JSONException when the config has no "token".
		client = JDABuilder.createDefault(config.getString("token"), intents).build();

		// Blocks until the gateway is ready; loadConfig and the later self-user and cache counts
		// depend on a ready client.
		client.awaitReady();

		loadConfig(config);

		long loadTimes = System.currentTimeMillis();

		// The prefix must already be set by loadConfig, since the controller receives it here.
		this.commandController = new CommandController(this, this.prefix);
		
		loadTimes = System.currentTimeMillis() - loadTimes;

		System.out.println("Initiated Commands! (" + loadTimes + "ms)");

		// Must follow the controller, because PrefixManager registers its command on it and reads
		// the data directory.
		prefixManager = new PrefixManager(this);
		
		client.addEventListener(this);

		// ticks every 200ms; runs the periodic work every 12 ticks
		loop = new Thread(() -> {
			int ticks = 0;
			while (this.running) {
				ticks++;
				// 5 * ticks is a multiple of 60 only when ticks is a multiple of 12, so with 200ms
				// sleeps the work runs about every 2.4 seconds plus its own run time.
				if (ticks * 5 % 60 == 0) {
					this.client.setAutoReconnect(true);
					updateActivity();
					doLoop();
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		});

		this.botUser = this.client.getSelfUser();

		System.out.println("=============================================================================");
		System.out.println("Registered to user: " + botUser.getName() + "#" + botUser.getDiscriminator() + "\n");
		System.out.println("ID: " + botUser.getId() + "\n");

		this.loginTime = System.currentTimeMillis() - this.loginTime;

		System.out.println("Logged in! (" + this.loginTime + "ms)");
		System.out.println("Found " + client.getUsers().size() + " users " + client.getGuilds().size() + " guilds " + client.getTextChannels().size() + " channels");
		System.out.println("");

		// Started last so the loop and doLoop see botUser, the controller and the prefix manager
		// already set.
		loop.start();

	}
	
	/**
	 * Empty hook that subclasses can override; it runs on the loop thread every periodic pass.
	 */
	protected void doLoop() {
		
	}

	/**
	 * Missing keys fall back to the "data" directory, the "!" prefix, an empty activity and the
	 * default colour.
	 */
	private void loadConfig(JSONObject config) {
		datadir = new File(config.optString("data_directory", "data"));

		prefix =  config.optString("prefix", "!");
		activity = config.optString("activity", "");
		
		color = PeelingUtils.hex2Rgb(config.optString("color", "#36393f"));

		// A rename request is queued only when the configured name differs from the current one,
		// so repeated starts do not resend it.
		if (config.has("name") && !client.getSelfUser().getName().equals(config.getString("name"))) {
			client.getSelfUser().getManager().setName(config.getString("name")).queue();
		}
	}

	/**
	 * Maps the activity text to a presence: "watching the logs" gives watching("the logs"), since
	 * substring(9) drops "watching "; text with no known leading word is shown as playing in full;
	 * empty text leaves the presence unchanged.
	 */
	public void updateActivity() {
		String activity = getActivity();
		if (!activity.equals("")) {
			if (activity.startsWith("watching ")) {
				client.getPresence().setActivity(Activity.watching(activity.substring(9)));
			} else if (activity.startsWith("listening ")) {
				client.getPresence().setActivity(Activity.listening(activity.substring(10)));
			} else if (activity.startsWith("playing ")) {
				client.getPresence().setActivity(Activity.playing(activity.substring(8)));
			} else if (activity.startsWith("streaming ")) {
				// "streaming Title;;url" splits into name and URL; with no ";;" a fixed default
				// stream URL is used.
				String[] split = activity.substring(10).split(";;");
				if (split.length>1) {
					client.getPresence().setActivity(Activity.streaming(split[0], split[1]));
				} else {
					client.getPresence().setActivity(Activity.streaming(split[0], "https://twitch.tv/discord"));
				}
			} else {
				client.getPresence().setActivity(Activity.playing(activity));
			}
		}
	}

	public void stop() {
		// Clearing the flag ends the loop after its current sleep; the JDA client is shut down at
		// once.
		running = false;
		this.client.shutdown();
	}

	/**
	 * Builds a multi-line summary: day and short UK month name, guild count, CPU load and heap
	 * use. If reading the CPU load throws, that line is left out and the trace printed.
	 */
	public String getStats() {
		LocalDateTime now = LocalDateTime.now();
		StringBuilder day = new StringBuilder();
		day.append(now.getDayOfMonth() + " " + now.getMonth().getDisplayName(TextStyle.SHORT, Locale.UK) + "\n");
		day.append("Guild Count: **" + this.getClient().getGuilds().size() + "**" + "\n");
		try {
			day.append("CPU Load: **" + PeelingUtils.getProcessCpuLoad() + "**" + "\n");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Bytes are divided by 1024 twice with integer division, so 300,000,000 used bytes shows
		// as 286MB.
		day.append("Memory Usage: **" + (Math.round((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024) / 1024) + "MB** / " + (Math.round(Runtime.getRuntime().totalMemory() / 1024) / 1024) + "MB" + "\n");
		return day.toString();
	}

	/**
	 * Builds an embed in the given colour, adding the image, title and description parts from the
	 * arguments.
	 */
	public MessageEmbed createMessageEmbed(Message message, String title, String content, String imageUrl, Color colour) {
		EmbedBuilder b = new EmbedBuilder().setColor(colour);
		if (imageUrl != "") {
			b.setImage(imageUrl);
		}

		if (title != "") {
			b.setTitle(title);
		}

		if (content != "") {
			b.setDescription(content);
		}

		return b.build();
	}

	public MessageEmbed createMessageEmbed(String title, String content) {
		EmbedBuilder b = new EmbedBuilder();
		b.setColor(this.color);

		if (title != "") {
			b.setTitle(title);
		}

		if (content != "") {
			b.setDescription(content);
		}
		return b.build();

	}

	public void sendMessage(MessageReceivedEvent e, String title, String content, String imageUrl, Color c) {
		e.getChannel().sendMessageEmbeds(createMessageEmbed(e.getMessage(), title, content, imageUrl, c)).queue();
	}

	public void sendMessage(MessageReceivedEvent e, String title, String content, String imageUrl) {
		this.sendMessage(e, title, content, imageUrl, this.color);
	}

	public void sendMessage(MessageReceivedEvent e, String title, String content) {
		this.sendMessage(e, title, content, "", this.color);
	}

	/**
	 * Uses the bot's own name as the embed title.
	 */
	public void sendMessage(MessageReceivedEvent e, String content) {
		this.sendMessage(e, e.getJDA().getSelfUser().getName(), content, "", this.color);
	}

	/**
	 * Passes no message, so the embed carries only the content in the shared colour.
	 */
	public void sendMessage(TextChannel c, String content) {
		c.sendMessageEmbeds(createMessageEmbed(null, "", content, "", this.color)).queue();
	}

	public void sendMessageEmbedRaw(MessageReceivedEvent e, String content) {
		// Content starting with "http" or " http" is sent as the embed image; anything else
		// becomes the description.
		if (content.startsWith("http") || content.startsWith(" http")) {
			this.sendMessage(e, "", "", content, this.color);
		} else {
			this.sendMessage(e, "", content, "", this.color);
		}
	}

	public void sendMessage(MessageReceivedEvent e, String title, String content, Color c) {
		this.sendMessage(e, title, content, "", c);
	}

	public void sendMessage(MessageReceivedEvent e, String content, Color c) {
		this.sendMessage(e, e.getJDA().getSelfUser().getName(), content, "", c);
	}
	
	/**
	 * Sends the text as a Markdown link in the description, with the author's tag and avatar in
	 * the footer.
	 */
	public void sendLink(MessageReceivedEvent e, String link, String text) {
		e.getChannel().sendMessageEmbeds(new EmbedBuilder().setDescription("[" + text + "](" + link + ")").setColor(this.color).setFooter(e.getAuthor().getAsTag() ,e.getAuthor().getAvatarUrl()).build()).queue();
	}

	/**
	 * Replaces the message's embeds; the callback receives the edited message once the request
	 * completes.
	 */
	public void editMessage(Message e, String title, String content, Consumer<? super Message> callback) {
		MessageEmbed build = this.createMessageEmbed(e, title, content, "", this.color);
		e.editMessageEmbeds(build).queue(callback);
	}

	public void editMessage(Message message, String title, String content, Color colour) {
		MessageEmbed build = this.createMessageEmbed(message, title, content, "", colour);
		message.editMessageEmbeds(build).queue();

	}

	public void editMessage(Message e, String title, String content) {
		MessageEmbed build = this.createMessageEmbed(e, title, content, "", this.color);
		e.editMessageEmbeds(build).queue();
	}

	public void sendMessageQueue(MessageReceivedEvent e, String title, String content, String imageURL,Consumer<? super Message> callback) {
		MessageEmbed embed = createMessageEmbed(e.getMessage(), title, content, imageURL, this.color);
		e.getChannel().sendMessageEmbeds(embed).queue(callback);
	}

	public void sendMessageQueue(TextChannel channel, String title, String content, String imageURL,Consumer<? super Message> callback) {
		MessageEmbed embed = createMessageEmbed(null, title, content, imageURL, this.color);
		channel.sendMessageEmbeds(embed).queue(callback);
	}

	public void sendMessageQueue(TextChannel channel, String title, String content,Consumer<? super Message> callback) {
		MessageEmbed embed = createMessageEmbed(null, title, content, "", this.color);
		channel.sendMessageEmbeds(embed).queue(callback);
	}

	/**
	 * complete() blocks the calling thread until the message is sent and returns it, unlike the
	 * queue variants.
	 */
	public Message sendMessageBlock(MessageReceivedEvent e, String title, String content) {
		return e.getChannel().sendMessageEmbeds(this.createMessageEmbed(e.getMessage(), title, content, "", this.color)).complete();
	}

	public void sendMessageQueue(MessageReceivedEvent e, String title, String content, Consumer<? super Message> callback) {
		this.sendMessageQueue(e, title, content, "", callback);
	}

	public void sendMessageQueue(MessageReceivedEvent e, String content, Consumer<? super Message> callback) {
		this.sendMessageQueue(e, e.getJDA().getSelfUser().getName(), content, "", callback);
	}

	/**
	 * Unlike the other builders, this one always sets the title and footer, and sends to the
	 * event's text channel.
	 */
	public void sendMessageQueue(MessageReceivedEvent e, String title, String content, String imageUrl, String footer, Consumer<? super Message> callback) {
		EmbedBuilder b = new EmbedBuilder();
		b.setColor(this.color);

		if (imageUrl != "") {
			b.setImage(imageUrl);
		}

		b.setTitle(title);

		if (content != "") {
			b.setDescription(content);
		}

		b.setFooter(footer);

		e.getTextChannel().sendMessageEmbeds(b.build()).queue(callback);
	}

	public void sendNoPerms(MessageReceivedEvent e) {
		sendMessage(e, "You are not permitted to do this command!", "You are missing the permission: `manage server`", Color.RED);
	}

	public void sendPlainMessage(MessageReceivedEvent e, String content) {
		e.getChannel().sendMessage(content).queue();
	}

	public void sendDebug(String data) {
	}

	public JDA getClient() {
		return client;
	}

	public void setClient(JDA client) {
		this.client = client;
	}

	public long getUptime() {
		return System.currentTimeMillis() - creation;
	}

	public JSONObject getConfig() {
		return config;
	}

	public CommandController getCommandController() {
		return commandController;
	}

	/**
	 * Moves listener registration from the old controller to the new one so only the new one
	 * receives events.
	 */
	public void setCommandController(CommandController commandController) {
		this.client.removeEventListener(this.commandController);
		this.commandController = commandController;
		this.client.addEventListener(commandController);
	}

	public File getDatadir() {
		return datadir;
	}

	public User getBotUser() {
		return botUser;
	}

	public void setBotUser(User botUser) {
		this.botUser = botUser;
	}

	public PrefixManager getPrefixManager() {
		return prefixManager;
	}

	public void setPrefixManager(PrefixManager prefixManager) {
		this.prefixManager = prefixManager;
	}

	public String getOwnerID() {
		// Without an "ownerid" key a fixed fallback ID is returned.
		if (config.has("ownerid")) {
			return config.getString("ownerid");
		} else {
			return "100000000000000001";
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public String getActivity() {
		return activity;
	}

	/**
	 * Applies the new activity at once instead of waiting for the next loop pass.
	 */
	public void setActivity(String activity) {
		this.activity = activity;
		updateActivity();
	}

	public long loginTime() {
		return loginTime;
	}
}
