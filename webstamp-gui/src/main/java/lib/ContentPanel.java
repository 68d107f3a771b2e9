package lib;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Inhalt des About-Fensters: Programmname und Autor, wie im Titel des Hauptfensters.
 */
public class ContentPanel extends JPanel {

	public ContentPanel() {
		setLayout(new BorderLayout());
		JLabel name = new JLabel("Webstamp", SwingConstants.CENTER);
		name.setFont(name.getFont().deriveFont(Font.BOLD, 36f));
		add(name, BorderLayout.CENTER);
		add(new JLabel("Erika Muster @2011,2012", SwingConstants.CENTER), BorderLayout.SOUTH);
	}
}
