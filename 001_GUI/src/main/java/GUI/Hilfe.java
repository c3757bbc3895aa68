/*
 * Builds and immediately shows a non-resizable help and about dialog. It shows a title with the
 * version number, a contact link, a clickable label that opens the Changelog dialog, and links to
 * the libraries used. A close button and the window control both dispose it. Because the
 * constructor calls setVisible itself, callers only need to create the object.
 */
package GUI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import galbero.SimulationSettings;

public class Hilfe extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();

	/**
	 * Create the dialog.
	 */
	public Hilfe() {
		setAlwaysOnTop(true);
		setResizable(false);
		setType(Type.UTILITY);
		setLocationRelativeTo(null);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// One growing column and seven rows; only the first row, which holds the title, grows.
		contentPanel.setLayout(new MigLayout("", "[grow]", "[grow][][][][][][]"));

		// The version text comes from the settings constant, so the title always shows the running
		// version.
		JLabel lblTitel = new JLabel("<html>\r\n\t<div style=\"text-align: center\">\r\n\t\t<h3>Simulation</h3>\r\n\t\tVersion: " + SimulationSettings.VERSION_PUNKT + "\r\n\t\t<p>\r\n\t\t\tDieses Programm wurde von Max Mustermann entwickelt.<br><br>\r\n\t\t</p>\r\n\t</div>\r\n</html>");
		lblTitel.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(lblTitel, "cell 0 0,growx,aligny top");

		// Link is built with a display text and a target, and its text is then replaced with HTML
		// so the address looks like a hyperlink.
		Link lnkKontakt = new Link("kontakt@mail.example", "mailto:kontakt@mail.example");
		lnkKontakt.setText("<html>Kontakt: <a href=\"mailto:kontakt@mail.example\">kontakt@mail.example</a></html>");
		lnkKontakt.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(lnkKontakt, "cell 0 1,grow");

		// Inside the anonymous listener "this" is the listener, so the dialog is kept here for
		// positioning the changelog.
		final Hilfe owner = this;

		// The empty href only gives the hyperlink look; the click itself is handled by the mouse
		// listener.
		JLabel lblChangelog = new JLabel("<html><a href=''>Changelog</a></html>");
		lblChangelog.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {

				// Changelog Dialog
				Changelog changelog = new Changelog();
				// The changelog is placed before pack, while it has no size yet, so this puts its
				// corner at the center of this dialog. Moving it 300 left and 200 up then centers
				// the packed 550x600 window roughly over it.
				changelog.setLocationRelativeTo(owner);
				changelog.setLocation(changelog.getLocation().x - 300, changelog.getLocation().y - 200);
				changelog.pack();
				changelog.setVisible(true);
			}
		});
		JLabel lblChangelogTitel = new JLabel("<html>\r\n<h5 style='margin-bottom: 0;font-size: 9px;'>Changelog:</h5>\r\n</html>");
		contentPanel.add(lblChangelogTitel, "cell 0 2,alignx center");

		// The hand cursor signals that the label can be clicked, because a plain JLabel gives no
		// such cue.
		lblChangelog.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		contentPanel.add(lblChangelog, "cell 0 3,alignx center");

		JLabel lblVerwendeteBibliotheken = new JLabel("<html>\r\n<h5 style='margin-bottom: 0;font-size: 9px'>Verwendete Bibliotheken:</h5>\r\n</html>");
		contentPanel.add(lblVerwendeteBibliotheken, "cell 0 4,alignx center");

		Link lnkjfreechart = new Link("http://www.jfree.org/jfreechart/", "http://www.jfree.org/jfreechart/");
		lnkjfreechart.setText("<html><a href=\"http://www.jfree.org/jfreechart/\">JFreeChart</a></html>");
		lnkjfreechart.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(lnkjfreechart, "cell 0 5,alignx center");

		Link lnkMathEval = new Link("http://softwaremonkey.org/code/MathEval", "http://softwaremonkey.org/code/MathEval");
		lnkMathEval.setText("<html><a href=\"http://softwaremonkey.org/code/MathEval\">Math Expression Evaluator </a></html>");
		lnkMathEval.setHorizontalAlignment(SwingConstants.CENTER);
		contentPanel.add(lnkMathEval, "cell 0 6,alignx center");
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("Schliessen");
				okButton.setFont(new Font("Tahoma", Font.BOLD, 13));
				okButton.setMargin(new Insets(4, 50, 4, 50));

				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						dispose();
					}
				});
				okButton.setMinimumSize(new Dimension(100, 23));
				okButton.setMaximumSize(new Dimension(100, 23));
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// As the default button, Close also fires when Enter is pressed.
				getRootPane().setDefaultButton(okButton);
			}
		}
		// The dialog is not modal, so setVisible returns at once and the close operation below
		// still gets set.
		setVisible(true);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}
}
