/*
 * Extends a text area to serve as a message log. addLine appends a line that starts with the
 * current time in square brackets and scrolls to the end. addText appends raw text, and clear
 * empties the box. The constructors just pass their arguments to JTextArea.
 */
package GUI;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextArea;
import javax.swing.text.Document;

public class InfoBox extends JTextArea {

	private static final long serialVersionUID = 1L;

	public InfoBox() {
		super();
	}

	public InfoBox(Document doc, String text, int rows, int columns) {
		super(doc, text, rows, columns);
	}

	public InfoBox(Document doc) {
		super(doc);
	}

	public InfoBox(int rows, int columns) {
		super(rows, columns);
	}

	public InfoBox(String text, int rows, int columns) {
		super(text, rows, columns);
	}

	public InfoBox(String text) {
		super(text);
	}

	public void addText(String t) {
		// Appends with no separator or time stamp, so the caller must add any newline.
		setText(getText() + t);
	}

	public void addLine(String t) {
		Date dNow = new Date();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

		// The first line gets no leading newline, so the log never starts with a blank line.
		if (getText().equals(""))
			setText("[" + df.format(dNow) + "] " + t);
		else
			setText(getText() + "\n" + "[" + df.format(dNow) + "] " + t);
		
		Document doc = this.getDocument();
		// Moving the caret to the end keeps the view scrolled to the newest line.
		setCaretPosition(doc.getLength());
	}

	public void clear() {
		setText("");
	}
}
