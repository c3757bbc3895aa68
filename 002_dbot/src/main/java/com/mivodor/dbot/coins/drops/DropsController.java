/*
 * Runs random coin drops: when a message arrives in an enabled text channel, there is a 1 in
 * frequency chance that an embed appears, and the first person to send the chosen phrase exactly
 * gets the coins. The constructor reads limits, images and phrases from the "economy.drops"
 * config, registers the dropchannel, drop and dropimage commands, loads the saved channels and
 * images, and only then starts listening for messages. Drops from random chance and from
 * DropCommand both go through spawnDrop, which posts the embed and then either pays out through
 * awardDrop or ends with endDrop.
 */
package com.mivodor.dbot.coins.drops;

import com.jagrosh.jdautilities.commons.waiter.EventWaiter;
import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropsController extends ListenerAdapter {
	
	private CustomBot bot;
	private File configSave;
	/**
	 * Channels where random drops may appear, across all guilds; each channel is held at most
	 * once.
	 */
	private List<TextChannel> enabledChannels;
	
	private int frequency = 100;  //1 in x chance
	private long minDrop = 10;
	private long maxDrop = 100;
	
	/**
	 * How long a drop can be picked up, in milliseconds.
	 */
	private long duration = 30000;
	
	/**
	 * Image URLs, taken from the config first and then from dropImages.json; a stored image's id
	 * is its index in this list.
	 */
	private List<String> dropImages = new ArrayList<>();
	/**
	 * Phrases for picking up a drop; one of them is chosen for each drop.
	 */
	private List<String> pickStrings = new ArrayList<>();
	
	// Set with the field, so sendDrop can use it as soon as the listener is added.
	private Random random = new Random();
	private CoinController coinController;
	
	private File imagesFile;
	
	public DropsController(CoinController coinController) {
		this.coinController = coinController;
		bot = coinController.getBot();
		//persist it to drops_settings.json
		
		enabledChannels = new ArrayList<>();
		
		if (bot.getConfig().has("economy")) {
			JSONObject ecoconfig = bot.getConfig().getJSONObject("economy");
			if (ecoconfig.has("drops")) {
				JSONObject dropsconfig = ecoconfig.getJSONObject("drops");
				if (dropsconfig.has("frequency")) frequency = dropsconfig.getInt("frequency");
				if (dropsconfig.has("min")) minDrop = dropsconfig.getInt("min");
				if (dropsconfig.has("max")) maxDrop = dropsconfig.getInt("max");
				// Config gives seconds; stored as milliseconds, e.g. 30 becomes 30000. With no
				// "escape" key it stays at 30 seconds.
				if (dropsconfig.has("escape")) duration = dropsconfig.getInt("escape") * 1000L;
				
				
				if (dropsconfig.has("images")) {
					JSONArray array = dropsconfig.getJSONArray("images");
					array.forEach((obj) -> {
						if (obj instanceof String) {
							dropImages.add((String)obj);
						}
					});
				}
				
				if (dropsconfig.has("pickStrings")) {
					JSONArray array = dropsconfig.getJSONArray("pickStrings");
					array.forEach((obj) -> {
						if (obj instanceof String) {
							pickStrings.add((String)obj);
						}
					});
				}
			}
		}
		// Without configured phrases, drops are picked up with "pick".
		if (pickStrings.isEmpty()) pickStrings.add("pick");
		
		bot.getCommandController().addCommand(new DropsChannelCommand(this));
		bot.getCommandController().addCommand(new DropCommand(this));
		
		bot.getCommandController().addCommand(CommandDetails.from("dropimage", "Configure which images will be used for drops", "dropimage [add/remove] [url]", CoinController.CATEGORY), (e, b, args) -> {
			if (PeelingUtils.canManageServer(e.getMember())) {
				
				if (args.length <= 1) {
					//show drops
					
					StringBuilder stringBuilder = new StringBuilder();
					// Each image is shown with its index, and that index is the id used by remove.
					int i = 0;
					for (String string : dropImages) {
						stringBuilder.append("[" + i + "] ");
						stringBuilder.append(string + "\n");
						i++;
					}
					String help = "\n\nUse `" + ".dropimage add [url]" + "` to add an image\nUser `" + ".dropimage remove [id]" + "` to remove one";
					stringBuilder.append(help);
					
					// Each piece that limit returns for the 2000-character cap is sent as its own
					// message.
					for (String p:PeelingUtils.limit(stringBuilder.toString(), 2000, "")) {
						b.sendMessage(e, "drops", p);
					}
					
					return;
				}
				
				// Unlike dropchannel, these subcommand names are matched with case.
				if (args[0].equals("add")) {
					
					// A link in the argument wins over an attachment; the first attachment is used
					// only when the argument does not start with "http".
					if (args[1].startsWith("http") || e.getMessage().getAttachments().size() > 0) {
						String url;
						if (args[1].startsWith("http")) {
							url = args[1];
						}
						else {
							url = e.getMessage().getAttachments().get(0).getUrl();
						}
						// The id is the list size before the add, which is the index the new URL
						// takes, e.g. 3 when three images already exist.
						int id = dropImages.size();
						b.sendMessage(e, "Added drop image", "ID = " + id + "\n(if the image does not load properly below, consider removing it)", url);
						dropImages.add(url);
						saveImages();
					}
					else {
						b.sendMessage(e, "drops", "Please provide a valid image url");
					}
					
				}
				else if (args[0].equals("remove")) {
					try {
						// Any failure here, such as a non-numeric id, a negative id or one past
						// the end, ends in the catch and the "valid id" reply.
						int id = Integer.parseInt(PeelingUtils.mentionToId(args[1]));
						if (id < dropImages.size()) {
							String string = dropImages.get(id);
							b.sendMessage(e, "drops", "Removed image", string);
							// Removing by index moves later images down one, e.g. after removing
							// id 1 from [a, b, c], c has id 1.
							dropImages.remove(id);
							saveImages();
						}
						else {
							throw new Exception();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						b.sendMessage(e, "Please provide a valid id");
					}
					
				}
				
			}
			else {
				b.sendNoPerms(e);
			}
		});
		
		// The save file has to be set before load, because load reads it.
		configSave = new File(bot.getDatadir(), "drops_settings.json");
		load();
		loadImages();
		
		// The listener is added last, so drops start only once the channels and images are in
		// place.
		bot.getClient().addEventListener(this);
	}
	
	private void loadImages() {
		imagesFile = new File(bot.getDatadir(), "dropImages.json");
		if (imagesFile.exists()) {
			JSONObject loadJSON = PeelingUtils.loadJSON(imagesFile);
			if (loadJSON.has("images")) {
				JSONArray array = loadJSON.getJSONArray("images");
				array.forEach((o) -> {
					// Images from the config are saved too; they are not added a second time.
					if (o instanceof String && !dropImages.contains(o)) dropImages.add((String) o);
				});
			}
		}
	}
	
	private void saveImages() {
		JSONObject save = new JSONObject();
		for (String string : dropImages) {
			// append builds a JSON array under "images"; with no images the key is left out and
			// loadImages reads nothing.
			save.append("images", string);
		}
		
		imagesFile = new File(bot.getDatadir(), "dropImages.json");
		PeelingUtils.saveJSON(imagesFile, save);
	}
	
	@Override
	public void onMessageReceived(MessageReceivedEvent event) {
		// Drops only happen in guild text channels; private messages return here.
		if (event.getChannelType() != ChannelType.TEXT) return;
		//random chance of something
		TextChannel channel = event.getTextChannel();
		if (isEnabled(channel)) {
			// The bot's own messages, such as the drop embeds, never start a drop.
			if (!event.getAuthor().equals(event.getJDA().getSelfUser())) {
				
				// With a frequency of 100, f is 0.01, so about one message in a hundred starts a
				// drop; a frequency of 0 makes f infinite, so every message does.
				float f = 1.0f / frequency;
				if (Math.random() < f) {
					long drop = getDrop();
					spawnDrop(channel, drop);
				}
			}
		}
	}
	
	public void spawnDrop(TextChannel channel, long drop) {
		// Picks a random phrase; pickStrings holds at least the default one.
		String pickString = pickStrings.get((int) (Math.random() * pickStrings.size()));
		sendDrop(channel, drop, pickString, (m) -> {
			// A new waiter per drop, listening until one message matches the phrase exactly or the
			// duration runs out; then it is removed again.
			EventWaiter eventWaiter = new EventWaiter();
			channel.getJDA().addEventListener(eventWaiter);
			
			eventWaiter.waitForEvent(MessageReceivedEvent.class, (e) -> {return e.isFromType(ChannelType.TEXT) && e.getMessage().getContentRaw().equals(pickString);}, (e) -> {
				channel.getJDA().removeEventListener(eventWaiter);
				// The waiter is removed before paying out; once paid, the drop and the phrase
				// messages are cleaned up, and the award message is deleted five seconds later.
				awardDrop(e.getAuthor(), channel, drop, (Message m2) -> {
					cleanup(channel, m, pickString);
					m2.delete().queueAfter(5, TimeUnit.SECONDS);
				});
				
			}, duration, TimeUnit.MILLISECONDS, () -> {
				// After duration milliseconds with no matching message, this branch removes the
				// waiter, cleans up and posts the end of the drop.
				channel.getJDA().removeEventListener(eventWaiter);
				cleanup(channel, m, pickString);
				endDrop(m, drop);
			});
		});
	}
	
	/**
	 * Deletes the drop message, then five seconds later reads up to 100 messages after it and
	 * bulk-deletes each whose raw text equals the phrase exactly.
	 */
	public void cleanup(TextChannel channel, Message message, String pickString) {
		message.delete().queue();
		//DELETE SAY MESSAGES!!!
		channel.getHistoryAfter(message, 100).queueAfter(5, TimeUnit.SECONDS, (h) -> {
			ArrayList<Message> msgs = new ArrayList<>();
			h.getRetrievedHistory().forEach((m) -> {
				if (m.getContentRaw().equals(pickString))  {
					msgs.add(m);
				}
			});
			
			PeelingUtils.bulkDelete(channel, msgs);
		});
	}
	
	/**
	 * Builds the drop embed with a random image if any exist, and hands the sent message to the
	 * callback, which spawnDrop uses to start waiting.
	 */
	public void sendDrop(TextChannel channel, long value, String pickString, Consumer<Message> callback) {
		EmbedBuilder embedBuilder = new EmbedBuilder();
		embedBuilder.setColor(coinController.getBot().color);
		
		
		if (dropImages.size() > 0) embedBuilder.setImage(dropImages.get(random.nextInt(dropImages.size())));
		embedBuilder.setTitle(CoinController.amountToString(value) + " has appeared!");
		embedBuilder.setDescription("Say `" + pickString + "` to pick it up!");
		embedBuilder.setFooter("Hurry, you only have " + PeelingUtils.formatTime(duration) + " before it gets away!");
		
		channel.sendMessageEmbeds(embedBuilder.build()).queue(callback);
	}
	
	public void awardDrop(User user, TextChannel channel, long value, Consumer<Message> callback) {
		EmbedBuilder embedBuilder = new EmbedBuilder();
		embedBuilder.setColor(coinController.getBot().color);
		
		embedBuilder.setDescription(user.getAsMention() + " collected " + CoinController.amountToString(value));
		
		// Coins are credited to the guild balance before the message is sent, so the award does
		// not depend on the message going out.
		coinController.getGuildManager(channel.getGuild()).addCoins(user, value);
		
		channel.sendMessageEmbeds(embedBuilder.build()).queue(callback);
	}
	
	public void endDrop(Message message, long value) {
		EmbedBuilder embedBuilder = new EmbedBuilder();
		embedBuilder.setColor(coinController.getBot().color);

		embedBuilder.setTitle("The " + CoinController.amountToString(value) + " has disappeared!");
		embedBuilder.setDescription("Too late!");
		
		// The ended drop is deleted one minute after the edit succeeds.
		message.editMessageEmbeds(embedBuilder.build()).queue((m) -> {
			message.delete().queueAfter(1, TimeUnit.MINUTES);
		});
	}
	
	/**
	 * The result ranges from minDrop up to maxDrop - 1, e.g. with 10 and 100 a random value of 0.5
	 * gives floor(45) + 10 = 55, and the highest possible result is 99.
	 */
	public long getDrop() {
		
		//between min and max
		return (long) (Math.floor(Math.random() * (maxDrop - minDrop)) + minDrop);
	}
	
	/**
	 * Returns a new list holding only the given guild's channels, so changing it does not change
	 * the stored list.
	 */
	public List<TextChannel> getEnabledChannels(Guild guild) {
		List<TextChannel> l = new ArrayList<TextChannel>();
		enabledChannels.forEach((tc) -> {
			if (tc.getGuild().equals(guild)) l.add(tc);
		});
		return l;
	}
	
	public void enableChannel(TextChannel c) {
		// A channel is stored once, so one remove disables it.
		if (!enabledChannels.contains(c)) enabledChannels.add(c);
	}
	
	public void disableChannel(TextChannel c) {
		enabledChannels.remove(c);
	}
	
	public boolean isEnabled(TextChannel c) {
		return enabledChannels.contains(c);
	}

	
	/**
	 * Stores channel ids under "enabled"; with none enabled the key is left out, and load then
	 * adds no channels.
	 */
	public void save() {
		JSONObject obj = new JSONObject();
		for (TextChannel tc:enabledChannels) {
			obj.append("enabled", tc.getId());
		}
		PeelingUtils.saveJSON(configSave, obj);
	}
	
	/**
	 * Adds to enabledChannels without clearing it; ids the client cannot resolve at startup are
	 * skipped, so the next save no longer holds them.
	 */
	public void load() {
		JSONObject loadJSON = PeelingUtils.loadJSON(configSave);
		if (loadJSON.has("enabled")) {
			JSONArray jsonArray = loadJSON.getJSONArray("enabled");
			
			for (int k = 0; k < jsonArray.length(); k++) {
				String c = jsonArray.getString(k);
				TextChannel textChannelById = bot.getClient().getTextChannelById(c);
				if (textChannelById != null) enabledChannels.add(textChannelById);
			}
		}
	}
	
	public CustomBot getBot() {
		return bot;
	}

	public void setBot(CustomBot bot) {
		this.bot = bot;
	}

	public CoinController getCoinController() {
		return coinController;
	}

	public void setCoinController(CoinController coinController) {
		this.coinController = coinController;
	}

}
