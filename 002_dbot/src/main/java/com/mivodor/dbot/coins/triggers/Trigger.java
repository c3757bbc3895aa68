/*
 * Holds one coin-reward command as a JSON object and runs it. The getters read name, min, max,
 * cooldown and responses straight from that object. trigger checks the member's cooldown through
 * TriggersManager, picks a random response and reward, credits the author, posts an embed and
 * records the use. toJSON hands back that same object for saving, so changes made to it show up in
 * the trigger.
 */
package com.mivodor.dbot.coins.triggers;

import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.coins.GuildCoinManager;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.ArrayList;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.json.JSONArray;
import org.json.JSONObject;

public class Trigger {

	protected JSONObject data;
	protected Trigger(JSONObject data) {
		this.data = data;
	}
	
	public JSONObject toJSON() {
		return data;
	}
	
	public static Trigger fromJSON(JSONObject json) {
		return new Trigger(json);
	}
	
	/**
	 * getString and getLong throw JSONException when the key is absent, so name, min, max and
	 * cooldown must be set before these getters run.
	 */
	public String getName() {
		return data.getString("name");
	}
	
	public long getMaxReward() {
		return data.getLong("max");
	}
	
	public long getMinReward() {
		return data.getLong("min");
	}
	
	public long getCooldown() {
		return data.getLong("cooldown");
	}
	
	public List<String> getResponses() {
		List<String> r = new ArrayList<String>();
		JSONArray jsonArray = data.getJSONArray("responses");
		for (Object object : jsonArray.toList()) {
			if (object instanceof String) {
				r.add((String) object);
			}
		}
		return r;
	}
	
	public String getRandomResponse() {
		List<String> responses = getResponses();
		int size = responses.size();
		// floor(size * random) gives 0 to size-1; an empty responses list makes get throw
		// IndexOutOfBoundsException.
		int index = (int) Math.floor(size * Math.random());
		return responses.get(index);
	}
	
	public long getRandomReward() {
		// The result lies in [min, max): with min 100 and max 1000 the range is 900, and a random
		// 0.5 gives 450 + 100 = 550.
		long range = getMaxReward() - getMinReward();
		long v = (long) (Math.random() * range);
		v += getMinReward();
		return v;
	}
	
	public boolean hasCooldownExpired(long lastCommand) {
		// The elapsed time must be strictly greater than the cooldown; a lastCommand of 0 makes
		// the elapsed time the whole epoch clock, so it passes.
		if (System.currentTimeMillis() - lastCommand > getCooldown()) {
			return true;
		}
		return false;
	}
	
	public long getRemainingTime(long lastCommand) {
		// With a 600000 ms cooldown and 120000 ms elapsed this returns 480000; it goes negative
		// once the cooldown has passed.
		return getCooldown() - (System.currentTimeMillis() - lastCommand);
	}
	
	public String getRangeString() {
		return CoinController.amountToString(getMinReward()) + "->" + CoinController.amountToString(getMaxReward());
	}
	
	public boolean systemTrig() {
		// A missing key reads as false, so triggers built by TriggerBuilder count as non-system.
		return data.optBoolean("system", false);
	}
	
	public void trigger(MessageReceivedEvent e, TriggersManager m) {
		long lastTimeTriggered = m.getLastTimeTriggered(e.getMember(), getName());
		if (hasCooldownExpired(lastTimeTriggered)) {
			String response = getRandomResponse();
			long reward = getRandomReward();
			GuildCoinManager guildManager = m.getCoinController().getGuildManager(e.getGuild());
			guildManager.addCoins(e.getAuthor(), reward);
			EmbedBuilder eb = new EmbedBuilder();
			eb.setTitle(this.getName());
			eb.getDescriptionBuilder().append(response);
			eb.getDescriptionBuilder().append("\n");
			eb.getDescriptionBuilder().append(CoinController.amountToString(reward) + " has been added to your account");
			eb.setColor(m.getBot().color);
			e.getChannel().sendMessageEmbeds(eb.build()).queue();
			// The use is recorded only on the success path, so a cooldown reply does not restart
			// the timer.
			m.setLastTriggered(e.getMember(), this);
		} else {
			String timeLeft = PeelingUtils.formatTime(getRemainingTime(lastTimeTriggered));
			e.getChannel().sendMessage(":x: this command is on cooldown: time remaining: `" + timeLeft + "`").queue();
		}
	}
	
	
}
