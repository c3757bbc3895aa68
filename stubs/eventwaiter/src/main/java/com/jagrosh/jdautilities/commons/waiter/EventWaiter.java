/*
 * Stand-in for JDA-Utilities' EventWaiter (not served for this JDA version). Registered as a JDA
 * event listener, it runs a waiting action once for the first event that matches its condition,
 * or a timeout action when no event matched in time.
 */
package com.jagrosh.jdautilities.commons.waiter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.dv8tion.jda.api.events.GenericEvent;
import net.dv8tion.jda.api.hooks.EventListener;

/**
 * Each wait sits in a copy-on-write list walked by onEvent; whichever of a matching event or the
 * daemon timer first flips the entry's done flag removes it and runs its action, shutting out the
 * other.
 */
public class EventWaiter implements EventListener {

	private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "EventWaiter");
		t.setDaemon(true);
		return t;
	});

	private final List<Waiting<?>> waiting = new CopyOnWriteArrayList<>();

	public <T extends GenericEvent> void waitForEvent(Class<T> type, Predicate<T> condition, Consumer<T> action) {
		waitForEvent(type, condition, action, -1, null, null);
	}

	public <T extends GenericEvent> void waitForEvent(Class<T> type, Predicate<T> condition, Consumer<T> action,
			long timeout, TimeUnit unit, Runnable timeoutAction) {
		Waiting<T> w = new Waiting<>(type, condition, action);
		waiting.add(w);
		if (timeout > 0 && unit != null) {
			TIMER.schedule(() -> {
				if (w.done.compareAndSet(false, true)) {
					waiting.remove(w);
					if (timeoutAction != null) timeoutAction.run();
				}
			}, timeout, unit);
		}
	}

	@Override
	public void onEvent(GenericEvent event) {
		for (Waiting<?> w : waiting) w.offer(event);
	}

	private final class Waiting<T extends GenericEvent> {
		final Class<T> type;
		final Predicate<T> condition;
		final Consumer<T> action;
		final AtomicBoolean done = new AtomicBoolean();

		Waiting(Class<T> type, Predicate<T> condition, Consumer<T> action) {
			this.type = type;
			this.condition = condition;
			this.action = action;
		}

		void offer(GenericEvent event) {
			if (done.get() || !type.isInstance(event)) return;
			T t = type.cast(event);
			if (condition.test(t) && done.compareAndSet(false, true)) {
				waiting.remove(this);
				action.accept(t);
			}
		}
	}
}
