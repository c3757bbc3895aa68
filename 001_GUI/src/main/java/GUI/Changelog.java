/*
 * Loads the changelog text for the current version from a classpath resource and shows it in a
 * scrollable, read-only, always-on-top utility dialog; the caller positions, packs and shows it.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import galbero.SimulationSettings;

public class Changelog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public Changelog() {
		setAlwaysOnTop(true);
		setType(Type.UTILITY);
		setLocationRelativeTo(null);

		// Only a preferred size is set, so the 550x600 size takes effect when the caller packs the
		// dialog.
		setPreferredSize(new Dimension(550, 600));

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));

		// The resource name is built from the version constant, so each version reads its own
		// changelog file.
		BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/Changelog_Simulation_alpha-" + SimulationSettings.VERSION_STRICH + ".txt")));

		// alle in der txt entahltenen Zeilen auslesen
		String text = "";
		try {
			String zeile;

			// readLine strips line endings, so each line gets a newline back to keep the file's
			// line breaks.
			while ((zeile = br.readLine()) != null) {
				text += zeile + "\n";

			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing in finally releases the stream even when reading fails part way.
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		JScrollPane scrollPane = new JScrollPane();
		contentPanel.add(scrollPane, BorderLayout.CENTER);

		JTextArea textArea = new JTextArea();
		textArea.setFocusable(false);
		textArea.setFont(new Font("Arial", Font.PLAIN, 13));
		textArea.setText(text);
		textArea.setEditable(false);
		scrollPane.setViewportView(textArea);
		// Moves the caret to the start so the view opens at the top of the text.
		textArea.setCaretPosition(0);
	}
}
