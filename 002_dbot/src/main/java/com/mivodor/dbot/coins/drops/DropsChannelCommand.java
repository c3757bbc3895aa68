/*
 * Lets members who can manage the server list, enable or disable drop channels for their guild. It
 * only reads and changes the channel list held by the shared DropsController. Each change is
 * written to disk at once through save, so the list survives a restart.
 */
package com.mivodor.dbot.coins.drops;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.commands.DetailedCommand;
import com.mivodor.dbot.util.PeelingUtils;

import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class DropsChannelCommand extends DetailedCommand {
	
	
	public DropsChannelCommand(DropsController dropsController) {
		super();
		this.dropsController = dropsController;
		setCommandDetails(CommandDetails.from("dropschannel,dropchannel", "Configure which channels drops will appear", "dropchannel [add/remove] #[channel]", CoinController.CATEGORY));
	}
	
	/**
	 * Shared controller that holds the enabled channels, the save file and the bot used for
	 * prefixes.
	 */
	private DropsController dropsController;

	@Override
	public void execute(MessageReceivedEvent e, CustomBot b, String[] args) {
		// Listing and changes both need the manage-server check; everyone else gets the
		// no-permissions reply.
		if (PeelingUtils.canManageServer(e.getMember())) {
			// Zero or one argument lists the channels, so "add" or "remove" given without a
			// channel also ends up here.
			if (args.length <= 1) {
				//list drops channels
				StringBuilder sb = new StringBuilder();
				for (TextChannel tc:dropsController.getEnabledChannels(e.getGuild())) {
					sb.append(tc.getAsMention() + "\n");
				}
				sb.append("\n");
				// The hint uses the guild's own prefix, read from the bot's prefix manager.
				sb.append("Use `" + dropsController.getBot().getPrefixManager().getPrefix(e.getGuild()) + "dropchannel add #channel` to enable drops in that channel");
				
				b.sendMessage(e, "Enabled channels for " + e.getGuild().getName(), sb.toString());
				return;
			}
			
			// Subcommands are matched without regard to case, so "ADD" works as well as "add".
			if (args[0].equalsIgnoreCase("add")) {
				TextChannel tc = PeelingUtils.mentionToChannel(args[1], e.getGuild());
				// The channel must belong to the guild the command came from, so one server cannot
				// change another's drop channels.
				if (tc.getGuild().equals(e.getGuild())) {
					dropsController.enableChannel(tc);
					// Saving after each change keeps drops_settings.json in step with the list in
					// memory.
					dropsController.save();
					b.sendMessage(e, "Drops Channels", "Drops will be enabled in " + tc.getAsMention());
				}
				else {
					b.sendMessage(e, "Drops Channels", "This channel is not in your server!");
				}
				
			}
			else if (args[0].equalsIgnoreCase("remove")) {
				TextChannel tc = PeelingUtils.mentionToChannel(args[1], e.getGuild());
				if (tc.getGuild().equals(e.getGuild())) {
					dropsController.disableChannel(tc);
					dropsController.save();
					b.sendMessage(e, "Drops Channels", "Drops have been disabled in " + tc.getAsMention());
				}
				else {
					b.sendMessage(e, "Drops Channels", "This channel is not in your server!");
				}
			}
			else {
				b.sendMessage(e, "Drops Channels", "Subcommand not found!");
			}
			
		}
		else {
			b.sendNoPerms(e);
		}
		
	}

}
