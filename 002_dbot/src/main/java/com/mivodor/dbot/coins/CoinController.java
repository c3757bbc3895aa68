/*
 * Runs the guild economy: it reads the "economy" config, registers the balance, reset,
 * leaderboard, pay, generate and optional gamble commands, and keeps one GuildCoinManager per
 * guild, all backed by the single currency.db file under the bot's data directory. Construction
 * does everything in one pass: config prefix and suffix, optional shop and drops managers, command
 * registration, a manager for each guild JDA currently holds, then the optional triggers manager.
 * Command handlers reach balances only through getGuildManager, which also creates a manager on
 * first use for guilds it has not seen. The static amountToString and fromAmount convert between
 * stored long balances and short text such as "2.5b".
 */
package com.mivodor.dbot.coins;

import com.jagrosh.jdautilities.commons.waiter.EventWaiter;
import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.drops.DropsController;
import com.mivodor.dbot.coins.shop.ShopManager;
import com.mivodor.dbot.coins.triggers.TriggersManager;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoinController {

	private CustomBot bot;

	private File storage;
	private File guildsDir;
	private List<GuildCoinManager> guilds;

	private JDA jda;

	private ShopManager shopManager;
	private TriggersManager triggersManager;

	/**
	 * Static, so shared by every instance and by the static amountToString; the constructor
	 * overwrites them only when the config names them, otherwise an earlier value stays.
	 */
	public static String prefix = "";
	public static String suffix = "";

	/**
	 * Replaced by the config's "economy" object when present; the balance command reads its
	 * "new_bal" flag.
	 */
	private JSONObject globalconfig = new JSONObject();
	private JSONArray enabledModules = new JSONArray();

	private DropsController dropsController;

	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;
	private File database;

	public static String CATEGORY = "economy";

	/**
	 * Enabled modules come from the "modules" array inside the config's "economy" object; when
	 * either is absent the list is empty, so only the always-registered commands (balance, reset,
	 * top, pay, generate) exist, with no shop, drops, gamble or triggers.
	 */
	public static CoinController autoLoad(CustomBot bot) {
		JSONObject cfg;
		JSONArray modules = new JSONArray();
		if (bot.getConfig().has("economy")) {
			cfg = bot.getConfig().getJSONObject("economy");
			if (cfg.has("modules")) {
				modules = cfg.getJSONArray("modules");
			}
		}
		return new CoinController(bot, modules);
	}

	/**
	 * Same as autoLoad but with modules given as plain strings, copied into a JSONArray so
	 * isEnabled can match them.
	 */
	public static CoinController loadModules(CustomBot bot, List<String> modules) {
		JSONArray json = new JSONArray();
		for (String s : modules) {
			json.put(s);
		}
		return new CoinController(bot, json);
	}

	public CoinController(CustomBot bot, JSONArray modules) {

		this.bot = bot;
		this.jda = bot.getClient();

		// globalconfig stays empty when the config has no "economy" object, so the balance
		// command's optBoolean call gives false.
		if (bot.getConfig().has("economy")) {
			this.globalconfig = bot.getConfig().getJSONObject("economy");
			if (globalconfig.has("prefix")) {
				prefix = globalconfig.getString("prefix");
			}
			if (globalconfig.has("suffix")) {
				suffix = globalconfig.getString("suffix");
			}
		}

		this.enabledModules = modules;

		this.storage = new File(bot.getDatadir(), "economy");
		this.guildsDir = new File(storage, "guilds");
		this.database = new File(storage, "currency.db");

		this.guilds = new ArrayList<>();

		// Shop and drops managers are built before the commands are registered and the guild
		// managers loaded; the triggers manager is built last, after every current guild has a
		// GuildCoinManager.
		if (this.isEnabled("shop")) {
			this.shopManager = new ShopManager(this);
		}

		if (this.isEnabled("drops") || this.isEnabled("drop")) {
			this.dropsController = new DropsController(this);
		}

		this.initialiseCommands();
		this.loadAll();

		if (this.isEnabled("triggers")) {
			this.triggersManager = new TriggersManager(bot, this);
		}
	}

	/**
	 * Matches each entry with equals, so an entry "all" turns on every module and non-string
	 * entries never match; an empty list enables nothing.
	 */
	public boolean isEnabled(String module) {
		for (Object o : this.enabledModules) {
			if (o.equals(module) || o.equals("all")) return true;
		}
		return false;
	}

	public void initialiseCommands() {

		// An argument that resolves to a user shows that user's balance; one that does not resolve
		// falls back to the author instead of giving an error.
		bot.getCommandController().addCommand(
				CommandDetails.from("balance,bal,money,e,economy,$,\u00a3,\u20ac,chakra",
						"Show your current balance", "bal [@user]", CATEGORY),
				(e, op, args) -> {
					User u = e.getAuthor();
					if (args.length > 0) {
						Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0],
								e.getJDA());
						if (mentionToUser.isPresent()) {
							u = mentionToUser.get();
						}
					}

					GuildCoinManager guildManager = this.getGuildManager(e.getGuild());
					long coins = guildManager.getCoins(u);
					String amountToString = CoinController.amountToString(coins);
					// The wording is "You have" only when the resolved user is the author object
					// itself.
					String start = u == e.getAuthor() ? "You have" : u.getAsMention() + " has";
					String desc = start + " **" + amountToString + "**";

					// optBoolean gives false when "new_bal" is absent or not a boolean, so the
					// plain text reply is the default; the embed form adds the guild name, the
					// user's avatar and the message time.
					if (this.globalconfig.optBoolean("new_bal")) {
						EmbedBuilder embedBuilder = new EmbedBuilder();
						embedBuilder.setTimestamp(e.getMessage().getTimeCreated());
						embedBuilder.setThumbnail(u.getEffectiveAvatarUrl());
						embedBuilder.setTitle(e.getGuild().getName());
						embedBuilder.setDescription(desc);
						e.getTextChannel().sendMessageEmbeds(embedBuilder.build()).queue();
					} else {
						op.sendMessage(e, desc);
					}
				});

		bot.getCommandController().addCommand(
				CommandDetails.from("reset",
						"Reset someone's balance", "reset [@user]", CATEGORY),
				(e, op, args) -> {
					// Only members passing canManageServer may reset; a missing or unresolved
					// mention ends the command with no reply.
					if (PeelingUtils.canManageServer(e.getMember())) {
						if (args.length > 0) {
							Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0],
									e.getJDA());
							if (mentionToUser.isPresent()) {
								User u = mentionToUser.get();
								GuildCoinManager guildManager = this.getGuildManager(e.getGuild());

								// A fresh waiter is registered on every reset request, so each
								// confirmation gets its own listener; the answer removes it.
								EventWaiter waiter = new EventWaiter();
								op.getClient().addEventListener(waiter);
								PeelingUtils.ask_question(e,
										"You are about to reset " + u.getAsMention()
												+ "'s balance ~ type `confirm` to proceed",
										waiter, new ArrayList<>(), res -> {
											op.getClient().removeEventListener(waiter);
											// Only the exact, case-sensitive text confirm zeroes
											// the balance; any other answer cancels.
											if (res.getMessage().getContentRaw().equals("confirm")) {
												guildManager.setCoins(u, 0);
												op.sendMessage(e,
														"Reset " + u.getAsMention() + "'s balance!");
											} else {
												op.sendMessage(e, "Canceled!");
											}
										});

							}
						}
					} else {
						op.sendNoPerms(e);
					}
				});

		bot.getCommandController().addCommand(
				CommandDetails.from("richest,top,lb",
						"Show the richest members", "top", CATEGORY),
				(e, op, args) -> {
					GuildCoinManager guildManager = this.getGuildManager(e.getGuild());
					// getRichest answers asynchronously once the guild's members load, so the
					// leaderboard is built and sent inside its callback.
					guildManager.getRichest((richest) -> {
						StringBuilder leaderboard = new StringBuilder();
						// AtomicInteger gives the lambda a mutable counter; it counts every member
						// but only the first ten, already sorted richest first, are appended, as
						// lines like "1] **name** -> 1,000".
						AtomicInteger i = new AtomicInteger(0);
						int max = 10;
						richest.forEach((u) -> {
							if (i.incrementAndGet() <= max) {
								leaderboard.append(i.get());
								leaderboard.append("] ");
								leaderboard.append("**" + u.getName() + "**");
								leaderboard.append(" -> ");
								leaderboard.append(amountToString(guildManager.getCoins(u)));
								leaderboard.append("\n");
							}
						});
						op.sendMessage(e, e.getGuild().getName() + "'s best", leaderboard.toString());
					});
				});

		// Registered only when the "gamble" module is enabled.
		if (this.isEnabled("gamble")) {
			bot.getCommandController().addCommand(
					CommandDetails.from("gamble,flip,bf,bet,betflip",
							"Flip a coin for double or nothing", "flip [bet]", CATEGORY),
					(e, op, args) -> {
						GuildCoinManager g = this.getGuildManager(e.getGuild());
						String usageString = ":x: **USAGE** `" + op.getPrefixManager().getPrefix(e.getGuild())
								+ "flip [amount]`";
						long amount = 0;
						if (args.length > 0) {
							// "all" stakes the whole balance and "half" uses long division, so 7
							// coins stake 3; any other text goes through fromAmount, which yields
							// 0 for unreadable input.
							if (args[0].equalsIgnoreCase("all")) {
								amount = g.getCoins(e.getAuthor());
							} else if (args[0].equalsIgnoreCase("half")) {
								amount = (long) Math.floor(g.getCoins(e.getAuthor()) / 2);
							} else {
								amount = CoinController.fromAmount(args[0]);
							}
							// A zero stake, from an empty balance or unreadable amount, or one
							// above the balance, gets the same not-enough reply and changes
							// nothing.
							if (amount > 0 && g.getCoins(e.getAuthor()) >= amount) {
								// Heads needs a draw above 0.53, so about 47% of flips win and add
								// the stake; otherwise the stake is removed.
								if (Math.random() > 0.53) {
									g.addCoins(e.getAuthor(), amount);
									op.sendMessage(e, "It's heads! You won **" + CoinController.amountToString(amount)
											+ "**");
								} else {
									g.removeCoins(e.getAuthor(), amount);
									op.sendMessage(e, "It's tails! You lost **" + CoinController.amountToString(amount)
											+ "**");
								}
							} else {
								op.sendMessage(e, ":x: You haven't got enough!");
							}
						} else {
							op.sendMessage(e, usageString);
						}
					});
		}

		bot.getCommandController().addCommand(
				CommandDetails.from("pay,give,send",
						"Send money to another user", "pay [@user] [amount]", CATEGORY),
				(e, op, args) -> {
					GuildCoinManager g = this.getGuildManager(e.getGuild());
					String usageString = ":x: **USAGE** `" + op.getPrefixManager().getPrefix(e.getGuild())
							+ "pay @user [amount]`";

					User target = null;
					long amount = 0;

					// The mention may come first or second, the other argument being the amount,
					// and further arguments are ignored; if neither resolves to a user the usage
					// text is sent.
					if (args.length >= 2) {
						Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0],
								e.getJDA());
						if (mentionToUser.isPresent()) {
							target = mentionToUser.get();
							amount = CoinController.fromAmount(args[1]);
						} else {
							mentionToUser = PeelingUtils.mentionToUser(args[1], e.getJDA());
							if (mentionToUser.isPresent()) {
								target = mentionToUser.get();
								amount = CoinController.fromAmount(args[0]);
							} else {
								op.sendMessage(e, usageString);
								return;
							}
						}

						// The sender must hold at least the amount; an unreadable amount parses to
						// 0 and also gets the not-enough reply. Paying oneself removes and then
						// re-adds the amount, leaving the balance unchanged.
						if (amount > 0 && g.getCoins(e.getAuthor()) >= amount) {
							if (target != null) {
								if (amount != 0) {
									g.transferCoins(e.getAuthor(), target, amount);
									op.sendMessage(e, "You gave " + target.getAsMention() + " **"
											+ CoinController.amountToString(amount) + "**");
								}
							}
						} else {
							op.sendMessage(e, ":x: You haven't got enough!");
						}

					} else {
						op.sendMessage(e, usageString);
					}
				});

		bot.getCommandController().addCommand(
				CommandDetails.from("generate",
						"Add money to a user's balance", "generate [amount] [@user]", CATEGORY),
				(e, op, args) -> {
					// Server managers only; coins are added without being taken from anyone. With
					// two arguments the mention may be in either position.
					if (PeelingUtils.canManageServer(e.getMember())) {
						GuildCoinManager g = this.getGuildManager(e.getGuild());
						String usageString = ":x: **USAGE** `,generate [amount] @[user]`";

						User target = e.getAuthor();
						long amount = 0;

						if (args.length >= 2) {
							Optional<User> mentionToUser = PeelingUtils.mentionToUser(args[0],
									e.getJDA());
							if (mentionToUser.isPresent()) {
								target = mentionToUser.get();
								amount = CoinController.fromAmount(args[1]);
							} else {
								mentionToUser = PeelingUtils.mentionToUser(args[1], e.getJDA());
								if (mentionToUser.isPresent()) {
									target = mentionToUser.get();
									amount = CoinController.fromAmount(args[0]);
								} else {
									op.sendMessage(e, usageString);
									return;
								}
							}
						} else if (args.length == 1) {
							// With one argument the amount goes to the author, who is the default
							// target.
							amount = CoinController.fromAmount(args[0]);
						} else {
							op.sendMessage(e, usageString);
							return;
						}

						// fromAmount never returns a negative value, so this only adds; an
						// unreadable amount gives 0 and the command ends without a reply.
						if (target != null && amount != 0) {
							g.addCoins(target, amount);
							op.sendMessage(e, "You generated **" + CoinController.amountToString(amount)
									+ "** and added it to " + target.getAsMention() + "'s balance");
						}
					} else {
						op.sendNoPerms(e);
					}
				});

	}

	/**
	 * Creates one manager per guild JDA knows at this moment; each manager creates its own table
	 * if needed.
	 */
	public void loadAll() {
		for (Guild guild : jda.getGuilds()) {
			GuildCoinManager m = new GuildCoinManager(guild, this.database);
			guilds.add(m);
		}
	}

	/**
	 * Looks managers up by Guild object identity in a linear scan; a guild not found, such as one
	 * joined after startup, gets a new manager that is kept for later calls.
	 */
	public GuildCoinManager getGuildManager(Guild g) {
		for (GuildCoinManager m : guilds) {
			if (m.getGuild() == g) {
				return m;
			}
		}

		GuildCoinManager created = new GuildCoinManager(g, this.database);
		this.guilds.add(created);
		return created;
	}

	public GuildCoinManager getGuildManager(String id) {
		return getGuildManager(jda.getGuildById(id));
	}

	public static String amountToString(long coins) {
		return amountToString(coins, false);
	}

	/**
	 * Picks the largest unit the value exceeds and keeps three decimals: 2,500,000,000 divided by
	 * 1e6 is 2500, rounded stays 2500, then /1000 gives "2.5b". With opposite true the prefix and
	 * suffix swap places.
	 */
	public static String amountToString(long coins, boolean opposite) {
		String prefixToUse = CoinController.prefix;
		String suffixToUse = CoinController.suffix;
		if (opposite) {
			prefixToUse = CoinController.suffix;
			suffixToUse = CoinController.prefix;
		}
		if (coins > 3875820019684212736L) {
			return prefixToUse + (Math.round(coins / 1000000000000000000f) / 1000D) + "s" + suffixToUse;
		} else if (coins > 1000000000000000000L) {
			return prefixToUse + (Math.round(coins / 1000000000000000f) / 1000D) + "Q" + suffixToUse;
		} else if (coins > 1000000000000000L) {
			return prefixToUse + (Math.round(coins / 1000000000000f) / 1000D) + "q" + suffixToUse;
		} else if (coins > 1000000000000L) {
			return prefixToUse + (Math.round(coins / 1000000000f) / 1000D) + "t" + suffixToUse;
		} else if (coins > 1000000000L) {
			return prefixToUse + (Math.round(coins / 1000000f) / 1000D) + "b" + suffixToUse;
		} else if (coins > 1000000L) {
			return prefixToUse + (Math.round(coins / 1000f) / 1000D) + "m" + suffixToUse;
		} else if (coins > 1000000L) {
			return prefixToUse + (Math.round(coins) / 1000D) + "k" + suffixToUse;
		} else {
			// Values up to 1,000,000, and negative ones, are shown whole with the default locale's
			// grouping, e.g. 1000000 as "1,000,000" and -5000 as "-5,000" in an English locale.
			DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
			return prefixToUse + decimalFormat.format(coins) + suffixToUse;
		}

	}

	/**
	 * Reads an amount with an optional suffix, each a power of 1000 from k (1e3) through m, b, t,
	 * q, Q and s to S (1e24), so "1.5k" gives 1500. Unreadable text, including an empty string or
	 * a bare suffix, and any result too big for a long return 0; the sign is dropped, so the
	 * result is never negative.
	 */
	public static long fromAmount(String says) {
		long m = 0;
		try {
			if (says.endsWith("k")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 1);
			} else if (says.endsWith("m")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 2);
			} else if (says.endsWith("b")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 3);
			} else if (says.endsWith("t")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 4);
			} else if (says.endsWith("q")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 5);
			} else if (says.endsWith("Q")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 6);
			} else if (says.endsWith("s")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 7);
			} else if (says.endsWith("S")) {
				m = scaledAmount(says.substring(0, says.length() - 1), 8);
			} else {
				// Math.abs leaves Long.MIN_VALUE negative, and the check below maps that one case
				// to 0.
				m = Math.abs(Long.parseLong(says));
				if (m < 0) {
					m = 0;
				}
			}
		} catch (NumberFormatException | ArithmeticException e) {
			m = 0;
		}
		return m;
	}

	/**
	 * The number is scaled before it is truncated, so "1.5k" gives 1500; longValueExact turns
	 * overflow into the ArithmeticException that fromAmount catches.
	 */
	private static long scaledAmount(String number, int thousands) {
		return new BigDecimal(number).abs().movePointRight(3 * thousands).setScale(0, RoundingMode.DOWN).longValueExact();
	}

	public CustomBot getBot() {
		return bot;
	}

	/**
	 * Null unless the "shop" module is enabled or a manager is set later.
	 */
	public ShopManager getShopManager() {
		return shopManager;
	}

	/**
	 * @param shopManager the shopManager to set
	 */
	public void setShopManager(ShopManager shopManager) {
		this.shopManager = shopManager;
	}

	/**
	 * @return the database
	 */
	public File getDatabase() {
		return database;
	}

	/**
	 * @param database the database to set
	 */
	public void setDatabase(File database) {
		this.database = database;
	}

	/**
	 * Null unless the "triggers" module is enabled.
	 */
	public TriggersManager getTriggersManager() {
		return triggersManager;
	}
}
