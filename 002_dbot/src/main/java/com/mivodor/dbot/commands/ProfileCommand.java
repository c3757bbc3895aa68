/*
 * Shows a profile embed for the first mentioned user, or for the author when there is no argument
 * or it names no user. The user is looked up as a member of the current guild; if that succeeds
 * the embed adds guild data such as join time, nickname and voice state, and if it fails only the
 * account fields are shown.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class ProfileCommand extends DetailedCommand {

    /**
     * MEDIUM localized style needs no time zone, so the times below can be formatted after
     * dropping their offset.
     */
    private DateTimeFormatter formatter;
    
    public ProfileCommand() {
        this.formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM);

        this.setCommandDetails(CommandDetails.from("profile,whois", "View someone's profile", "profile @[user]", "utility"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot op, String[] args) {
        User t;
        if (args.length > 0) {
            Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0], e.getJDA());
            if (mentionToUser.isPresent())
                t = mentionToUser.get();
            else
                t = e.getAuthor();
        } else
            t = e.getAuthor();

        // The failure callback covers a user who cannot be fetched as a member of this guild and
        // sends the user-only profile instead.
        e.getGuild().retrieveMember(t).queue((target) -> {
            e.getChannel().sendMessageEmbeds(getProfile(target)).queue();
        }, (fail) -> {
            e.getChannel().sendMessageEmbeds(getProfile(t)).queue();
        });
    }

    public MessageEmbed getProfile(Member m) {
        EmbedBuilder b = new EmbedBuilder();

        b.setTitle(m.getUser().getAsTag());
        b.setThumbnail(m.getUser().getEffectiveAvatarUrl());

        // inline true lets the fields sit side by side.
        boolean inline = true;
        b.addField("id", m.getId(), inline);
        b.addField("status", m.getOnlineStatus().toString(), inline);
        b.addField("created", m.getUser().getTimeCreated().toLocalDateTime().format(this.formatter), inline);
        b.addField("joined", m.getTimeJoined().toLocalDateTime().format(this.formatter), inline);
        // The member's colour comes from its roles.
        b.setColor(m.getColor());
        b.addField("nickname", m.getEffectiveName(), inline);
        b.addField("server deafened", m.getVoiceState().isGuildDeafened() ? "Yes" : "No", inline);
        b.addField("server muted", m.getVoiceState().isGuildMuted() ? "Yes" : "No", inline);

        return b.build();
    }

    /**
     * User-only variant with just the tag, avatar, id and creation time, none of which need guild
     * membership.
     */
    public MessageEmbed getProfile(User m) {
        EmbedBuilder b = new EmbedBuilder();

        b.setTitle(m.getAsTag());
        b.setThumbnail(m.getEffectiveAvatarUrl());

        boolean inline = true;
        b.addField("id", m.getId(), inline);
        b.addField("created", m.getTimeCreated().toLocalDateTime().format(this.formatter), inline);

        return b.build();
    }
    
}
