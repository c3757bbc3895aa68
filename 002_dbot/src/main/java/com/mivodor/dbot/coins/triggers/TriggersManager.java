/*
 * Keeps each guild's triggers in memory and on disk, tracks when every member last used each
 * trigger, and dispatches chat messages to matching triggers. Messages in guild text channels are
 * compared with the guild's prefix plus each trigger name, and a matching trigger calls back here
 * for cooldown times and coin access. Trigger lists are stored as one JSON file per guild, and
 * timers as a single JSON file, both under the bot's data directory.
 */
package com.mivodor.dbot.coins.triggers;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.ChannelType;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.json.JSONObject;

public class TriggersManager extends ListenerAdapter {

	protected HashMap<Guild, List<Trigger>> triggers;
	/**
	 * Nested by guild id, then user id, then trigger name, mapping to the last use time in epoch
	 * milliseconds.
	 */
	protected JSONObject timers;
	protected CustomBot bot;
	protected File triggersDir;
	protected File guildsStorage;
	protected CoinController coinController;
	protected List<Trigger> globalTriggers;
	
	public TriggersManager(CustomBot c, CoinController coinController) {
		this.bot = c;
		this.coinController = coinController;
		triggers = new HashMap<>();
		globalTriggers = new ArrayList<>();
		timers = new JSONObject();
		triggersDir = new File(bot.getDatadir(), "triggers");
		guildsStorage = new File(triggersDir, "guilds");
		c.getCommandController().addCommand(new TriggerManageCommand(this));
		// Triggers load before this listener is registered; loadTriggers skips any guild the
		// client cannot resolve at that point.
		loadTriggers();
		loadTimers();
		bot.getClient().addEventListener(this);
	}
	
	@Override
	public void onMessageReceived(MessageReceivedEvent e) {
		switch (e.getChannelType()) {
		case TEXT:
			String prefix = bot.getPrefixManager().getPrefix(e.getGuild());
			List<Trigger> trigs = getTriggers(e.getGuild());
			for (Trigger t : trigs) {
				String expected = prefix + t.getName();
				String message = e.getMessage().getContentRaw();
				// This is a prefix match, not an exact one: with prefix ! and triggers rob and
				// robber, the message !robber fires both, because the loop keeps going after a
				// hit.
				if (message.startsWith(expected)) {
					doTrigger(e, t);
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void setLastTriggered(Member m, Trigger t) {
		if (!timers.has(m.getGuild().getId())) {
			timers.put(m.getGuild().getId(), new JSONObject());
		}
		JSONObject guild = timers.getJSONObject(m.getGuild().getId());
		if (!guild.has(m.getUser().getId())) {
			guild.put(m.getUser().getId(), new JSONObject());
		}
		JSONObject user = guild.getJSONObject(m.getUser().getId());
		user.put(t.getName(), System.currentTimeMillis());
		// The whole timers file is rewritten on every use.
		saveTimers();
	}
	
	public void removeTimers(Guild g, Trigger t) {
		if (!timers.has(g.getId())) {
			timers.put(g.getId(), new JSONObject());
		}
		JSONObject guild = timers.getJSONObject(g.getId());
		// Removes only the named entry from each user in the guild and keeps the times of other
		// triggers.
		guild.keys().forEachRemaining(key ->{
			JSONObject user = guild.getJSONObject(key);
			if (user.has(t.getName())) {
				user.remove(t.getName());
			}
		});
		saveTimers();
	}
	
	public long getLastTimeTriggered(Member m, String name) {
		if (!timers.has(m.getGuild().getId())) {
			timers.put(m.getGuild().getId(), new JSONObject());
		}
		JSONObject guild = timers.getJSONObject(m.getGuild().getId());
		if (!guild.has(m.getUser().getId())) {
			guild.put(m.getUser().getId(), new JSONObject());
		}
		JSONObject user = guild.getJSONObject(m.getUser().getId());
		// A missing entry reads as 0, which hasCooldownExpired treats as expired; the empty guild
		// and user objects created above stay in memory until the next save.
		if (user.has(name)) {
			return user.getLong(name);
		}
		return 0;
	}
	
	public List<Trigger> getTriggers(Guild g) {
		if (!triggers.containsKey(g)) {
			triggers.put(g, new ArrayList<Trigger>());
		}
		// Builds a new list on each call, guild triggers first and then globals, so callers cannot
		// change the stored lists through it.
		ArrayList<Trigger> result = new ArrayList<Trigger>();
		List<Trigger> list = triggers.get(g);
		result.addAll(list);
		result.addAll(globalTriggers);
		return result;
	}
	
	public List<Trigger> getTriggersRaw(Guild g) {
		if (!triggers.containsKey(g)) {
			triggers.put(g, new ArrayList<Trigger>());
		}
		return triggers.get(g);
	}
	
	public void addTrigger(Guild g, Trigger t) {
		if (!triggers.containsKey(g)) {
			triggers.put(g, new ArrayList<Trigger>());
		}
		// Same-named triggers are searched for among both guild and global triggers, but removeAll
		// only takes out objects in the guild list, so a global trigger with the same name stays.
		List<Trigger> collect = getTriggers(g).stream().filter(tr -> tr.getName().equals(t.getName())).collect(Collectors.toList());
		triggers.get(g).removeAll(collect);
		triggers.get(g).add(t);
	}
	
	public void saveTimers() {
		File file = new File(triggersDir, "timers");
		PeelingUtils.saveJSON(file, timers);
	}
	
	public void loadTimers() {
		File file = new File(triggersDir, "timers");
		if (file.exists()) {
			timers = PeelingUtils.loadJSON(file);
		}
	}
	
	public void saveTriggers() {
		guildsStorage.mkdirs();
		// Writes a file for every guild in the map, even one whose list is empty, and leaves
		// system triggers out.
		for (Map.Entry<Guild, List<Trigger>> e : triggers.entrySet()) {
			JSONObject save = new JSONObject();
			for (Trigger t : e.getValue()) {
				if (!t.systemTrig()) {
					save.append("triggers", t.toJSON());
				}
			}
			String filename = e.getKey().getId() + ".json";
			File file = new File(guildsStorage, filename);
			PeelingUtils.saveJSON(file, save);
		}
	}
	
	public void doTrigger(MessageReceivedEvent e, Trigger t) {
		t.trigger(e, this);
	}
	
	public void loadTriggers() {
		if (guildsStorage.exists()) {
			for (File f : guildsStorage.listFiles()) {
				if (f.getName().endsWith(".json")) {
					// The file name without .json is the guild id, matching the names saveTriggers
					// writes.
					String id = f.getName().substring(0, f.getName().length() - ".json".length());
					Guild g = bot.getClient().getGuildById(id);
					if (g != null) {
						JSONObject loadJSON = PeelingUtils.loadJSON(f);
						if (loadJSON.has("triggers")) {
							for (Object object : loadJSON.getJSONArray("triggers")) {
								if (object instanceof JSONObject) {
									JSONObject o = (JSONObject) object;
									// Loaded entries become base Trigger objects, whatever class
									// they were saved from.
									addTrigger(g, Trigger.fromJSON(o));
								}
							}
						}
					}
				}
			}
		}
	}
	
	public void addGlobalTrigger(Trigger trigger) {
		// The system flag keeps the trigger out of saved files and out of the numbered listing.
		trigger.data.put("system", true);
		globalTriggers.add(trigger);
	}

	public CoinController getCoinController() {
		return coinController;
	}
	
	public CustomBot getBot() {
		return bot;
	}
	
}
