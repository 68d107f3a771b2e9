package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import lib.ContentPanel;
import stubs.StandInServer;

/**
 * Startet das Fensterprogramm wie main() es tut, im Programmordner dist/ neben webstamp.jar, und
 * bedient es über seine Knöpfe und Menüs. Die webstamp.jar-Prozesse erreichen den Stand-in-Server
 * über JAVA_TOOL_OPTIONS (siehe pom.xml).
 */
public class MainIT {

	/**
	 * Integer.getInteger returns null when the property is missing, and unboxing it then fails
	 * class initialization, so the build must pass standin.port.
	 */
	static final int PORT = Integer.getInteger("standin.port");
	static HttpServer server;
	static JFrame window;
	static JTextArea console;
	static List<JTextField> fields = new ArrayList<JTextField>();

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startWindow() throws Exception {
		// The server is started before the GUI because its constructor writes the trust store that
		// later webstamp.jar processes read.
		server = StandInServer.start(PORT, new File(System.getProperty("standin.site")), new File(System.getProperty("standin.truststore")));
		Main.main(new String[0]);
		// Frames are matched by title, so every About window opened later is skipped here.
		for (Frame frame : Frame.getFrames()) {
			if (frame.getTitle().startsWith("Webstamp"))
				window = (JFrame) frame;
			if (frame.getTitle().equals("Konsole"))
				console = (JTextArea) find(frame, JTextArea.class, new ArrayList<Component>()).get(0);
		}
		// The depth-first order of find gives index 0 the URL field, index 1 the storage field
		// inside panelStorageRoot and index 2 the project name field.
		for (Component field : find(window, JTextField.class, new ArrayList<Component>()))
			fields.add((JTextField) field);
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	/**
	 * Walks the tree depth-first and adds matches to the passed list in place. That is why field
	 * indexes follow the order of the add calls in Main.
	 */
	static List<Component> find(Container container, Class<?> type, List<Component> found) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component))
				found.add(component);
			if (component instanceof Container)
				find((Container) component, type, found);
		}
		return found;
	}

	/**
	 * Only the content pane is searched, so menu items are not found here. The first button whose
	 * text matches wins.
	 */
	static AbstractButton button(String text) {
		for (Component button : find(window.getContentPane(), AbstractButton.class, new ArrayList<Component>()))
			if (((AbstractButton) button).getText().equals(text))
				return (AbstractButton) button;
		throw new AssertionError("Kein Knopf " + text);
	}

	/**
	 * Menu items are not children of the menu bar, so they are read through getMenuComponents of
	 * the matching JMenu.
	 */
	static AbstractButton menuItem(String menu, String text) {
		for (Component component : window.getJMenuBar().getComponents())
			if (((JMenu) component).getText().equals(menu))
				for (Component item : ((JMenu) component).getMenuComponents())
					if (((AbstractButton) item).getText().equals(text))
						return (AbstractButton) item;
		throw new AssertionError("Kein Menüpunkt " + menu + " → " + text);
	}

	/** Füllt die Felder, klickt und wartet, bis die Konsole nach dem Klick den Text zeigt. */
	static String click(AbstractButton button, String expected, String... texts) throws Exception {
		// Only console text added after this offset is checked, so messages from earlier tests
		// cannot satisfy the wait.
		int start = console.getText().length();
		// The fields are set and the click runs on the event thread. Fields beyond texts.length
		// keep their old values.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
			button.doClick();
		});
		// 600 polls of 100 ms give about one minute before the test fails.
		for (int i = 0; i < 600; i++) {
			String output = console.getText().substring(start);
			if (output.contains(expected))
				return output;
			Thread.sleep(100);
		}
		fail("Nicht in der Konsole: " + expected + "\n" + console.getText().substring(start));
		return null;
	}

	/**
	 * A separate timer in Main re-enables the buttons one second after an end marker. Waiting up
	 * to 100 × 100 ms covers that delay.
	 */
	static void waitForEnabledButtons() throws InterruptedException {
		AbstractButton start = button("Sicherung starten");
		for (int i = 0; i < 100 && !start.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(start.isEnabled());
		assertTrue(button("Projekt validieren").isEnabled());
	}

	@Test
	public void storeStartsWebstampAndEnablesButtonsAgain() throws Exception {
		File dir = temp.newFolder();
		String output = click(button("Sicherung starten"), "Der Sicherungsvorgang ist abgeschlossen",
				"http://localhost:" + PORT + "/index.html", dir.getPath(), "proj");
		assertTrue(output, output.contains("Bitte haben Sie Geduld"));
		waitForEnabledButtons();
		assertTrue(new File(dir, "proj_certificate.log").isFile());
		assertTrue(new File(dir, "proj_live/localhost" + PORT + "/logo.png").isFile());
	}

	@Test
	public void emptyFieldIsReported() throws Exception {
		click(button("Sicherung starten"), "Fehler: Um den Sicherungsvorgang starten zu können müssen Sie die alle Formular Felder ausfüllen",
				"http://localhost:" + PORT + "/index.html", temp.newFolder().getPath(), "");
		waitForEnabledButtons();
	}

	@Test
	public void validationStartsWebstampVerify() throws Exception {
		File dir = temp.newFolder();
		// A backup is created directly through webstamp.jar, so validation has a real project to
		// check.
		Process store = new ProcessBuilder("java", "-jar", "webstamp.jar", "-c", "store", "-url", "http://localhost:" + PORT + "/index.html",
				"-dir", dir.getPath(), "-name", "proj").inheritIO().start();
		assertEquals(0, store.waitFor());
		// Validation reads the storage field, the second one. The empty first text clears the URL
		// field.
		String output = click(button("Projekt validieren"), "Alle Daten der ausgewählten Sicherung sind gültig!", "", dir.getPath());
		assertTrue(output, output.contains("[Gültig]:" + dir.getPath() + "/proj/localhost" + PORT + "/index.html.file"));
		waitForEnabledButtons();

		click(button("Projekt validieren"), "Fehler: Der ausgewählte Speicherort existiert nicht!", "", new File(dir, "fehlt").getPath());
		waitForEnabledButtons();

		// Three subdirectories exceed the limit of two, so the GUI reports a change without
		// starting a process.
		File changed = temp.newFolder();
		for (String name : new String[] { "a", "b", "c" })
			new File(changed, name).mkdir();
		click(button("Projekt validieren"), "Das Projekt wurde verändert, es dürften nur zwei Ordner existieren!", "", changed.getPath());
		waitForEnabledButtons();

		File script = new File(dir, "proj/localhost" + PORT + "/script.js");
		// Appending to script.js changes its checksum, so validation must list this file as
		// invalid.
		Files.write(script.toPath(), "\n// verändert".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		output = click(button("Projekt validieren"), "Eine oder mehrere Daten der ausgewählten Sicherung wurden verändert.", "", dir.getPath());
		assertTrue(output, output.contains("[Ungültig]:" + script.getPath()));
		waitForEnabledButtons();
	}

	@Test
	public void helpMenuShowsHelp() throws Exception {
		click(menuItem("Hilfe", "Anzeigen"), "Die folgende Hilfe bezieht sich auf die Verwendung von Webstamp über die Konsole.");
	}

	@Test
	public void aboutMenuOpensAboutWindow() throws Exception {
		// ShowAbout builds and shows its frame inside the listener, so the frame already exists
		// once invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> menuItem("About", "Anzeigen").doClick());
		for (Frame frame : Frame.getFrames())
			if (frame.getTitle().equals("About") && frame.isVisible() && !find(frame, ContentPanel.class, new ArrayList<Component>()).isEmpty())
				return;
		fail("Kein About-Fenster mit ContentPanel");
	}
}
