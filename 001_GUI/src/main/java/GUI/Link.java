/*
 * A label that works as a hyperlink: on a click it parses its stored string as a URI and passes it
 * to the desktop, to the mail client for the mailto scheme and to the browser for any other.
 */
package GUI;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JLabel;

/**
 * A label that opens its uri (mailto or http) with the desktop when it is clicked.
 */
public class Link extends JLabel {

	private static final long serialVersionUID = 1L;
	private final String uri;

	public Link(String text, String uri) {
		super(text);
		this.uri = uri;
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(uri);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				open();
			}
		});
	}

	private void open() {
		// Desktop.getDesktop throws where the desktop is unsupported, so such a click does nothing
		// instead.
		if (!Desktop.isDesktopSupported()) return;
		Desktop desktop = Desktop.getDesktop();
		try {
			URI target = new URI(uri);
			if ("mailto".equals(target.getScheme())) {
				if (desktop.isSupported(Desktop.Action.MAIL)) desktop.mail(target);
			} else if (desktop.isSupported(Desktop.Action.BROWSE)) {
				desktop.browse(target);
			}
		} catch (IOException | URISyntaxException e) {
			// A malformed uri or a failed launch is only printed, and the label stays usable.
			e.printStackTrace();
		}
	}
}
