/*
 * Lists, adds, updates and removes per-guild custom commands held by the CommandController,
 * calling save() after each change. Fewer than two arguments lists the current guild's commands to
 * anyone. With two or more, only members who can manage the server may change them, and others get
 * a no-permission reply. A first argument of remove or delete deletes the named command; any other
 * first argument is the name to create or overwrite.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.Arrays;
import java.util.Iterator;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class CustomCommandCommand extends DetailedCommand {

    private CommandController commandController;

    
    
    public CustomCommandCommand(CommandController controller) {
        this.commandController = controller;

        this.setCommandDetails(CommandDetails.from("cmd", "Create and list custom commands", "cmd [name] [text]", "management"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot b, String[] args) {
		String p = b.getPrefixManager().getPrefix(e.getGuild());
		if (args.length < 2) {
			// listing
			StringBuilder list = new StringBuilder();
			commandController.getCustomCommands().forEach((c) -> {
				if (c.getServer() == e.getGuild().getIdLong())
					list.append("`" + p + c.getName() + "`" + "\n");
			});
			
			// The builder is empty here only when no command matched this guild, which is when the
			// placeholder line is added.
			if (list.toString().lines().count() == 0)
				list.append("There are no available commands for this server!\n");
			if (PeelingUtils.canManageServer(e.getMember()))
				list.append("\n" + "*[TIP]* Add a command by doing `" + p + "cmd <name> <result text...>`");

			b.sendMessage(e, "Custom Commands", list.toString());
		} else if (PeelingUtils.canManageServer(e.getMember())) {
			// create and delete

			// remove/delete
			if (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("delete")) {
				// remove by name
				String name = args[1];
				Command command = commandController.getCommand(name);
				// Only a custom command of this guild may be deleted, so built-in names and other
				// guilds' commands report not found.
				if (command != null && command instanceof CustomCommand
						&& ((CustomCommand) command).getServer() == e.getGuild().getIdLong()) {
					// Removing through the iterator avoids a ConcurrentModificationException, and
					// the loop stops at the first entry with that exact name.
					Iterator<CustomCommand> i = commandController.getCustomCommands().iterator();
					while (i.hasNext()) {
						if (i.next().getName().equals(name)) {
							i.remove();
							break;
						}
					}

					commandController.save();
					b.sendMessage(e, "I have removed the `" + name + "` command");
				} else {
					b.sendMessage(e, "Command not found ");
				}
			} else {
				// add
				String input = args[0];
				// The text comes from the raw message rather than args, dropping its first two
				// space-separated words; repeated spaces survive, since "a  b" splits to a, empty,
				// b and rejoins unchanged.
				String output = String.join(" ", Arrays.copyOfRange(
						e.getMessage().getContentRaw().split(" "), 2, e.getMessage().getContentRaw().split(" ").length));

				// override if it exists
				Command existing = commandController.getCommand(input);
				if (existing != null) {
					if (existing instanceof CustomCommand) {
						// An existing custom command of another guild is left alone; control falls
						// through and a new one with the same name is added for this guild.
						if (((CustomCommand) existing).getServer() == e.getGuild().getIdLong()) {
							((CustomCommand) existing).setText(output);
							b.sendMessage(e, "I have updated the `" + p + ((CustomCommand) existing).getName()
									+ "` command");
							commandController.save();
							return;
						}
					} else {
						b.sendMessage(e, "This command name has already been used by a default command, please try another one.");
						return;
					}
				}

				CustomCommand c = new CustomCommand(input, e.getGuild().getIdLong(), output);
				commandController.getCustomCommands().add(c);

				commandController.save();
				b.sendMessage(e, "I have added the `" + p + c.getName() + "` command");
			}
		} else {
			b.sendNoPerms(e);
		}
        
    }
    
}
