/*
 * Runs the shop chat command. With no arguments it posts a paged menu of the guild's shop. With a
 * subcommand (add, remove, rmpage or rename) followed by a role or page name, it edits the guild's
 * shop data held by ShopManager. Each edit first checks PeelingUtils.canManageServer and is
 * persisted through ShopManager.save. add and rename collect further answers through an
 * EventWaiter made for that call, which is registered on the client and removed once the last
 * answer arrives.
 */
package com.mivodor.dbot.coins.shop;

import com.jagrosh.jdautilities.commons.waiter.EventWaiter;
import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.commands.DetailedCommand;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.ArrayList;
import java.util.Arrays;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

import org.json.JSONObject;

public class ShopCommand extends DetailedCommand{

	protected ShopManager shopManager;
	
	public ShopCommand(ShopManager shopManager) {
		super();
		this.shopManager = shopManager;
		// Registers the aliases "shop" and "store" and lists the command under
		// CoinController.CATEGORY.
		setCommandDetails(
				CommandDetails.from("shop,store",
								"lists all of the available items for sale",
								"shop [add/remove] @[role]",
								CoinController.CATEGORY));
	}

	@Override
	public void execute(MessageReceivedEvent e, CustomBot b, String[] args) {
		// A single argument matches no branch and does nothing, since every subcommand needs a
		// name after it.
		if(args.length==0) {
			// send shop menu
			JSONObject shop = shopManager.getShop(e.getGuild());
			// A shop without pages has nothing to show.
			if (shop.isEmpty()) {
				b.sendMessage(e, ":x: this shop has no pages yet!");
				return;
			}
			
			// Until the embed edit lands, ShopManager ignores reactions on this message, because
			// it reads the current page from the embed footer.
			b.sendMessageQueue(e, "Loading...", message -> 
			{
				addreactions(message);
				// Only the member who opened the menu can page it; ShopManager compares the
				// reacting member's id to this value.
				shopManager.getShopMenus().put(message.getId(), e.getAuthor().getId());
				shopManager.updateShopPage(message,0);
			});
			 
		}else if(args.length>1){
			if(args[0].equalsIgnoreCase("add")) {
				// add item to the shop
				add(e, b, args);
				
			}else if(args[0].equalsIgnoreCase("remove")) {
				remove(e, b, args);
				
			}else if(args[0].equalsIgnoreCase("rmpage")) {
				rmpage(e, b, args);

			}else if(args[0].equalsIgnoreCase("rename")) {
				rename(e, b, args);
			} 
		}
	}
	
	/**
	 * These emoji must match the ones checked by ShopManager's isLeftEmote, isRightEmote and
	 * isCloseEmote.
	 */
	protected void addreactions(Message message) 
	{
		message.addReaction("⬅").queue();
		message.addReaction("➡").queue();
		message.addReaction("❌").queue();
	}

	protected void add(MessageReceivedEvent e, CustomBot b, String[] args) {
		// Everything after the subcommand is rejoined with single spaces, so "shop add Gold
		// Member" looks up "Gold Member".
		String role = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		if (PeelingUtils.canManageServer(e.getMember()))
		{
			Role r = PeelingUtils.getRole(role, e.getGuild());
			if(r == null) {
				b.sendMessage(e, ":x: that role was not found!");
			}else{
				// Both questions below share this one waiter.
				EventWaiter waiter = new EventWaiter();
				b.getClient().addEventListener(waiter);
				PeelingUtils.ask_question(e, "How much should this cost?", waiter, new ArrayList<String>(), res->{
					// The price comes from CoinController.fromAmount applied to the raw reply
					// text.
					long fromAmount = CoinController.fromAmount(res.getMessage().getContentRaw());
					// The page name is taken as typed; addProduct creates a missing page, so a new
					// name makes a new page.
					PeelingUtils.ask_question(e, "Which page should this be on?", waiter, new ArrayList<String>(), res2->{
						String page = res2.getMessage().getContentRaw();
						b.getClient().removeEventListener(waiter);
						shopManager.addProduct(r, page, fromAmount);
						b.sendMessage(e, "Role added!");
					});
					
				});
			}
		}
	}
	
	/**
	 * Deletes the role from every page it appears on and reports how many entries went. It saves
	 * even when nothing was removed.
	 */
	protected void remove(MessageReceivedEvent e, CustomBot b, String[] args) {
		String role = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		if (PeelingUtils.canManageServer(e.getMember()))
		{
			// Found by mention or name, as in add.
			Role r = PeelingUtils.getRole(role, e.getGuild());
			if(r != null) {
				JSONObject shop = shopManager.getShop(e.getGuild());
				int i = 0; 
				// Only the page objects change inside this loop, not the shop key set being
				// iterated.
				for(String pageName:shop.keySet()) {
					JSONObject page = shop.getJSONObject(pageName);
					if(page.has(r.getId())) {
						page.remove(r.getId());
						i++;
					}
				}
				shopManager.save();
				b.sendMessage(e, "Removed "+i+" entries!");
				
			}else{
				b.sendMessage(e, ":x: that role was not found!");
			}
		}
	}

	protected void rmpage(MessageReceivedEvent e, CustomBot b, String[] args) {
		String page = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		if (PeelingUtils.canManageServer(e.getMember()))
		{
			JSONObject shop = shopManager.getShop(e.getGuild());
			// The page name must match exactly; all products on it are deleted with it.
			if(shop.has(page)) {
				shop.remove(page);
				shopManager.save();
				b.sendMessage(e, "Removed the whole page "+page+"!");
			}else{
				b.sendMessage(e, ":x: Page not found!");
			}
		}
	}

	protected void rename(MessageReceivedEvent e, CustomBot b, String[] args) {
		String page = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
		if (PeelingUtils.canManageServer(e.getMember()))
		{
			JSONObject shop = shopManager.getShop(e.getGuild());
			if(shop.has(page)) {
				// The page object is captured before the question so it can be reinserted under
				// the new name.
				JSONObject jsonObject = shop.getJSONObject(page);
				EventWaiter waiter = new EventWaiter();
				b.getClient().addEventListener(waiter);
				PeelingUtils.ask_question(e, "What should this page be renamed to?", waiter, new ArrayList<String>(), res->{
					b.getClient().removeEventListener(waiter);
					// Removed before the new name is stored, so answering the current name keeps the page.
					shop.remove(page);
					// An answer naming another existing page replaces that page's contents with
					// this one.
					shop.put(res.getMessage().getContentRaw(), jsonObject);
					shopManager.save();
					b.sendMessage(e, "Renamed page "+page+" to "+res.getMessage().getContentRaw()+"!");
				});
			}else{
				b.sendMessage(e, ":x: Page not found!");
			}
		}
	}

}
