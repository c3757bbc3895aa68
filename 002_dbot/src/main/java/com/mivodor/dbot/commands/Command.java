/*
 * Callback given the triggering message, the bot and the words after the command name.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public interface Command {

	public void execute(MessageReceivedEvent e, CustomBot bot, String[] args) throws CommandFail;
	
}
