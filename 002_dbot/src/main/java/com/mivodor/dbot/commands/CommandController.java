/*
 * Listens for guild text messages and recognises a command by the guild's prefix or by a mention
 * of the bot. It runs the matching command on a background task and marks the message with a
 * success or fail reaction. Built-in handlers sit in a map keyed by their details, and each alias,
 * the name included, can find them; per-server custom commands are searched after the built-ins.
 * Blacklisted channels and custom commands are written to a JSON file by save, and load reads them
 * back at the end of construction. When error catching is on in the config, unexpected exceptions
 * are written as report files that the hidden error command can print.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.PrivateChannel;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.InsufficientPermissionException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandController extends ListenerAdapter {

	private CustomBot bot;

	private String prefix;
	/**
	 * Two mention forms of the bot, each followed by a space; the second is the form with an
	 * exclamation mark. Both are set in the constructor and set again in onReady.
	 */
	private String tagPrefix;
	private String tagPrefix2;
	/**
	 * CommandDetails keeps Object equality, so keys match only by identity; lookups therefore scan
	 * the aliases instead of using the key.
	 */
	private Map<CommandDetails, Command> commands;
	private List<CustomCommand> customCommands;
	private List<TextChannel> blacklist;
	private File saveFile;
	private File reportsDir;

	/**
	 * Set from the config key error_catching; it decides whether the error command is registered
	 * and whether failures produce report files.
	 */
	private boolean doCatching;
	/**
	 * Emote IDs from the config; a null or empty value means no reaction is added.
	 */
	private String successReact;
	private String failReact;

	private String description;

	public CommandController(CustomBot bot, String prefix) {
		doCatching = false;
		this.bot = bot;
		this.prefix = prefix;
		tagPrefix = bot.getClient().getSelfUser().getAsMention() + " ";
		tagPrefix2 = "<@!" + bot.getClient().getSelfUser().getId() + "> ";
		commands = new HashMap<>();
		// Changed by the blacklist command while messages are checked against it.
		blacklist = new CopyOnWriteArrayList<>();
		customCommands = new ArrayList<>();
		saveFile = new File(bot.getDatadir(), "configs/commands.json");

		reportsDir = new File(bot.getDatadir(), "reports/");
		// Created up front so reports can be written later without checking for the directory.
		reportsDir.mkdirs();

		description = "";

		if (bot.getConfig().has("error_catching")) {
			setDoCatching(bot.getConfig().getBoolean("error_catching"));
		}
		if (bot.getConfig().has("success_react")) {
			successReact = bot.getConfig().getString("success_react");
		}
		if (bot.getConfig().has("fail_react")) {
			failReact = bot.getConfig().getString("fail_react");
		}

		// Checked after the config is read, so only a config with error_catching true registers
		// the error command.
		if (doesCatching()) {
			addCommand(CommandDetails.hidden("error"), (e, b, args) -> {
				// Runs only for the one author ID compared here; anyone else gets no reply.
				if (e.getAuthor().getIdLong() == 256044561275551745L) {
					if (args.length > 0) {
						File file = new File(reportsDir, args[0]);
						if (file.exists()) {
							String text = "```\n" + PeelingUtils.openFileAsString(file) + "\n```";
							// The report is wrapped in a code block and split by
							// PeelingUtils.limit with a 2000 limit; each piece goes out as its own
							// message.
							String[] limit = PeelingUtils.limit(text, 2000, "java");
							for (String line : limit) {
								e.getChannel().sendMessage(line).queue();
							}
						} else {
							b.sendMessage(e, ":x: Report not found!");
						}
					}
				}
			});
		}

		addCommand(CommandDetails.from("ping", "Check the ping of the bot", "ping", "bot"), (e, b, args) -> {
			// Times a connection attempt to discord.com on port 80, with 1000 passed as the limit,
			// and reports the elapsed wall time.
			long currentTimeMessage = System.currentTimeMillis();
			PeelingUtils.pingHost("discord.com", 80, 1000);
			currentTimeMessage = (System.currentTimeMillis() - currentTimeMessage);
			b.sendMessage(e, "Pong! (" + currentTimeMessage + "ms)");
		});

		addCommand(
				CommandDetails.from("blacklist", "Set which channels the bot should ignore",
						"blacklist [add/remove] #[channel]", "management"),
				(e, b, args) -> {

					if (PeelingUtils.canManageServer(e.getMember())) {
						// With zero or one argument, the guild's blacklisted channels are listed
						// instead, so add and remove need both a subcommand and a channel.
						if (args.length <= 1) {
							StringBuilder sb = new StringBuilder();
							for(TextChannel tc : getBlackList(e.getGuild())) {
								sb.append(tc.getAsMention() + "\n");
							}
							sb.append("\n");
							sb.append("Use `"+bot.getPrefixManager().getPrefix(e.getGuild())+"blacklist add #channel` to add a channel to the blacklist");
							b.sendMessage(e, "Blacklisted channels for "+ e.getGuild().getName(), sb.toString());
							return;
						}
						if (args[0].equalsIgnoreCase("add")) {
							TextChannel tc = PeelingUtils.mentionToChannel(args[1], e.getGuild());
							// Only channels from the guild the command was sent in are accepted.
							if(tc.getGuild().equals(e.getGuild())) {
								// The contains check keeps each channel once, so a single remove
								// takes it out fully.
								if (!blacklist.contains(tc)) blacklist.add(tc);
								// Each change is written to disk at once, together with the custom
								// commands.
								save();
								b.sendMessage(e, "Blacklist", "Commands will not be executed in " + tc.getAsMention());
							}else {
								b.sendMessage(e, "Blacklist", "This channel is not in your server!");
							}
						} else if (args[0].equalsIgnoreCase("remove")) {
							TextChannel tc = PeelingUtils.mentionToChannel(args[1], e.getGuild());
							if(tc.getGuild().equals(e.getGuild())) {
								blacklist.remove(tc);
								save();
								b.sendMessage(e, "Blacklist", "Commands will now work in " + tc.getAsMention());
							}else {
								b.sendMessage(e, "Blacklist", "This channel is not in your server!");
							}
						} else {
							b.sendMessage(e, "Blacklist", "Subcommand not found!");
						}
					} else {
						b.sendNoPerms(e);
					}
				});

		addCommand(CommandDetails.from("uptime", "Check how long since the last reboot of the bot", "uptime", "bot"),
				(e, b, args) -> {
					// Uptime is in milliseconds, and only the two largest units are shown.
					// Example: 93,784,000 ms gives 93784 s, 1563 min, 26 h and 1 day, shown as "1
					// days and 2 hours".
					long seconds = b.getUptime() / 1000;
					long minutes = seconds / 60;
					long hours = minutes / 60;
					long days = hours / 24;
					long weeks = days / 7;

					String time = "";
					if (days > 0) {
						time = days + " days and " + (hours - days * 24) + " hours";
					} else if (hours > 0) {
						time = hours + " hours and " + (minutes - hours * 60) + " minutes";
					} else if (minutes > 0) {
						time = minutes + " minutes and " + (seconds - minutes * 60) + " seconds";
					} else if (seconds > 0) {
						time = seconds + " seconds";
					} else {
						// Under one second the raw milliseconds are shown.
						time = b.getUptime() + " millis";
					}

					b.sendMessage(e, "Uptime", time);
				});

		addCommand(CommandDetails.hidden("say"), (e, b, args) -> {
			String input = "";
			// Each argument gets a leading space, so the echoed text starts with one; lines after
			// the first were already cut off when the command line was split.
			for (int i = 0; i < args.length; i++) {
				input += " " + args[i];
			}
			b.sendMessage(e, input);
		});

		// Built-ins are registered first, then load reads the saved state, and only then is the
		// listener attached, so no message is handled before setup ends.
		addCommand(new HelpCommand());

		load();
		bot.getClient().addEventListener(this);
	}

	/**
	 * Builds a new list of the blacklisted channels in this guild, in insertion order; changing it
	 * leaves the blacklist as it is.
	 */
	public List<TextChannel> getBlackList(Guild guild){
		List<TextChannel> l = new ArrayList<>();
		blacklist.forEach(tc -> {
			if(tc.getGuild().equals(guild)) {
				l.add(tc);
			}
		});
		return l;
	}

	public boolean isOnBlackList(TextChannel c) {
		return blacklist.contains(c);
	}

	public CommandController addCommand(String name, Command command) {
		return addCommand(CommandDetails.from(name), command);
	}

	public CommandController addCommand(String name, String desc, Command command) {
		return addCommand(CommandDetails.from(name, desc), command);

	}

	/**
	 * A command already answering to the new main name is removed first, so a later registration
	 * replaces an earlier one; only the main name is checked this way.
	 */
	public CommandController addCommand(CommandDetails name, Command command) {
		removeCommand(name.getName());
		commands.put(name, command);
		return this;
	}

	public CommandController addCommand(DetailedCommand detailedCommand) {
		return addCommand(detailedCommand.getCommandDetails(), detailedCommand);
	}

	/**
	 * Matches every alias exactly and case-sensitively; if several commands match, the last one
	 * iterated is the one removed.
	 */
	public void removeCommand(String name) {
		CommandDetails key = CommandDetails.empty();
		for (Map.Entry<CommandDetails, Command> entry : commands.entrySet()) {
			for (String string : entry.getKey().getAliases()) {
				if (string.equals(name)) {
					key = entry.getKey();
				}
			}
		}
		// Equality here is identity, so when nothing matched the placeholder reaches remove, finds
		// no such key and leaves the map unchanged.
		if (!key.equals(CommandDetails.empty()))
			commands.remove(key);
	}

	@Override
	public void onReady(ReadyEvent e) {
		// Recomputed once the session is ready, so both mention prefixes match the bot user.
		tagPrefix = bot.getBotUser().getAsMention() + " ";
		tagPrefix2 = "<@!" + bot.getBotUser().getId() + "> ";
	}

	@Override
	public void onMessageReceived(MessageReceivedEvent e) {
		// Bot authors and anything outside guild text channels are ignored.
		if (e.getAuthor().isBot()) {
			return;
		}
		if (e.getChannelType() != ChannelType.TEXT) {
			return;
		}

		String content = e.getMessage().getContentRaw();
		// The guild prefix is read for each message from the prefix manager; a mention prefix only
		// matches when a space follows it.
		if (content.startsWith(bot.getPrefixManager().getPrefix(e.getGuild())) || content.startsWith(tagPrefix) || content.startsWith(tagPrefix2)) {
			if (e.getChannel() instanceof PrivateChannel) {
				bot.sendMessage(e, "Commands can only be run in a server. Sorry!");
				return;
			}
			// In a blacklisted channel the command is dropped unless the subclass hooks let the
			// member bypass it or handle the event.
			if (isOnBlackList(e.getTextChannel())) {
				if (!canByPassBlacklist(e.getMember())) {
					dealWithBlackList(e);
					return;
				}
			}
			// Strips whichever prefix matched, trying the two mention forms before the guild
			// prefix.
			if (content.startsWith(tagPrefix)) {
				content = content.substring(tagPrefix.length());
			} else if(content.startsWith(tagPrefix2)) {
				content = content.substring(tagPrefix2.length());
			} else {
				content = content.substring(bot.getPrefixManager().getPrefix(e.getGuild()).length());
			}
			// Only the first line counts, and it is split on single spaces, so repeated spaces
			// give empty arguments. Example: "ban  x" gives command ban and args ["", "x"].
			String command = content.split("\n")[0];
			String[] commandSplit = command.split(" ");
			// An unknown command name does nothing at all: no reply and no reaction.
			Command c = getCommand(commandSplit[0]);
			if (c != null) {
				String[] args = Arrays.copyOfRange(commandSplit, 1, commandSplit.length);

				// Runs on the common fork-join pool so a slow command does not block event
				// handling; the success reaction follows only when execute returns normally.
				CompletableFuture.runAsync(() -> {
					try {
						c.execute(e, bot, args);
						addSuccessReaction(e);
					} catch (InsufficientPermissionException ex) {
						missingPermissions(e, ex);
						addFailReaction(e);
					} catch (CommandFail th) {
						addFailReaction(e);
					} catch (Exception ex) {
						addFailReaction(e);
						if (doesCatching()) {
							
							// The report name is "error-", the command word and the current time
							// in milliseconds run together; the user is given the same code, which
							// the error command takes as the file name.
							String errorCode = "error-" + commandSplit[0] + System.currentTimeMillis();
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							ex.printStackTrace(pw);
							String stacktrace = sw.toString();
							String info = e.getMessage().getContentRaw() + "\n";
							info += "user: " + e.getAuthor().getId()+"("+e.getAuthor().getAsTag()+")" + "\n";
							info += "guild: " + e.getGuild().getId()+"("+e.getGuild().getName()+")" + "\n";
							info += "channel: " + e.getTextChannel().getId()+"("+e.getTextChannel().getName()+")" + "\n";
							info += "\n";
							info += stacktrace;
							// The stack trace is passed to sendDebug, and together with the
							// message, author, guild and channel it is saved in the report file.
							bot.sendDebug("```" + stacktrace + "```");
							PeelingUtils.writeStringToFile(new File(reportsDir, errorCode), info);
							ex.printStackTrace();
							e.getTextChannel()
									.sendMessage(
											"An error occured while running this command. Please contact a developer: error code `"
													+ errorCode + "`")
									.queue();
						} else {
							ex.printStackTrace();
							StringWriter sw = new StringWriter();
							PrintWriter pw = new PrintWriter(sw);
							ex.printStackTrace(pw);
							String stacktrace = sw.toString();
							bot.sendDebug("```" + stacktrace + "```");
						}
					}
				});

			}
		}
	}

	/**
	 * Adds the configured fail emote, found by its ID, to the command message; nothing happens
	 * when none is configured.
	 */
	private void addFailReaction(MessageReceivedEvent e) {
		if (e.getMessage() != null) {
			if (failReact != null && !failReact.equals("")) {
				e.getMessage().addReaction(e.getJDA().getEmoteById(failReact)).queue();
			}
		}
	}

	private void addSuccessReaction(MessageReceivedEvent e) {
		if (e.getMessage() != null) {
			if (successReact != null && !successReact.equals("")) {
				e.getMessage().addReaction(e.getJDA().getEmoteById(successReact)).queue();
			}
		}
	}

	public void missingPermissions(MessageReceivedEvent e, InsufficientPermissionException ex) {
		String errorMessage = "The bot is missing the permission **" + ex.getPermission().getName()
				+ "**\nPlease fix this and try again!";
		// When embed links is the missing permission the plain send is used; any other missing
		// permission gets the titled red message.
		if (ex.getPermission() == Permission.MESSAGE_EMBED_LINKS) {
			bot.sendPlainMessage(e, errorMessage);
		} else {
			bot.sendMessage(e, "Error!", errorMessage, Color.RED);
		}
	}

	/**
	 * Hooks for subclasses: by default no member bypasses the blacklist and blacklisted messages
	 * are dropped without a reply.
	 */
	protected boolean canByPassBlacklist(Member member) {
		return false;
	}

	protected void dealWithBlackList(MessageReceivedEvent e) {}

	/**
	 * Case-insensitive lookup in which built-in aliases win over custom commands of the same name.
	 * Custom command names are comma-separated alias lists. Returns null when nothing matches.
	 */
	public Command getCommand(String query) {
		for (Map.Entry<CommandDetails, Command> entry : commands.entrySet()) {
			for (String alias : entry.getKey().getAliases()) {
				if (alias.equalsIgnoreCase(query)) {
					return entry.getValue();
				}
			}
		}
		for (CustomCommand c : customCommands) {
			for (String alias : c.getName().split(",")) {
				if (alias.equalsIgnoreCase(query))
					return c;
			}
		}
		return null;
	}

	public Map<CommandDetails, Command> getCommands() {
		// Read-only view; commands added later still show through it.
		return Collections.unmodifiableMap(commands);
	}

	public Map<String, List<CommandDetails>> getCommandsByCategory() {
		return getCommandsByCategory(false);
	}

	/**
	 * Groups the details by category, leaving out hidden ones unless all is true; the outer map is
	 * read-only.
	 */
	public Map<String, List<CommandDetails>> getCommandsByCategory(boolean all) {
		HashMap<String, List<CommandDetails>> map = new HashMap<>();
		Collections.unmodifiableMap(commands).forEach((k, v) -> {
			if (all || k.isShow()) {
				String category = k.getCategory();
				if (!map.containsKey(category)) {
					map.put(category, new ArrayList<CommandDetails>());
				}
				map.get(category).add(k);
			}
		});
		return Collections.unmodifiableMap(map);
	}

	public void save() {
		// Save custom commands and blacklisted channels
		JSONObject obj = new JSONObject();
		JSONArray arr = new JSONArray();
		for (CustomCommand c : customCommands) {
			arr.put(new JSONObject().put("text", c.getText()).put("name", c.getName()).put("server", c.getServer()));
		}
		obj.put("commands", arr);
		
		for(TextChannel tc : blacklist) {
			obj.append("blacklist", tc.getId());
		}
		PeelingUtils.saveJSON(saveFile, obj);
	}

	/**
	 * Appends to the lists in memory instead of replacing them, so it fits a single call as in the
	 * constructor. Channel IDs the client can no longer resolve are skipped.
	 */
	public void load() {
		if (saveFile.exists()) {
			JSONObject json = PeelingUtils.loadJSON(saveFile);
			if (json.has("commands")) {
				JSONArray commands = json.getJSONArray("commands");
				commands.forEach(element -> {
					JSONObject command = (JSONObject) element;
					String text = command.getString("text");
					String name = command.getString("name");
					long server = command.getLong("server");
					CustomCommand c = new CustomCommand(name, server, text);
					customCommands.add(c);
				});
				System.out.println("Loaded " + commands.length() + " custom commands!");
			}
			
			if (json.has("blacklist")) {
				JSONArray jsonArray = json.getJSONArray("blacklist");
				for(int i=0; i<jsonArray.length(); i++) {
					String c = jsonArray.getString(i);
					TextChannel textChannelById = bot.getClient().getTextChannelById(c);
					if(textChannelById != null) {
						blacklist.add(textChannelById);
					}
				}
			}
		}
	
	}

	public boolean doesCatching() {
		return doCatching;
	}

	public void setDoCatching(boolean doCatching) {
		this.doCatching = doCatching;
	}

	/**
	 * Returns the live list that save writes out and getCommand searches.
	 */
	public List<CustomCommand> getCustomCommands() {
		return customCommands;
	}

	public void setCustomCommands(List<CustomCommand> customCommands) {
		this.customCommands = customCommands;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
