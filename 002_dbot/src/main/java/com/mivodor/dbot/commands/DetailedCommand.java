/*
 * Base for commands that carry CommandDetails, the details such as name, description and usage
 * that help and usage messages read.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public abstract class DetailedCommand implements Command {
    
    private CommandDetails commandDetails;

    public CommandDetails getCommandDetails() {
        return commandDetails;
    }

    protected void setCommandDetails(CommandDetails details) {
        this.commandDetails = details;
    }

    protected void setDetails(CommandDetails details) {
        this.commandDetails = details;
    }

    /**
     * Replies with the usage prefixed by the guild's prefix, then throws CommandFail so the
     * caller's execute stops there.
     */
    public void sendUsage(MessageReceivedEvent e, CustomBot bot) throws CommandFail {
        bot.sendMessage(e, "Incorrect Usage", "Usage: `" + bot.getPrefixManager().getPrefix(e.getGuild()) + this.getCommandDetails().getUsage() + "`");
        throw new CommandFail();
    }
}
