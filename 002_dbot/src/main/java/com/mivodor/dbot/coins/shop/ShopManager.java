/*
 * Keeps each guild's role shop in one JSON object, loaded from shops.json in the bot's data
 * directory and written back by save. Registers itself as a JDA listener and adds the shop command
 * plus a buy command. buy resolves a role by name or by its position across all pages, checks that
 * it is for sale and affordable, and takes coins only after the role grant succeeds. Open shop
 * menus are tracked by message id with their owner. Reactions from that owner turn pages by
 * re-rendering the embed through updateShopPage, whose footer carries the page number the reaction
 * handler reads back.
 */
package com.mivodor.dbot.coins.shop;

import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.coins.GuildCoinManager;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.message.react.MessageReactionAddEvent;
import net.dv8tion.jda.api.exceptions.PermissionException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.json.JSONObject;

public class ShopManager extends ListenerAdapter{

	/**
	 * Separates each role mention from its price in a listed line.
	 */
	private static String divider = "┊";
	private CoinController cc;
	
	/**
	 * Nested as guild id to page name to role id to price. getShop hands out live sub-objects, so
	 * callers' edits change this object directly and persist on the next save.
	 */
	private JSONObject shops;
	// message id of an open shop menu -> id of the user who opened it
	private HashMap<String, String> shopMenus = new HashMap<String, String>();
	private File save;
	
	public ShopManager(CoinController cc) {
		super();
		this.cc = cc;
		cc.getBot().getClient().addEventListener(this);
		
		// Protected factory, so a subclass can supply its own ShopCommand.
		ShopCommand detailedCommand = makeShopCommand();
		cc.getBot().getCommandController().addCommand(detailedCommand);
		cc.getBot().getCommandController().addCommand(
				CommandDetails.from("buy", true), 
				(e,b,args)->{
					String role = String.join(" ", args);
					if(role.length()>0) {
						// The name lookup ignores case, and the first match wins when several
						// roles share a name.
						List<Role> rolesByName = e.getGuild().getRolesByName(role, true);
						Role r;
						if(rolesByName.isEmpty()) {
							// A number is treated as a 0-based position across all pages in
							// iteration order. For example, with pages of 2 and 3 roles, 3 picks
							// the second role on the second page.
							if(PeelingUtils.isInteger(role)) {
								int roleNumber = Integer.parseInt(role);
								r = getRole(e.getGuild(),roleNumber);
								if(r==null) {
									b.sendMessage(e, ":x: that role was not found!");
									return;
								}
							}else{
								b.sendMessage(e, ":x: that role was not found!");
								return;
							}
						}else{
							r = rolesByName.get(0);
						}
						
						// The price comes from the first page that lists the role.
						if(hasRole(r)) {
							long price = getPrice(r);
							if(e.getMember().getRoles().contains(r)) {
								b.sendMessage(e, ":exclamation: you already own this role.");
							}else{
								GuildCoinManager guildManager = cc.getGuildManager(e.getGuild());
								User author = e.getAuthor();
								if(guildManager.getCoins(author)>=price) {
									// Paid only once the role is given; a role the bot may not give costs nothing.
									try {
										e.getGuild().addRoleToMember(e.getMember(), r).queue(done -> {
											guildManager.removeCoins(author, price);
											b.sendMessage(e, ":white_check_mark: role purchased");
										}, fail -> b.sendMessage(e, ":x: this role could not be given!"));
									} catch (PermissionException ex) {
										b.sendMessage(e, ":x: this role could not be given!");
									}
								}else{
									b.sendMessage(e, ":x: you cannot afford this role!");
								}
							}
						}else{
							b.sendMessage(e, ":x: this role isn't for sale!");
						}
					}else{
						b.sendMessage(e, ":x: please specify a role");
					}
				});
		
		// Loading runs last, so shops stays null until this point.
		save = new File(cc.getBot().getDatadir(),"shops.json");
		load();
	}

	protected ShopCommand makeShopCommand() {
		return new ShopCommand(this);
	}

	@Override
	public void onMessageReactionAdd(MessageReactionAddEvent e) 
	{
		// Skips the bot's own reactions, such as the three it adds to each new menu.
		if(!e.getUser().equals(e.getJDA().getSelfUser())) 
		{
			boolean has = false;
			// Matches only when this message id is registered to the reacting member; reactions
			// from anyone else are left in place.
			for(String id: shopMenus.keySet()) 
			{
				if(id.equals(e.getMessageId()) && shopMenus.get(id).equals(e.getMember().getId()))
				{
					has = true;
				}
			}
			if(has) {
				e.getChannel().retrieveMessageById(e.getMessageId()).queue(message->{
					if(message!=null) 
					{

						JSONObject shop = getShop(e.getGuild());
						// A message without an embed, such as one still reading "Loading...", is
						// ignored.
						if( message.getEmbeds().size()>0) {
							MessageEmbed messageEmbed = message.getEmbeds().get(0);
							// current page number is read back from the "Page N of M" footer
							int index = Integer.parseInt(messageEmbed.getFooter().getText().split(" ")[1].split("/")[0])-1 %shop.keySet().size();
							if(isCloseEmote(e)) {
								closeShopMenu(e);
							}else if(isLeftEmote(e)) {
								leftShopMenu(e, message, index);
							}else if(isRightEmote(e)) {
								rightShopMenu(e, message, index);
							}else {
								// Any other emoji is removed and changes nothing.
								e.getReaction().removeReaction(e.getUser()).queue();
							}
						}
					}else {
						e.getReaction().removeReaction(e.getUser()).queue();
					}
				});
			}
		}
	}
	
	protected boolean isRightEmote(MessageReactionAddEvent e) 
	{
		if (e.getReactionEmote().isEmoji() && e.getReactionEmote().getEmoji().equals("➡")) {return true;}
		return false;
	}

	protected boolean isLeftEmote(MessageReactionAddEvent e) 
	{
		if (e.getReactionEmote().isEmoji() && e.getReactionEmote().getEmoji().equals("⬅")) {return true;}
		return false;
	}

	protected boolean isCloseEmote(MessageReactionAddEvent e) 
	{
		if (e.getReactionEmote().isEmoji() && e.getReactionEmote().getEmoji().equals("❌")) {return true;}
		return false;
	}

	private void rightShopMenu(MessageReactionAddEvent e, Message message, int index) {
		// The index may pass the last page; getPageName and the footer both wrap it.
		updateShopPage(message, index+1);
		e.getReaction().removeReaction(e.getUser()).queue();
	}

	private void leftShopMenu(MessageReactionAddEvent e, Message message, int index) {
		updateShopPage(message, index-1);
		e.getReaction().removeReaction(e.getUser()).queue();
	}

	private void closeShopMenu(MessageReactionAddEvent e) {
		e.getChannel().deleteMessageById(e.getMessageId()).queue();
		// Dropping the id stops later reactions on the deleted message from matching.
		shopMenus.remove(e.getMessageId());
	}

	/**
	 * Saves the shops.
	 */
	public void save() {
		PeelingUtils.saveJSONPretty(save, shops);
	}
	
	/**
	 * Loads the shops from a save
	 */
	public void load() {
		// Replaces the whole object, discarding any edits that were not saved.
		shops = PeelingUtils.loadJSON(save);
	}
	
	/**
	 * Returns the shop object of a guild, creating it if required.
	 * @return
	 */
	public JSONObject getShop(Guild g) {
		// A new guild entry exists only in memory until the next save.
		if(!shops.has(g.getId())) {
			shops.put(g.getId(), new JSONObject());
		}
		return shops.getJSONObject(g.getId());
	}
	
	/**
	 * add a new shop page if required
	 * @param shop
	 * @param name
	 * @return
	 */
	public JSONObject getPage(JSONObject shop, String name) {
		if(!shop.has(name)) {
			shop.put(name, new JSONObject());
		}
		return shop.getJSONObject(name);
	}

	/**
	 * Wraps the index into range. With 3 pages, -1 becomes 2 and 4 becomes 1.
	 */
	public String getPageName(JSONObject shop, int index) {
		String[] names = JSONObject.getNames(shop);
		if(index<0) {
			index+=names.length;
		}
		index=index%names.length;
		return names[index];
	}
	
	/**
	 * gets the index of a page name
	 * @param shop
	 * @param name
	 * @return
	 */
	public int getIndex(JSONObject shop, String name) 
	{
		// Returns the position in getNames order, or -1 if the name is absent.
		String[] names = JSONObject.getNames(shop);
		int index = 0;
		for(String key:names) {
			if(key.equals(name)) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Adds an item to the shop.
	 * @param r
	 * @param pageName
	 * @param price
	 */
	public void addProduct(Role r, String pageName, long price) {
		JSONObject shop = getShop(r.getGuild());
		JSONObject page = getPage(shop, pageName);		
		// Replaces any price the role already had on this page; entries for the role on other
		// pages stay.
		page.put(r.getId(), price);
		save();
	}
	

	
	/**
	 * gets the price from the shop, returns 0 if nothing is found.
	 * @param r
	 * @return
	 */
	public long getPrice(Role r) {
		JSONObject shop = getShop(r.getGuild());
		for(String pageName:shop.keySet()) {
			JSONObject page = getPage(shop, pageName);
			if(page.has(r.getId())) {
				return page.getLong(r.getId());
			}
		}
		// A 0 here looks the same as a free role, so buy checks hasRole first.
		return 0;
		
	}
	
	/**
	 * Checks if the guild's shop sells the specified role.
	 * @param r
	 * @return
	 */
	public boolean hasRole(Role r) 
	{
		JSONObject shop = getShop(r.getGuild());
		for(String pageName:shop.keySet())	
		{
			JSONObject page = getPage(shop, pageName);
			if(page.has(r.getId())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets a role from an index.
	 * @param index
	 * @return
	 */
	public Role getRole(Guild g, int index) {
		JSONObject shop = getShop(g);
		int i=0;
		for(String pageName:shop.keySet())	
		{
			JSONObject page = getPage(shop, pageName);
			for(String roleid:page.keySet()) {
				if(index==i) {
					// This is null if the stored role id no longer exists in the guild.
					return g.getRoleById(roleid);
				}
				i++;
			}
		}
		return null;
	}
	
	/**
	 * returns a list of all of the role id's
	 * @param g
	 * @return
	 */
	public List<String> getRoleList(Guild g)
	{
		JSONObject shop = getShop(g);
		List<String> roleIds = new ArrayList<String>();
		for(String pageName:shop.keySet())	
		{
			JSONObject page = getPage(shop, pageName);
			for(String roleid:page.keySet()) {
				roleIds.add(roleid);
			}
		}
		return roleIds;
	}
	
	public void updateShopPage(Message message, int index) {
		Guild guild = message.getGuild();
		JSONObject shop = getShop(guild);
		String pagename = getPageName(shop, index);
		JSONObject page = getPage(shop, pagename);
		StringBuilder description = new StringBuilder();
		// The buy hint shows this guild's own command prefix.
		description.append("Use `"+cc.getBot().getPrefixManager().getPrefix(guild)+"buy <name>` to purchase!\n\n**Roles**\n");
		for(String role: page.keySet()) {
			Role roleById = guild.getRoleById(role);
			String name;
			if(roleById!=null) {
				name =roleById.getAsMention();
			}else{
				// Roles that no longer exist are listed by their raw id.
				name=role;
			}
			String price = CoinController.amountToString(page.getLong(role));
			description.append(name+divider+"**"+price+"**");
			description.append("\n");
		}
		
		EmbedBuilder embedBuilder = new EmbedBuilder();
		embedBuilder.setTitle(pagename);
		embedBuilder.setColor(cc.getBot().color);
		// setDescription throws when the text exceeds JDA's embed description limit.
		try{
			embedBuilder.setDescription(description.toString());
		}catch(Exception e) {
			embedBuilder.setDescription("This page was too long to display!");
		}
		embedBuilder.setThumbnail(guild.getIconUrl());
		embedBuilder.setAuthor(guild.getName());
		// floorMod keeps the shown number between 1 and the page count; index -1 with 3 pages
		// shows "Page 3 of 3". onMessageReactionAdd reads the number back as the second
		// space-separated word.
		embedBuilder.setFooter("Page "+(Math.floorMod(index, shop.keySet().size())+1)+" of "+shop.keySet().size());
		message.editMessageEmbeds(embedBuilder.build()).queue();
	}
	
	
	

	public CoinController getCc() {
		return cc;
	}

	/**
	 * Returns the live map; ShopCommand adds new menus to it directly.
	 */
	public HashMap<String, String> getShopMenus() {
		return shopMenus;
	}

	public void setShopMenus(HashMap<String, String> shopMenus) {
		this.shopMenus = shopMenus;
	}
	
	
}
