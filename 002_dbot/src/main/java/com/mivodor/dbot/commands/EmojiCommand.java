/*
 * Replies to a message with the image URL of each custom emote it contains, one message per emote,
 * or with an error when it has none.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import java.util.List;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Emote;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.requests.RestAction;

public class EmojiCommand extends DetailedCommand {

    public EmojiCommand() {
        this.setCommandDetails(CommandDetails.from("emote,emoji,hugeemoji,hugemoji,bigemote,bigemoji,hugeemote,expandemote,largeemote,largeemoji,", "Show's a large form of an emote", "emote :emote:", "utility"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot op, String[] args) {
        List<Emote> emotes = e.getMessage().getEmotes();
        if (emotes.size() > 0) {
            // RestAction.allOf joins the sends into one action, so a single queue() submits them
            // all; two emotes yield two image-link messages.
            RestAction.allOf(emotes.stream()
                                    .map((emote) -> {
                                        return e.getChannel().sendMessage(emote.getImageUrl());
                                    }).collect(Collectors.<RestAction<Message>>toList()))
                        .queue();
        } else {
            op.sendMessage(e, ":x: no emotes found!");
        }
    }
    
}
