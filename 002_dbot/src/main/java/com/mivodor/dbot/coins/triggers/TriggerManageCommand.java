/*
 * Lets server managers list a guild's custom triggers, build a new one through a
 * question-and-answer wizard, or remove one by id or name. Every action works on TriggersManager's
 * per-guild list, and each completed change is followed by saveTriggers so that it is written to
 * disk.
 */
package com.mivodor.dbot.coins.triggers;

import com.jagrosh.jdautilities.commons.waiter.EventWaiter;
import com.mivodor.dbot.CustomBot;
import com.mivodor.dbot.coins.CoinController;
import com.mivodor.dbot.commands.CommandDetails;
import com.mivodor.dbot.commands.DetailedCommand;
import com.mivodor.dbot.util.PeelingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;

public class TriggerManageCommand extends DetailedCommand {

	protected TriggersManager m;
	
	public TriggerManageCommand(TriggersManager triggersManager) {
		this.m = triggersManager;
		this.setCommandDetails(CommandDetails.from("triggers,trigger", "Configure triggers for this server", "triggers [new/remove] {name}", CoinController.CATEGORY));
	}
	
	@Override
	public void execute(MessageReceivedEvent e, CustomBot op, String[] args) {
		// Every subcommand, the plain listing included, is gated behind this check.
		if (PeelingUtils.canManageServer(e.getMember())) {
			if (args.length == 0) {
				sendTriggers(e, op);
			} else if (args.length == 1) {
				// A single argument other than new does nothing and sends no reply.
				if (args[0].equalsIgnoreCase("new")) {
					startTriggerWizard(e, op);
				}
			} else if (args.length == 2) {
				if (args[0].equalsIgnoreCase("remove")) {
					int index = 0;
					try {
						// A numeric argument is used directly as an index into the guild's own
						// list.
						index = Integer.parseInt(args[1]);
					} catch (NumberFormatException ex) {
						// A name that is not a number is looked up by name in the guild's own
						// list, the one removeTrigger indexes.
						List<Trigger> collect = m.getTriggersRaw(e.getGuild()).stream().filter(t -> t.getName().equals(args[1])).collect(Collectors.toList());
						if (collect.size() > 0) {
							Trigger o = collect.get(0);
							// indexOf returns the first entry with that name, which is the object
							// just found.
							index = m.getTriggersRaw(e.getGuild()).indexOf(o);
						} else {
							op.sendMessage(e, ":x: not found!");
							return;
						}
					}
					// Both bounds are checked against the guild's own list.
					if (index < 0 || index >= m.getTriggersRaw(e.getGuild()).size()) {
						op.sendMessage(e, ":x: not found!");
						return;
					}
					removeTrigger(e, op, index);
					m.saveTriggers();
				}
			}
		} else {
   		 op.sendMessage(e, ":x: You do not have enough permissions for this command");
		}
	}
	
	protected void removeTrigger(MessageReceivedEvent e, CustomBot op, int index) {
		// getTriggersRaw returns the stored list itself, so removing from it changes the manager's
		// state; the caller has already checked the index.
		List<Trigger> triggers = m.getTriggersRaw(e.getGuild());
		Trigger trigger = triggers.get(index);
		String name = trigger.getName();
		// Cooldown entries under this name are cleared for every user in the guild first, so a
		// later trigger with the same name starts with no cooldowns.
		m.removeTimers(e.getGuild(), trigger);
		triggers.remove(trigger);
		op.sendMessage(e, ":x: Removed **" + name + "**");
	}
	
	protected void startTriggerWizard(MessageReceivedEvent e, CustomBot op) {
		// A new waiter is registered for every wizard run and removed at the last answer.
		EventWaiter waiter = new EventWaiter();
		op.getClient().addEventListener(waiter);
		final List<Message> messages = new ArrayList<Message>();
		final TriggerBuilder tb = TriggerBuilder.create();
		// Each answer is handled inside the previous question's callback, so the questions run in
		// order: name, cooldown, minimum, maximum, responses, with the builder filling up step by
		// step.
		PeelingUtils.ask_question(e, "What would you like the name of your trigger to be called?", waiter, messages, (e1) -> {
			tb.setName(e1.getMessage().getContentDisplay());
			PeelingUtils.ask_question(e, "How long should people wait before being able to repeat this trigger? (eg `4h`, `30m`, `7d`)", waiter, messages, (e2) -> {
				tb.setCooldown(e2.getMessage().getContentDisplay());
				PeelingUtils.ask_question(e, "Whats the minimum reward?", waiter, messages, (e3) -> {
					tb.setMin(e3.getMessage().getContentDisplay());
					PeelingUtils.ask_question(e, "Whats the maximum reward?", waiter, messages, (e4) -> {
						tb.setMax(e4.getMessage().getContentDisplay());
						PeelingUtils.ask_question(e, "What should the response to this trigger be? (Multiple random ones can be given in new lines, try shift+enter)", waiter, messages, (e5) -> {
							op.getClient().removeEventListener(waiter);
							tb.setResponses(e5.getMessage().getContentDisplay());
							// addTrigger drops any guild trigger with the same name before adding,
							// so reusing a name replaces the old trigger.
							m.addTrigger(e.getGuild(), tb.build());
							op.sendMessage(e, "Trigger saved!");
							m.saveTriggers();
						});
					});
				});
			});
		});
	}
	
	private void sendTriggers(MessageReceivedEvent e, CustomBot op) {
		StringBuilder list = new StringBuilder();
		// An AtomicInteger is used because a lambda cannot change a plain local counter.
		AtomicInteger i = new AtomicInteger(0);
		m.getTriggers(e.getGuild()).forEach(t -> {
			// getTriggers puts guild triggers before globals, which addGlobalTrigger flags as
			// system. Only non-system entries get numbers, so while the guild list holds no system
			// trigger the ids shown match the indices that remove uses.
			if (!t.systemTrig()) {
				list.append("[");
				list.append(i.getAndIncrement());
				list.append("] ");
				list.append("**");
				list.append(t.getName());
				list.append("**");
				list.append(" ");
				list.append(t.getRangeString());
				list.append("\n");
			}
		});
		String prefix = op.getPrefixManager().getPrefix(e.getGuild());
		list.append("\n");
		list.append("*add a more with `" + prefix + "triggers new`*");
		list.append("\n");
		list.append("*remove one with `" + prefix + "triggers remove [id]`*");
		op.sendMessage(e, "triggers for " + e.getGuild().getName(), list.toString());
	}

}
