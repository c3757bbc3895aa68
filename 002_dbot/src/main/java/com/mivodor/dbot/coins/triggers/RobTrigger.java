/*
 * Implements a rob command: the caller names a member, and a random share of that member's coins
 * goes to the caller. create builds fixed settings as JSON, including a ten-minute cooldown and
 * the system flag. trigger replaces the base flow: it reads the last use from TriggersManager,
 * parses the mention, posts an embed, moves the coins through the guild's coin manager and then
 * records the new use time.
 */
package com.mivodor.dbot.coins.triggers;

import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.coins.GuildCoinManager;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.json.JSONObject;

public class RobTrigger extends Trigger {

	private RobTrigger(JSONObject json) {
		super(json);
	}
	
	public static RobTrigger create() {
		JSONObject json = new JSONObject();
		json.put("name", "rob");
		json.put("system", true);
		json.put("max", 100000);
		json.put("min", 100);
		json.put("cooldown", 1000L * 60 * 10);
		json.append("responses", "You robbed % from %");
		return new RobTrigger(json);
	}
	
	@Override
	public void trigger(MessageReceivedEvent e, TriggersManager t) {
		GuildCoinManager guildManager = t.getCoinController().getGuildManager(e.getGuild());
		// Returns 0 for a member who has never used it, and hasCooldownExpired treats that as
		// expired.
		long lastTimeTriggered = t.getLastTimeTriggered(e.getMember(), getName());
		if (hasCooldownExpired(lastTimeTriggered)) {
			// Splits on single spaces, so args[1] is the first word after the command; two spaces
			// in a row make it an empty string.
			String[] args = e.getMessage().getContentRaw().split(" ");
			if (args.length > 1) {
				Optional<Member> mentionToMember = PeelingUtils.mentionToMember(args[1], e.getGuild());
				if (mentionToMember.isPresent()) {
					Member target = mentionToMember.get();
					long coins = guildManager.getCoins(target.getUser());
					// Math.random() lies in [0, 1), so with 800 coins the reward is 0 to 799 after
					// truncation toward zero.
					long reward = (long) (Math.random() * coins);
					if (reward > coins) {
						reward = coins;
					}
					String response = "You robbed " + CoinController.amountToString(reward) + " from " + target.getAsMention();
					EmbedBuilder eb = new EmbedBuilder();
					eb.setTitle(this.getName());
					eb.getDescriptionBuilder().append(response);
					eb.getDescriptionBuilder().append("\n");
					eb.getDescriptionBuilder().append(CoinController.amountToString(reward) + " has been added to your account");
					eb.setColor(t.getBot().color);
					e.getChannel().sendMessageEmbeds(eb.build()).queue();
					guildManager.addCoins(e.getAuthor(), reward);
					guildManager.removeCoins(target.getUser(), reward);
					// The cooldown starts only after a successful rob; a missing or invalid target
					// leaves the last use time as it was.
					t.setLastTriggered(e.getMember(), this);
				} else {
					e.getChannel().sendMessage(":x: Invalid Target!").queue();
				}
			} else {
				e.getChannel().sendMessage(":x: Please specify a target! `rob @user`").queue();
			}
		} else {
			String timeLeft = PeelingUtils.formatTime(getRemainingTime(lastTimeTriggered));
			e.getChannel().sendMessage(":x: this command is on cooldown: time remaining: `" + timeLeft + "`").queue();
		}
	}

}
