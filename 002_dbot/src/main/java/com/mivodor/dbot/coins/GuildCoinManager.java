/*
 * Keeps one guild's balances in a key-value table named "guild" plus the guild id inside the
 * shared database file, keyed by user id, with every read and write going straight to the
 * database. Balance changes are synchronized read-modify-write steps built on getCoins and
 * setCoins, so calls on the same instance don't interleave; database errors are printed and a
 * failed read counts as 0. getRichest loads the member list asynchronously and sorts it richest
 * first.
 */
package com.mivodor.dbot.coins;

import com.mivodor.dbot.util.DatabaseUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.User;

public class GuildCoinManager {

    private Guild guild;
    private Comparator<User> comparator;
    private String dbPath;
    private String id;
    private String tablename;

    public GuildCoinManager(Guild guild, File database) {
        this.guild = guild;
        this.id = guild.getId();
        this.tablename = "guild" + id;
        // Sorts descending, reading both balances from the database on every comparison.
        this.comparator = new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                return Long.compare(getCoins(o2), getCoins(o1));
            }
        };
        this.dbPath = database.getPath();
        // A failure to create the table is ignored here; later reads and writes print their own
        // errors.
        try {
            DatabaseUtils.createSimpleKVtable(dbPath, this.tablename);
        } catch (SQLException e) {

        }
    }

    public synchronized long getCoins(User user) {
        long r = 0;
        try {
            r = DatabaseUtils.getInKVtable(this.dbPath, this.tablename, user.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return r;
    }

    public synchronized void setCoins(User user, long v) {
        try {
            DatabaseUtils.putInKVtable(this.dbPath, this.tablename, user.getId(), v);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public synchronized void addCoins(User user, long v) {
        this.setCoins(user, this.getCoins(user) + v);
    }

    /**
     * No lower bound is kept: removing more than the balance leaves it negative, so callers check
     * the balance first.
     */
    public synchronized void removeCoins(User user, long v) {
        this.setCoins(user, this.getCoins(user) - v);
    }

    public synchronized void incrementCoins(User user) {
        this.setCoins(user, this.getCoins(user) + 1);
    }

    public synchronized void decrementCoins(User user) {
        this.setCoins(user, this.getCoins(user) - 1);
    }

    /**
     * Both steps run under this instance's lock with no balance check; the caller must check the
     * sender's balance.
     */
    public synchronized void transferCoins(User user1, User user2, long amount) {
        removeCoins(user1, amount);
        addCoins(user2, amount);
    }

    public Guild getGuild() {
        return guild;
    }

    /**
     * The callback runs only when member loading succeeds, and receives the user of every loaded
     * member.
     */
    public void getRichest(Consumer<List<User>> callback) {
        guild.loadMembers().onSuccess((members) -> {
            LinkedList<User> l = new LinkedList<>();
            members.forEach((m) -> {
                l.add(m.getUser());
            });
            Collections.sort(l, comparator);
            callback.accept(l);
        });
    }

}
