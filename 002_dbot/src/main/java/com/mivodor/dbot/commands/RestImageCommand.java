/*
 * Sends its title with an image URL fetched, on each call, from the JSON its endpoint returns.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.util.PeelingUtils;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class RestImageCommand extends DetailedCommand {

    protected String endpoint;
    protected String name;
    protected String title;
    private final static String fallbackUrl = "https://bot.example/pfp/avatar.png";

    public RestImageCommand(String name, String title, String endpoint) {
        this.name = name;
        this.title = title;
        this.endpoint = endpoint;
        this.setCommandDetails(CommandDetails.from(name, title, name, "fun"));
    }

    @Override
    public void execute(MessageReceivedEvent e, CustomBot b, String[] args) throws CommandFail {
        String url = this.getUrl();

        b.sendMessage(e, this.title, "", url);
    }

    protected String getUrl() {
        try {
            // A response without a url field yields the fixed fallback image; any failure while
            // fetching or parsing is printed and the endpoint itself is returned as the URL.
            return PeelingUtils.loadJSON(PeelingUtils.getHTTP(this.endpoint)).optString("url", fallbackUrl);
        } catch (Exception e1) {
            e1.printStackTrace();
            return this.endpoint;
        }
    }
}
