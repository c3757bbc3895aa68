/*
 * Image command that also needs a mention, filling its action format with the invoker's mention
 * then the first mentioned member's; with no mention it sends usage and throws CommandFail.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class RestImageActionCommand extends RestImageCommand {

    private String action;

    public RestImageActionCommand(String name, String title, String endpoint, String action) {
        super(name, title, endpoint);
        this.setCommandDetails(CommandDetails.from(name, title, name + " @user", "fun"));
        this.action = action;
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot b, String[] args) throws CommandFail {
        if (e.getMessage().getMentionedMembers().size() > 0) {
            String url = this.getUrl();
            // For an action of "%s hugs %s", A mentioning B gets "@A hugs @B" under the title,
            // with the fetched image.
            b.sendMessage(e, this.title, String.format(this.action, e.getMember().getAsMention(), e.getMessage().getMentionedMembers().get(0).getAsMention()), url);
        } else {
            this.sendUsage(e, b);
        }
    }
    
}
