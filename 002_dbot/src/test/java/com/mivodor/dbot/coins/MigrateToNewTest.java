/*
 * Runs the MigrateToNew program against a real data/economy folder, first with no guild files and
 * then with two guild JSON files and one text file, and checks its printed report. It then reads
 * the migrated values back from currency.db through DatabaseUtils. The folder is wiped before and
 * after so that each run starts empty.
 */
package com.mivodor.dbot.coins;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.mivodor.dbot.util.Console;
import com.mivodor.dbot.util.DatabaseUtils;

class MigrateToNewTest {

	@Test
	void movesEveryGuildFileIntoItsTable() throws Exception {
		File economy = new File("data/economy");
		clear(economy);
		File guilds = new File(economy, "guilds");
		// With no guilds folder at all the program still completes and reports 0 guilds.
		assertTrue(Console.capture(() -> MigrateToNew.main(new String[0])).contains("Finished migrating 0 guilds"));

		guilds.mkdirs();
		Files.writeString(new File(guilds, "123.json").toPath(), "{\"1\": 50, \"2\": 7}");
		Files.writeString(new File(guilds, "456.json").toPath(), "{\"3\": 1000000}");
		// This file does not end in .json, so the expected total of 2 guilds shows that it is
		// skipped.
		Files.writeString(new File(guilds, "notes.txt").toPath(), "ignored");
		String out = Console.capture(() -> MigrateToNew.main(new String[0]));
		// Each table is named "guild" plus the file name without its .json ending.
		assertTrue(out.contains("Migrated 2 users in guild123"), out);
		assertTrue(out.contains("Migrated 1 users in guild456"), out);
		assertTrue(out.contains("Finished migrating 2 guilds"), out);
		String db = "data/economy/currency.db";
		assertEquals(50, DatabaseUtils.getInKVtable(db, "guild123", "1"));
		assertEquals(7, DatabaseUtils.getInKVtable(db, "guild123", "2"));
		assertEquals(1000000, DatabaseUtils.getInKVtable(db, "guild456", "3"));
		clear(economy);
	}

	static void clear(File dir) throws Exception {
		if (!dir.exists()) return;
		try (Stream<java.nio.file.Path> walk = Files.walk(dir.toPath())) {
			// Reverse order deletes children before their folders, because File.delete fails on a
			// directory that is not empty.
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
