/*
 * Shows an embed of facts about a guild: the current one, or the guild whose id is given as the
 * first argument. Before building it, the bot's own member in that guild is fetched so the embed
 * can report when the bot joined. The embed is sent only after that fetch succeeds.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class ServerInfoCommand extends DetailedCommand {

    private DateTimeFormatter formatter;
    
    public ServerInfoCommand() {
        this.formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG);

        this.setCommandDetails(CommandDetails.from("serverinfo,server", "Show's info about a server", "serverinfo (serverid)", "utility"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot op, String[] args) {
        Guild t;
        if (args.length > 0) {
            // getGuildById finds only guilds this bot is in, so any such guild's info can be shown
            // from here; an id that is not a number finds none.
            t = args[0].matches("\\d+") ? e.getJDA().getGuildById(args[0]) : null;
        } else
            t = e.getGuild();
        if (t == null) {
            op.sendMessage(e, ":x: that server was not found!");
            return;
        }

        // No failure callback is given, so if the fetch fails nothing is sent.
        t.retrieveMember(t.getJDA().getSelfUser()).queue((self) -> {
            e.getChannel().sendMessageEmbeds(getServerInfo(t, op, self)).queue();
        });
    }

    public MessageEmbed getServerInfo(Guild g, CustomBot op, Member self) {
        EmbedBuilder b = new EmbedBuilder();

        b.setTitle(g.getName());
        // Thumbnail and banner are set only when the guild has them, since their URLs are null
        // otherwise.
        if (g.getIconUrl() != null)
            b.setThumbnail(g.getIconUrl());

        // inline false gives each field its own row.
        boolean inline = false;
        b.addField("id", g.getId(), inline);
        b.addField("members", g.getMemberCount() + "", inline);
        b.addField("channels", g.getTextChannels().size() + "", inline);
        b.addField("voice channels", g.getVoiceChannels().size() + "", inline);
        b.addField("roles", g.getRoles().size() + "", inline);
        int size = g.getEmotes().size();
        String value = "";
        // At most five emotes are shown, followed by the total in brackets: with eight, five
        // mentions then [8]; with three, all three then [3]; with none, just 0.
        if (size > 5) {
            for (int i = 0; i < 5; i++) {
                value += " " + g.getEmotes().get(i).getAsMention();
            }
            value += "[" + size + "]";
        } else if (size > 0) {
            for (int i = 0; i < size; i++) {
                value += " " + g.getEmotes().get(i).getAsMention();
            }
            value += "[" + size + "]";
        } else {
            value += "" + size;
        }
        b.addField("emotes", value, inline);
        // The tier name is lowercased with underscores turned into spaces, so TIER_2 becomes tier
        // 2, followed by the boost count in brackets.
        b.addField("boosts", g.getBoostTier().toString().toLowerCase().replace("_", " ") + " [" + g.getBoostCount() + "boosts]", inline);
        // the LONG style includes a time zone, which an offset alone does not give, so the time is
        // formatted as a zoned time at its offset
        b.addField("created", g.getTimeCreated().toZonedDateTime().format(this.formatter), inline);
        // Uses the bot's own member, so this is when the bot joined the guild, not the caller.
        b.addField("joined", self.getTimeJoined().toZonedDateTime().format(this.formatter), inline);
        b.setColor(op.color);
        if (g.getBannerUrl() != null)
            b.setImage(g.getBannerUrl());

        return b.build();
    }
    
}
