/*
 * Replies, in the guild it belongs to, with a stored template after filling in placeholders for
 * the author, guild, channel and the call's arguments, then picks one of its "///"-separated
 * variants at random.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class CustomCommand implements Command {
    
    private long server;
    private String text;
    private String input;
    private String name;

    public CustomCommand(String name, long server, String text) {
        this.name = name;
        this.server = server;
        this.text = text;
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot bot, String[] args) {
        // Runs only in the guild whose id it was created with; a call from any other guild sends
        // nothing.
        if (server == e.getGuild().getIdLong()) {
            // info placeholder
			String newText = this.text.replace("%user", e.getAuthor().getAsMention());
			newText = newText.replace("%guild", e.getGuild().getName());
			newText = newText.replace("%channel", e.getTextChannel().getAsMention());
			// Arguments fill numbered slots starting from one, so args[0] replaces %1 and args[1]
			// replaces %2.
			for (int i = 0; i < args.length; i++) {
				String string = args[i];
				newText = newText.replace("%" + (i + 1), string);
			}


			// sending output messages, picking one of the "///"-separated variants at random
			String[] split = newText.split("///");
			// Math.random() is below 1, so the index stays in range: with 3 variants and 0.7,
			// floor(2.1) picks index 2.
			String string = split[(int) Math.floor(split.length * Math.random())];
			e.getTextChannel().sendMessage(string).queue();
        }
    }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getServer() {
		return server;
	}

	public void setServer(long server) {
		this.server = server;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	
}
