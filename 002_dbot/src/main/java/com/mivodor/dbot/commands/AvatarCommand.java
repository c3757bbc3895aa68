/*
 * Replies with the avatar of the user mentioned in the first argument, or of the author when no
 * mention resolves, as a link sized 1024.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.Optional;

import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class AvatarCommand extends DetailedCommand{

	public AvatarCommand() {
		setCommandDetails(CommandDetails.from("avatar,pfp,profilepicture,av", "View someone's avatar", "avatar @[user]", 
				"utility"));
	}
	
	@Override
	public void execute(MessageReceivedEvent e, CustomBot bot, String[] args) {
		User target = e.getAuthor();
		if (args.length > 0) {
			Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0], e.getJDA());
			if (mentionToUser.isPresent()) {
				target = mentionToUser.get();
			}
		}
		String url = target.getAvatarUrl();
		// A user without a custom avatar has no URL, so the default avatar is linked instead.
		if (url == null) {
			url = target.getDefaultAvatarUrl();
		}
		url += "?size=1024";
		bot.sendMessage(e, target.getAsTag(), "", url);
	}

}
