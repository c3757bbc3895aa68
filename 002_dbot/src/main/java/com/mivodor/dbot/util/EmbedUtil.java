package com.mivodor.dbot.util;

import com.mivodor.dbot.CustomBot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.requests.restaction.MessageAction;

import org.json.JSONObject;

public class EmbedUtil{
	
	public static final String COLOR = "color";
	public static final String FOOTER = "footer";
	public static final String FOOTER_ICON = "footer_icon";
	public static final String DESCRIPTION = "description";
	public static final String THUMBNAIL = "thumbnail";
	public static final String TITLE_ICON = "title_icon";
	public static final String TITLE_TEXT = "title";
	public static final String CONTENT = "content";
	public static final String CHANNEL = "channel";
	public static final String IMAGE = "image";
	
	public static List<String> getQuestions() {
		//questions to ask and the responses that we want out of them
		ArrayList<String> questions = new ArrayList<>();
		questions.add("What would you like the **text** above the embed to be? (this is where any mentions will actually ping, use `none` for no text)");
		questions.add("What would you like the **title** text to be? (`none` for no text)");
		questions.add("What would you like the **title** icon to be? (send a url or `none` for no icon)");
		questions.add("What would you like the **thumbnail** icon to be? (`none` for no icon)");
		questions.add("What would you like the **description** of the embed to be? (Required)");
		questions.add("What would you like the **main image** to be? (send a url or `none` for no icon)");
		questions.add("What would you like the **footer text** to be?  (`none` for no text)");
		questions.add("What would you like the **footer icon** to be? (send a url or `none` for no icon)");
		questions.add("What would you like the **colour** of the embed to be? (please provide a hex value ie: `#32ffa3`) ");
		return questions;
	}

	/**
	 * ask the user a series of questions that will get answered and all of them will be stored into a json object which is passed to the
	 * callback when the questions are done
	 * @param e
	 * the event that is calling this method
	 * @param b
	 * the Custom bot that is calling this method. Used for sending error messages
	 * @param confirmation
	 * will the user be required to confirm their selections afterwards
	 * @param callback
	 * consumed method to execute when all questions done. Will always return the data object, taking into account confirmation
	 */
	public static void askQuestions(MessageReceivedEvent e, CustomBot b, boolean confirmation, Consumer<JSONObject> callback) {
		//this is the meat of the logic. This code is important if you want to change how questions are asked
		PeelingUtils.askQuestions(e, getQuestions(), (responses)->{
			// Answers are taken in the order of getQuestions, so the two lists must stay in step;
			// fewer than nine answers throws NoSuchElementException.
			Iterator<String> it = responses.iterator();
			
			JSONObject data = new JSONObject();
			
			data.put(CONTENT, it.next()); data.put(TITLE_TEXT, it.next()); data.put(TITLE_ICON, it.next());
			data.put(THUMBNAIL, it.next()); data.put(DESCRIPTION, it.next()); data.put(IMAGE, it.next());
			data.put(FOOTER, it.next()); data.put(FOOTER_ICON, it.next()); data.put(COLOR, it.next());
			
			try {
				if (confirmation) {
					// The question is only asked after the preview is posted, so the user sees the
					// embed first.
					sendMessageEmbed(e.getTextChannel(), e.getMember(), data, (message)->{
						PeelingUtils.askQuestion(e, "Is this ok?", (response)->{
							// A reply starting with "y" counts as yes, such as "yes" or "yep"; a
							// refusal such as "nay" does not.
							if (response.toLowerCase().startsWith("y")) {
								callback.accept(data);
							}else {
								b.sendMessage(e, "Embed Discarded!");
							}
						});
					});
				}else {
					callback.accept(data);
				}
			}catch (Exception ex){
				ex.printStackTrace();
				b.sendMessage(e, "There was an error with your entered data, please try again");
			}
		}, true);
	}
	
	public static void sendMessageEmbed(TextChannel c, Member member, JSONObject data) {
		MessageAction sendMessage = c.sendMessageEmbeds(createMessageEmbed(member, data));
		// Only the exact lowercase "none" is skipped here; conditionString also turns other
		// casings into an empty string.
		if (data.has(CONTENT) && !data.getString(CONTENT).equals("none")) {
			String s = conditionString(member, data.getString(CONTENT));
			sendMessage.content(s);
		}
		sendMessage.queue();
	}
	
	public static void sendMessageEmbed(TextChannel c, Member member, String string) {
		JSONObject data = PeelingUtils.loadJSON(string);
		MessageAction sendMessage = c.sendMessageEmbeds(createMessageEmbed(member, data));
		if (data.has(CONTENT) && !data.getString(CONTENT).equals("none")) {
			//if content is present and does not look like the string "none"
			String s = conditionString(member, data.getString(CONTENT));
			sendMessage.content(s);
		}
		sendMessage.queue();
	}
	
	public static void sendMessageEmbed(TextChannel c, Member member, JSONObject data, Consumer<Message> callback) {
		MessageAction sendMessage = c.sendMessageEmbeds(createMessageEmbed(member, data));
		if (data.has(CONTENT)) {
			String s = conditionString(member, data.getString(CONTENT));
			// Here the check runs after substitution and ignores case, unlike the two overloads
			// above.
			if (!s.toLowerCase().equals("none")) {
				sendMessage.content(s);
			}
		}
		sendMessage.queue(callback);
	}
	
	public static MessageEmbed createMessageEmbed(Member member, JSONObject data) {
		EmbedBuilder embedBuilder = new EmbedBuilder();
		String s;

		// This result is overwritten before use; content is sent as message text, not part of the
		// embed.
		if (data.has(CONTENT)) s = conditionString(member, data.getString(CONTENT));
		
		if (data.has(TITLE_TEXT)) {
			s = conditionString(member, data.getString(TITLE_TEXT));
			// A title of "none" becomes empty and is left out.
			if (s.length()>0) {
			    //if there is a title
				if (data.has(TITLE_ICON)) {
					String i = data.getString(TITLE_ICON);
					// The word "user" in any case swaps in the member's avatar, so member must be
					// non-null whenever an icon or image field says "user".
					if (i.equalsIgnoreCase("user"))
                        i = member.getUser().getEffectiveAvatarUrl();
					// Values not starting with "http", such as "none", fall back to a plain title
					// with no icon.
					if (!i.startsWith("http")) {
                        embedBuilder.setTitle(s);
					}else {
                        // An icon URL moves the title into the author line, which is the slot that
                        // holds an icon; the same URL is used as its link.
                        embedBuilder.setAuthor(s, i, i);
					}
				}else{
                    embedBuilder.setTitle(s);
				}
			}
		}
		
		if (data.has(THUMBNAIL)) {
			s = data.getString(THUMBNAIL);
			if (s.equalsIgnoreCase("user"))
				s = member.getUser().getEffectiveAvatarUrl();
			// Non-URL values, including "none", leave the thumbnail unset.
			if (s.startsWith("http")) embedBuilder.setThumbnail(s);
		}
		if (data.has(IMAGE)) {
			s = data.getString(IMAGE);
			if (s.equalsIgnoreCase("user"))
				s = member.getUser().getEffectiveAvatarUrl();
			if (s.startsWith("http")) embedBuilder.setImage(s);
		}
		if (data.has(DESCRIPTION)) {
			s = conditionString(member, data.getString(DESCRIPTION));
			// An empty description is skipped; an embed with nothing set fails to build.
			if (s.length()>0)
                embedBuilder.setDescription(s);
		}
		if (data.has(FOOTER)) {
			s = conditionString(member, data.getString(FOOTER));
			if (s.length()>0) {
				if (data.has(FOOTER_ICON)) {
					String i = data.getString(FOOTER_ICON);
					if (i.equalsIgnoreCase("user"))
						i = member.getUser().getEffectiveAvatarUrl();
					if (!i.startsWith("http")) {
                        embedBuilder.setFooter(s);
					}else {
                        embedBuilder.setFooter(s, i);
					}
				}else{
                    embedBuilder.setFooter(s);
				}
			}
		}
		
		if (data.has(COLOR)) {
			s = data.getString(COLOR);
			try {
				// A bad hex value only prints the error and leaves the default colour, so the
				// embed is still sent.
				Color hex2Rgb = PeelingUtils.hex2Rgb(s);
				embedBuilder.setColor(hex2Rgb);
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
		
		return embedBuilder.build();
	}
	
	public static String conditionString(Member member, String s) {
		// "none" in any case means no text, checked before substitution.
		if (s.equalsIgnoreCase("none")) return "";
		// Without a member no placeholders are filled, and the text is returned as given.
		if (member == null) return s;
		String asMention = member.getAsMention();
		int size = member.getGuild().getMemberCount();
		String place = PeelingUtils.getPlace(size);
		// "%count" gets the ordinal from getPlace while "%number" gets the bare count, e.g. 42
		// members gives "42" for "%number".
		return s.replace("%user", asMention).replace("%count", place).replace("%number", size+"");
	}
}
