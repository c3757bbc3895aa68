/*
 * Builds the help listing from the command controller's details, filtered by an optional search
 * term, and sends it in the form the bot's channel permissions allow. With reaction permission,
 * paging is handed to PeelingUtils.pagesEmbed; with only embed permission, one page of fields is
 * sent; with neither, a plain text message asks for the embed permission.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class HelpCommand extends DetailedCommand {

    public HelpCommand() {
        this.setCommandDetails(CommandDetails.from("help,commands,?", "Shows this list of commands", "help [category]", "bot"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot b, String[] args) {
        String query = "";
        if (args.length > 0)
            query = args[0];
        // execute always passes page 1.
        showCommands(e, b, query, 1);
    }

    protected void showCommands(MessageReceivedEvent e, CustomBot b, String query, int page) {
        List<MessageEmbed.Field> fields = new ArrayList<>();

        Iterator<CommandDetails> i = b.getCommandController().getCommands().keySet().iterator();
        CommandDetails x;
        while (i.hasNext()) {
            x = i.next();

            // Hidden details are skipped; an empty query matches every shown command, otherwise
            // the test is a case-insensitive substring match against the details' toString.
            if (x.isShow() && (query.equals("") || x.toString().toLowerCase().contains(query.toLowerCase()))) {
                fields.add(new MessageEmbed.Field(x.getName(), x.getDescription() + "\n" + x.getUsage(e.getGuild(), b), false));
            }
        }

        EmbedBuilder embedBuilder = new EmbedBuilder()
            .setColor(b.color)
            .setTitle("Help")
            .appendDescription(b.getCommandController().getDescription());
        // With no matches a plain message is sent and the embed built above is discarded.
        if (fields.size() == 0)
            b.sendMessage(e, "No commands were found!");
        else {
            if (e.getGuild().getSelfMember().hasPermission(e.getTextChannel(), Permission.MESSAGE_ADD_REACTION))
                PeelingUtils.pagesEmbed(e.getAuthor(), e.getTextChannel(), embedBuilder, fields);
            else {
                if (e.getGuild().getSelfMember().hasPermission(e.getTextChannel(), Permission.MESSAGE_EMBED_LINKS)) {
                    List<List<MessageEmbed.Field>> pages = PeelingUtils.convertToPages(fields);
                    // page is one-based, so page 1 reads the first list returned by
                    // convertToPages.
                    pages.get(page - 1).forEach((p) -> embedBuilder.addField(p));
                    embedBuilder.appendDescription("\n(use `>help [category] [page]` to show other pages, or allow message reactions in this channel!)");
                    embedBuilder.setFooter("page " + page + "/" + pages.size());
                    e.getTextChannel().sendMessageEmbeds(embedBuilder.build()).queue();
                } else {
                    e.getTextChannel().sendMessage("Please give the bot permission to `Embed Links` in this server!\nSupport: https://bot.example/server").queue();
                }
            }
        }
    }
    
}
