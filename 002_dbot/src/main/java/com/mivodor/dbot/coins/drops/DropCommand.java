/*
 * Lets a member turn their own coins into a drop in the current channel, taking the guild balance
 * from the CoinController that the given DropsController holds.
 */
package com.mivodor.dbot.coins.drops;

import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.coins.GuildCoinManager;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.commands.CommandFail;
import com.mivodor.dbot.commands.DetailedCommand;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class DropCommand extends DetailedCommand {
	private CoinController coinController;
	private DropsController dropsController;
	
	public DropCommand(DropsController dropsController) {
		super();
		setCommandDetails(CommandDetails.from("drop", "Drop money into the current channel", "drop [amount]"));
		this.dropsController = dropsController;
		coinController = dropsController.getCoinController();
	}
	
	@Override
	public void execute(MessageReceivedEvent e, CustomBot b, String[] args) throws CommandFail {
		GuildCoinManager g = coinController.getGuildManager(e.getGuild());
		
		// With no argument the drop is worth one coin.
		long amount = 1;
		
		if (args.length > 0) amount = CoinController.fromAmount(args[0]);
		
		// Only a positive amount the author can cover is accepted; zero, negative or too large an
		// amount gets the error reply and a CommandFail.
		if (amount > 0 && g.getCoins(e.getAuthor()) >= amount) {
			// Coins leave the author's balance before the drop is posted, so they are gone even if
			// nobody picks the drop up.
			g.removeCoins(e.getAuthor(), amount);
			
			dropsController.spawnDrop(e.getTextChannel(), amount);
		}
		else {
			b.sendMessage(e, ":x: You haven't got enough!");
			throw new CommandFail();
		}
	}
	
}
