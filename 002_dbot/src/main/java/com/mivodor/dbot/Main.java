package com.mivodor.dbot;

import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.coins.triggers.RobTrigger;
import com.mivodor.dbot.commands.AvatarCommand;
import com.mivodor.dbot.commands.CommandController;
import com.mivodor.dbot.commands.CustomCommandCommand;
import com.mivodor.dbot.commands.EmojiCommand;
import com.mivodor.dbot.commands.ProfileCommand;
import com.mivodor.dbot.commands.RestImageActionCommand;
import com.mivodor.dbot.commands.RestImageCommand;
import com.mivodor.dbot.commands.ServerInfoCommand;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the bot from the config file named on the command line ("config.json" by default) and
 * registers the commands and modules that the bot itself does not register.
 */
public class Main {

	private static CustomBot bot;

	public static void main(String[] args) throws Exception {
		// The first argument, if any, names the config file.
		File config = new File(args.length > 0 ? args[0] : "config.json");
		bot = CustomBot.fromJSON(config);

		CommandController commands = bot.getCommandController();
		commands.addCommand(new AvatarCommand());
		commands.addCommand(new ProfileCommand());
		commands.addCommand(new ServerInfoCommand());
		commands.addCommand(new EmojiCommand());
		// Gets the controller so that user-defined commands can be registered with it.
		commands.addCommand(new CustomCommandCommand(commands));

		// Each entry: name, title, endpoint, and for an action command the action text ("%s hugs %s").
		JSONArray rest = bot.getConfig().optJSONArray("rest_commands");
		// The "rest_commands" key is optional.
		if (rest != null) {
			for (int i = 0; i < rest.length(); i++) {
				JSONObject c = rest.getJSONObject(i);
				// The key "action" chooses the command type. A missing name, title or endpoint
				// throws JSONException and stops startup.
				if (c.has("action")) {
					commands.addCommand(new RestImageActionCommand(c.getString("name"), c.getString("title"), c.getString("endpoint"), c.getString("action")));
				} else {
					commands.addCommand(new RestImageCommand(c.getString("name"), c.getString("title"), c.getString("endpoint")));
				}
			}
		}

		CoinController coins = CoinController.autoLoad(bot);
		// Without a triggers manager the rob trigger is skipped.
		if (coins.getTriggersManager() != null) {
			coins.getTriggersManager().addGlobalTrigger(RobTrigger.create());
		}
	}

	/**
	 * The bot started by main, or null before it has logged in.
	 */
	public static CustomBot getBot() {
		return bot;
	}
}
