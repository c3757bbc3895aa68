/*
 * Standalone entry point that copies balances from per-guild JSON files in data/economy/guilds,
 * resolved against the working directory, into the currency.db tables GuildCoinManager reads. A
 * file such as 123.json becomes table guild123, and each top-level key is written as a user id
 * with its long balance. Counts of written users per guild and of processed files are printed.
 */
package com.mivodor.dbot.coins;

import com.mivodor.dbot.util.DatabaseUtils;
import com.mivodor.dbot.util.PeelingUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.Iterator;

import org.json.JSONObject;

public class MigrateToNew {

    public static void main(String[] args) {
        File folder = new File("data/economy/guilds");
        File database = new File("data/economy", "currency.db");
        String dbpath = database.getPath();

        int guildCount = 0;
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (file.getName().endsWith(".json")) {
                    // Strips the five-character ".json" extension to get the guild id.
                    String id = file.getName().substring(0, file.getName().length() - 5);
                    String tablename = "guild" + id;
                    // If creating the table fails the error is printed and the writes below are
                    // still tried.
                    try {
                        DatabaseUtils.createSimpleKVtable(dbpath, tablename);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    JSONObject loadJSON = PeelingUtils.loadJSON(file);
                    int userCount = 0;
                    Iterator<String> keys = loadJSON.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        // getLong throws if a value is not numeric; that is not caught and ends
                        // the run.
                        long balance = loadJSON.getLong(next);
                        try {
                            // Failed writes are printed and not counted in userCount.
                            DatabaseUtils.putInKVtable(dbpath, tablename, next, balance);
                            userCount++;
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("Migrated " + userCount + " users in " + tablename);
                    // Counted for every JSON file, whether or not its writes succeeded.
                    guildCount++;
                }
            }
        }
        System.out.println("Finished migrating " + guildCount + " guilds");
    }

}
