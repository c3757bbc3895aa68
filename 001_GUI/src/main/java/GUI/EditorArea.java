/*
 * Opens a small utility window that edits the text of a form field in a larger, line-wrapping text
 * area. The area starts with the field's current text. Applying writes the text back to the field,
 * calls setKraft on the owning properties panel and closes the window. Cancelling or closing the
 * window drops the edit. A resize listener keeps the window from being made smaller than its
 * minimum size.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class EditorArea extends JFrame {

	/**
	 * Holds the edited text until Apply copies it into the field; it is read by the Apply listener
	 * and filled at the end of the constructor.
	 */
	private JTextArea textArea;

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	/**
	 * Create the frame.
	 */
	public EditorArea(final JFormattedTextField field, final ObjektEigenschaftenPanel object) {
		this.setRootPaneCheckingEnabled(false);
		this.setAutoRequestFocus(false);
		this.setIgnoreRepaint(true);
		setAlwaysOnTop(true);
		setType(Type.UTILITY);
		setMinimumSize(new Dimension(330, 150));
		// Closing with the window button disposes the frame just like Cancel, so the field is left
		// unchanged.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 339, 255);

		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		contentPane = new JPanel();
		contentPane.setMinimumSize(new Dimension(120, 10));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		Panel panel = new Panel();
		contentPane.add(panel, BorderLayout.SOUTH);

		JButton btnSave = new JButton("\u00dcbernehmen");
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				// The field is updated before setKraft is called, so that call runs with the
				// edited text already in place.
				field.setText(textArea.getText());
				object.setKraft();

				dispose();
			}
		});
		btnSave.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnSave.setMargin(new Insets(5, 16, 5, 16));
		panel.add(btnSave);

		JSeparator separator = new JSeparator();
		separator.setPreferredSize(new Dimension(30, 0));
		separator.setOrientation(SwingConstants.VERTICAL);
		separator.setMinimumSize(new Dimension(3, 30));
		panel.add(separator);

		JButton btnCancel = new JButton("Abbrechen");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				dispose();
			}
		});
		btnCancel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		btnCancel.setMargin(new Insets(5, 16, 5, 16));
		panel.add(btnCancel);

		textArea = new JTextArea();
		textArea.setLineWrap(true);
		// The area is a copy of the field's text taken once, when the window opens; later changes
		// to the field are not reflected here.
		textArea.setText(field.getText());

		contentPane.add(textArea, BorderLayout.CENTER);

		// Some window managers allow resizing below the minimum size, so this listener snaps the
		// window back to it.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				int width = EditorArea.this.getWidth();
				int height = EditorArea.this.getHeight();
				boolean resize = false;

				// Each dimension is checked separately, so a resize to 400x100 becomes 400x150 and
				// a resize to 200x100 becomes 330x150.
				if (width < EditorArea.this.getMinimumSize().width) {
					resize = true;
					width = EditorArea.this.getMinimumSize().width;
				}

				if (height < EditorArea.this.getMinimumSize().height) {
					resize = true;
					height = EditorArea.this.getMinimumSize().height;
				}

				// setSize is called only when a bound was crossed, which keeps this listener from
				// firing itself again on normal resizes.
				if (resize) {
					EditorArea.this.setSize(width, height);
				}
			}
		});
	}

}
