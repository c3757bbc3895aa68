/*
 * Exercises DatabaseUtils against files under data/. It runs the class's main program, then the
 * key-value calls on one table whose name contains a space, covering creation, overwrite, reads,
 * key listing and deletion.
 */
package com.mivodor.dbot.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;

class DatabaseUtilsTest {

	@Test
	void mainCreatesTheTestDatabaseAndPrintsTheStoredValue() throws Exception {
		String out = Console.capture(() -> DatabaseUtils.main(new String[0]));
		assertTrue(new File("data/test.db").isFile());
		// main is expected to print exactly two lines: the database path, then the stored value 5.
		assertEquals(List.of("data/test.db", "5"), out.lines().toList());
		assertTrue(DatabaseUtils.tableExists("data/test.db", "table"));
	}

	@Test
	void keyValueCalls() throws Exception {
		String db = "data/kv/values.db";
		DatabaseUtils.createSimpleKVtable(db, "guild 1");
		DatabaseUtils.createSimpleKVtable(db, "guild 1"); // exists already: no error
		assertTrue(DatabaseUtils.tableExists(db, "guild 1"));
		DatabaseUtils.putInKVtable(db, "guild 1", "11", 3);
		// A second put on the same key replaces the first value, so key 11 reads 4, not 3.
		DatabaseUtils.putInKVtable(db, "guild 1", "11", 4);
		DatabaseUtils.putInKVtable(db, "guild 1", "22", 9);
		assertEquals(4, DatabaseUtils.getInKVtable(db, "guild 1", "11"));
		// A key that was never stored reads as 0 rather than throwing.
		assertEquals(0, DatabaseUtils.getInKVtable(db, "guild 1", "33"));
		assertEquals(List.of(11L, 22L), DatabaseUtils.listKeys(db, "guild 1").stream().sorted().toList());
		DatabaseUtils.deleteTable(db, "guild 1");
		assertFalse(DatabaseUtils.tableExists(db, "guild 1"));
		// Deleting a table that no longer exists throws, unlike creating one twice, which is
		// tolerated.
		assertThrows(SQLException.class, () -> DatabaseUtils.deleteTable(db, "guild 1"));
	}
}
