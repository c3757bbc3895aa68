/*
 * Exports a table model as UTF-8 text: the label line, a header of column names, then one line per
 * row, with cells joined by semicolons in column order.
 */
package csv;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import javax.swing.table.TableModel;

import GUI.GUITable;

/**
 * Writes the rows of the table into a semicolon separated CSV file.
 */
public class Save {

	public static void exportTableDataToCSV(GUITable table, File file, String label) throws IOException {
		TableModel model = table.getModel();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			out.println(label);
			StringBuilder zeile = new StringBuilder();
			for (int c = 0; c < model.getColumnCount(); c++) {
				if (c > 0) zeile.append(';');
				zeile.append(model.getColumnName(c));
			}
			out.println(zeile);
			for (int r = 0; r < model.getRowCount(); r++) {
				// The builder is reused across rows, so it is emptied before each one.
				zeile.setLength(0);
				for (int c = 0; c < model.getColumnCount(); c++) {
					if (c > 0) zeile.append(';');
					zeile.append(model.getValueAt(r, c));
				}
				out.println(zeile);
			}
			// PrintWriter does not throw on write errors; checkError flushes and reports them, and
			// they become an IOException here.
			if (out.checkError()) throw new IOException("Fehler beim Schreiben von " + file);
		}
	}
}
