/*
 * Swaps System.out for an in-memory UTF-8 stream while the callback runs and restores the old
 * stream in finally. If the callback throws, the exception propagates and the captured text is
 * discarded.
 */
package com.mivodor.dbot.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs a program's main and returns what it printed. */
public class Console {
	public interface Main {
		void run() throws Exception;
	}

	public static String capture(Main main) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} finally {
			System.setOut(old);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
