/*
 * Holds a command's metadata: main name, aliases, description, usage text, help category and
 * whether it is listed. The from factories split a comma-separated name, the first entry being the
 * main name and the rest aliases, and fill missing fields with defaults. The constructor then adds
 * the main name to the alias list, so an alias lookup also finds the name.
 */
package com.mivodor.dbot.commands;

import com.mivodor.dbot.CustomBot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import net.dv8tion.jda.api.entities.Guild;

public class CommandDetails {

	private String name;
	private Collection<String> aliases;
	private String description;
	private String usage;
	private boolean show;
	
	/**
	 * Public and not final, so a change affects only details built afterwards.
	 */
	public static String DEFAULT_DESCRIPTION = "A discord command";
	public static String DEFAULT_CATEGORY = "general";
	private String category;
	
	/**
	 * Example: "avatar,pfp,av" gives name avatar and aliases pfp and av; the usage is the bare
	 * name.
	 */
	public static CommandDetails from(String name) {
		String[] split = name.split(",");
		String n = split[0];
		Collection<String> aliases = new ArrayList<>();
		if(split.length > 1) {
			for(String alias : Arrays.copyOfRange(split, 1, split.length)) {
				aliases.add(alias);
			}
		}
		String usage = n;
		return new CommandDetails(n, aliases, DEFAULT_DESCRIPTION, usage, DEFAULT_CATEGORY, true);
	}
	
	public static CommandDetails from(String name, String description) {
		String[] split = name.split(",");
		String n = split[0];
		Collection<String> aliases = new ArrayList<>();
		if(split.length > 1) {
			for(String alias : Arrays.copyOfRange(split, 1, split.length)) {
				aliases.add(alias);
			}
		}
		String usage = n;
		return new CommandDetails(n, aliases, description, usage, DEFAULT_CATEGORY, true);
	}
	
	public static CommandDetails from(String name, String description, String usage) {
		String[] split = name.split(",");
		String n = split[0];
		Collection<String> aliases = new ArrayList<>();
		if(split.length > 1) {
			for(String alias : Arrays.copyOfRange(split, 1, split.length)) {
				aliases.add(alias);
			}
		}
		return new CommandDetails(n, aliases, description, usage, DEFAULT_CATEGORY, true);
	}
	
	public static CommandDetails from(String name, String description, String usage, String category) {
		String[] split = name.split(",");
		String n = split[0];
		Collection<String> aliases = new ArrayList<>();
		if(split.length > 1) {
			for(String alias : Arrays.copyOfRange(split, 1, split.length)) {
				aliases.add(alias);
			}
		}
		return new CommandDetails(n, aliases, description, usage, category, true);
	}
	
	/**
	 * The flag is inverted: hidden true stores show false, which keeps the command out of the
	 * default category listing.
	 */
	public static CommandDetails from(String name, boolean hidden) {
		String[] split = name.split(",");
		String n = split[0];
		Collection<String> aliases = new ArrayList<>();
		if(split.length > 1) {
			for(String alias : Arrays.copyOfRange(split, 1, split.length)) {
				aliases.add(alias);
			}
		}
		String usage = n;
		return new CommandDetails(n, aliases, DEFAULT_DESCRIPTION, usage, DEFAULT_CATEGORY, !hidden);
	}
	
	public static CommandDetails hidden(String name) {
		return from(name, true);
	}
	
	/**
	 * A placeholder with no aliases; each call builds a new instance.
	 */
	public static CommandDetails empty() {
		return new CommandDetails("", Collections.emptyList(), "", "", "", false);
	}
	
	public CommandDetails(String name, Collection<String> aliases, String description, String usage, String category, boolean show) {
		this.name = name;
		this.category = category;
		// The aliases are copied before the name is added, so the caller's collection stays
		// unchanged; rename later changes the name but not this list.
		this.aliases = new ArrayList<>(aliases);
		this.aliases.add(name);
		this.description = description;
		this.usage = usage;
		this.show = show;
	}
	
	public String getName() {
		return name;
	}
	
	public Collection<String> getAliases() {
		return Collections.unmodifiableCollection(aliases);
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUsage() {
		return usage;
	}

	/**
	 * Wraps the guild's current prefix and the usage in backticks; prefix ! and usage ping give
	 * `!ping`.
	 */
	public String getUsage(Guild g, CustomBot bot) {
		return "`"+bot.getPrefixManager().getPrefix(g)+usage+"`";
	}
	
	public boolean isShow() {
		return show;
	}
	
	public String getCategory() {
		return category;
	}
	
	public void rename(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		// The aliases printed here already include the main name.
		return String.join("\n", name, String.join(",", aliases), description, usage, category);
	}
}
