/*
 * Keeps a command prefix per guild in a map keyed by guild ID, falling back to the bot config's
 * "prefix" or "!". The map is read from configs/prefixes.json under the bot's data directory as
 * {"prefixes": {guildId: prefix}}, and every setPrefix rewrites the whole file. Construction also
 * registers a "prefix" command that shows or changes the current guild's prefix for members who
 * can manage the server.
 */
package com.mivodor.dbot;

import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.dv8tion.jda.api.entities.Guild;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PrefixManager{

	private CustomBot bot;
	HashMap<String, String> prefixes;
	private File saveFile;
	private String defaultPrefix = "!";

	public PrefixManager(CustomBot bot) {
		this.bot = bot;
		this.prefixes = new HashMap<String, String>();
		this.saveFile = new File(bot.getDatadir(), "configs/prefixes.json");
		if (bot.getConfig().has("prefix")) {
			this.defaultPrefix = bot.getConfig().getString("prefix");
		}
		// Entries from the file are added to the empty map; reading happens only here.
		this.load();

		bot.getCommandController().addCommand(CommandDetails.from("prefix","Set the prefix for this server","prefix [new prefix]","bot"),(e, op, args) -> {
			if (PeelingUtils.canManageServer(e.getMember())) {
				if (args.length>0) {
					StringBuilder newPrefixBuilder = new StringBuilder();
					for (String arg:args) {
						// Arguments are rejoined with single spaces and the trailing space cut, so
						// ["?", "go"] becomes the prefix "? go".
						newPrefixBuilder.append(arg).append(" ");
					}
					String prefix = newPrefixBuilder.toString();
					prefix = prefix.substring(0, prefix.length()-1);
					this.setPrefix(e.getGuild(), prefix);
					op.sendMessage(e, "Server Prefix","I have set the prefix on this server to `"+this.getPrefix(e.getGuild()) + "`");
				} else {
					op.sendMessage(e, "Server Prefix","My prefix on this server is `"+this.getPrefix(e.getGuild()) + "`");
				}
			} else {
				op.sendNoPerms(e);
			}
		});
	}

	public void save() {
		JSONObject data = new JSONObject();

		JSONObject chs = new JSONObject();
		for (Map.Entry<String, String> entry : this.prefixes.entrySet()) {
			chs.put(entry.getKey(), entry.getValue());
		}
		
		// Creates the configs directory on first save so the writer can open the file.
		this.saveFile.getParentFile().mkdirs();
		
		data.put("prefixes", chs);
		// The writer is closed, and so flushed, on every path; a failure is printed.
		try (FileWriter fw = new FileWriter(this.saveFile)) {
			fw.write(data.toString(4));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void load() {
		JSONObject obj = null;
		if (this.saveFile.exists()) {
			try (FileReader reader = new FileReader(this.saveFile)) {
				JSONTokener parser = new JSONTokener(reader);
				obj = (JSONObject) parser.nextValue();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// A file that could not be read leaves the default prefixes.
			if (obj == null) return;
			JSONObject jsonObject = obj.getJSONObject("prefixes");
			Iterator<String> chs = jsonObject.keys();
			while (chs.hasNext()) {
				String key = chs.next();
				this.prefixes.put(key, jsonObject.getString(key));
			}
		}
	}

	/**
	 * A null guild, or one with no stored entry, gets the default prefix.
	 */
	public String getPrefix(Guild g) {
		if (g == null) {
			return this.defaultPrefix;
		} else {
			if (this.prefixes.containsKey(g.getId())) {
				return this.prefixes.get(g.getId());
			} else {
				return this.defaultPrefix;
			}
		}
	}

	/**
	 * Every call saves the whole map to disk at once.
	 */
	public void setPrefix(Guild g, String prefix) {
		this.prefixes.put(g.getId(), prefix);
		this.save();
	}

	public String getDefaultPrefix() {
		return defaultPrefix;
	}

	/**
	 * Not saved; it changes only the answer for guilds without a stored prefix.
	 */
	public void setDefaultPrefix(String defaultPrefix) {
		this.defaultPrefix = defaultPrefix;
	}
}
