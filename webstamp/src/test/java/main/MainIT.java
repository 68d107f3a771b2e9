/*
 * Runs the packaged program as a separate java process and checks its exit status, console output
 * and the files it writes. One StandInServer is started before all tests and stopped after them,
 * and it answers their HTTP requests. storeFollowsRedirectsAndSkipsWhatCannotBeStored adds more
 * pages to it through serve. Each test takes a fresh folder from TemporaryFolder and stores into
 * it before it verifies, edits or stores again, because verify reads the logs and folders that
 * store wrote.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.StandInServer;

/**
 * Startet webstamp.jar aus dem Programmordner (dist/), wie ein Benutzer es tut. Zeitstempeldienst,
 * Adressabfrage und Webseite beantwortet der Stand-in-Server; die Proxy-Einstellung dafür erhalten
 * die Prozesse über JAVA_TOOL_OPTIONS (siehe pom.xml).
 */
public class MainIT {

	/**
	 * The standin.port system property must be set: Integer.getInteger returns null otherwise, and
	 * unboxing it fails while the class loads.
	 */
	static final int PORT = Integer.getInteger("standin.port");
	/**
	 * Shared by all tests; serve registers new contexts on it while tests run.
	 */
	static HttpServer server;

	/**
	 * newFolder gives an existing but empty folder, which store accepts because it rejects only a
	 * folder that has entries.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = StandInServer.start(PORT, new File(System.getProperty("standin.site")), new File(System.getProperty("standin.truststore")));
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	static class Run {
		int exitCode;
		String output;
	}

	/**
	 * Runs java -jar webstamp.jar in the current working directory, with stderr merged into stdout
	 * so that messages from both streams end up in one string.
	 */
	static Run webstamp(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", "webstamp.jar"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Run run = new Run();
		// The output is read to its end before waitFor, so a full pipe cannot block the child.
		// UTF-8 decoding lets the German messages with umlauts match.
		run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		run.exitCode = process.waitFor();
		return run;
	}

	@Test
	public void helpPrintsAllCommands() throws Exception {
		Run run = webstamp("-c", "help");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("-c store"));
		assertTrue(run.output, run.output.contains("-c verify"));
	}

	@Test
	public void wrongArgumentsEndWithStatus1() throws Exception {
		// With no arguments at all, init fails its first count check.
		Run run = webstamp();
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));

		run = webstamp("-c", "foo");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Fehler, sie müssen eines der folgenden Kommandos benutzen: 'store', 'verify','help'."));

		// Four arguments are fewer than the eight that store needs.
		run = webstamp("-c", "store", "-url", "http://localhost/");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));

		// Two arguments, while verify accepts exactly four.
		run = webstamp("-c", "verify");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));
	}

	static Run store(File dir) throws Exception {
		// Twelve arguments, the most that store accepts.
		return webstamp("-c", "store", "-url", "http://localhost:" + PORT + "/index.html", "-dir", dir.getPath(), "-name", "proj",
				"-fetchExtDomains", "true", "-fetchHTMLScripts", "false");
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void storeBacksUpPageWithResourcesLogsAndTimeStamp() throws Exception {
		File dir = temp.newFolder();
		Run run = store(dir);
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Der Sicherungsvorgang ist abgeschlossen."));
		assertTrue(run.output, run.output.contains("Der Zeitstempel für die gesicherten Daten ist gültig"));

		// Host and port are joined without a colon in the folder name of the stored site.
		String site = "localhost" + PORT + "/";
		for (String name : new String[] { "index.html.file", "style.css", "script.js", "logo.png", "background.gif" }) {
			assertTrue(name, new File(dir, "proj/" + site + name).isFile());
			assertTrue(name, new File(dir, "proj_live/" + site + name).isFile());
		}
		for (String log : new String[] { "default", "filename", "header", "checksum", "certificate" }) {
			assertTrue(log, new File(dir, "proj_" + log + ".log").isFile());
		}
		// Die Live-Version verweist auf die lokalen Dateien.
		assertTrue(read(new File(dir, "proj_live/" + site + "index.html.file")).contains("href=\"file:///" + dir.getPath() + "/proj_live/" + site + "style.css\""));
		assertTrue(read(new File(dir, "proj_live/" + site + "style.css")).contains("url(file:///" + dir.getPath() + "/proj_live/" + site + "background.gif)"));

		String checksums = read(new File(dir, "proj_checksum.log"));
		assertTrue(checksums, checksums.startsWith("In diesem Log befinden sich die Hash Werte"));
		// Five stored files. verify later expects 5*2+5 = 15 files under dir: five in proj, five
		// in proj_live and the five logs.
		assertTrue(checksums, checksums.contains("\nDateien Anzahl: 5\n"));
		byte[] logo = Files.readAllBytes(new File(dir, "proj/" + site + "logo.png").toPath());
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(logo));
		// verifyHashList reads this entry format: lowercase hex SHA-512, one space, then the path
		// relative to dir. It splits the entry at the first space.
		assertTrue(checksums, checksums.contains(hash + " proj/" + site + "logo.png\n"));
	}

	@Test
	public void verifyAcceptsUnchangedBackup() throws Exception {
		File dir = temp.newFolder();
		store(dir);
		Run run = webstamp("-c", "verify", "-dir", dir.getPath());
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Der Zeitstempel für die gesicherten Daten ist gültig"));
		// verifyHashList puts the -dir value plus "/" in front of the relative path, so the
		// printed path is dir + "/proj/...".
		assertTrue(run.output, run.output.contains("[Gültig]:" + dir.getPath() + "/proj/localhost" + PORT + "/logo.png"));
		assertTrue(run.output, run.output.contains("[Info]:Die Sicherung beinhaltet 5 Datei(en)."));
		assertTrue(run.output, run.output.contains("Alle Daten der ausgewählten Sicherung sind gültig!"));

		// Ohne den Trust Store des Stand-ins geht das Zertifikat des Zeitstempels auf keine vertrauenswürdige Wurzel zurück.
		ProcessBuilder untrusted = new ProcessBuilder("java", "-jar", "webstamp.jar", "-c", "verify", "-dir", dir.getPath()).redirectErrorStream(true);
		untrusted.environment().remove("JAVA_TOOL_OPTIONS");
		// Only the output of this run is checked; its exit code is not awaited.
		String output = new String(untrusted.start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(output, output.contains("Der Zeitstempel für die gesicherten Daten konnte nicht überprüft werden."));
	}

	@Test
	public void changedBackupIsReported() throws Exception {
		File dir = temp.newFolder();
		store(dir);

		// The folder already holds the first backup, so store stops with status 1 before
		// downloading anything.
		Run run = store(dir);
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Fehler: Die Sicherung benötigt als Speicherort einen leeren Ordner!"));

		File style = new File(dir, "proj/localhost" + PORT + "/style.css");
		// The new content changes the SHA-512 of style.css, so its entry prints as invalid while
		// the other entries are still listed.
		Files.write(style.toPath(), "body { color: red; }".getBytes(StandardCharsets.UTF_8));
		run = webstamp("-c", "verify", "-dir", dir.getPath());
		assertTrue(run.output, run.output.contains("[Ungültig]:" + style.getPath()));
		assertTrue(run.output, run.output.contains("Eine oder mehrere Daten der ausgewählten Sicherung wurden verändert."));

		// One extra file raises the recursive count to 16 instead of 15, so the count check fails
		// and verifyHashList returns at once.
		new File(dir, "proj/extra.html").createNewFile();
		run = webstamp("-c", "verify", "-dir", dir.getPath());
		assertTrue(run.output, run.output.contains("[Info]:Die Sicherung sollte 5 Datei(en) enthalten"));
		assertTrue(run.output, run.output.contains("Eine oder mehrere Daten der ausgewählten Sicherung wurden verändert."));

		// Appending changes the bytes of the list that the timestamp certificate was made for.
		Files.write(new File(dir, "proj_checksum.log").toPath(), "0 proj/extra.html\n".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		run = webstamp("-c", "verify", "-dir", dir.getPath());
		assertTrue(run.output, run.output.contains("Der Zeitstempel für die gesicherten Daten ist nicht gültig."));

		// Without the list, opening it in verifyHashList throws. The catch sets the result to
		// false, and verify prints the change message.
		new File(dir, "proj_checksum.log").delete();
		run = webstamp("-c", "verify", "-dir", dir.getPath());
		assertTrue(run.output, run.output.contains("Eine oder mehrere Daten der ausgewählten Sicherung wurden verändert."));
	}

	/** Beantwortet /welt/path auf dem Stand-in-Server mit code, dem Kopf header: value und body. */
	static void serve(String path, int code, String header, String value, String body) {
		// HttpServer refuses a context path that is already registered, so each path can be served
		// only once per server, which means once across all tests.
		server.createContext("/welt/" + path, exchange -> {
			// A HEAD request gets the headers but no body.
			byte[] bytes = exchange.getRequestMethod().equals("HEAD") ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set(header, value);
			// A length of -1 tells HttpExchange that no body follows. This covers HEAD requests
			// and the empty body of the redirect.
			exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
	}

	@Test
	public void storeFollowsRedirectsAndSkipsWhatCannotBeStored() throws Exception {
		String type = "Content-Type";
		// The page points to resources through a stylesheet link, an external script, string
		// literals in an inline script, a data: URI, and two images that answer with a 301 and a
		// 503.
		serve("seite.html", 200, type, "text/html", "<html><head><link rel=\"stylesheet\" href=\"welt.css\"><script src=\"modern.js\"></script>"
				+ "<script>var bilder = [\"eins.png\", \"zwei.png\"];</script></head><body><img src=\"data:image/gif;base64,R0lGODlhAQABAAAAACw=\">"
				+ "<img src=\"umgezogen.png\"><img src=\"ueberlastet.png\"></body></html>");
		serve("welt.css", 200, type, "text/css", "a { background: url(x/b.png); }\nb { background: url(b.png); }\n");
		serve("modern.js", 200, type, "text/javascript", "var bild = \"http://localhost:" + PORT + "/welt/js.png\";\n");
		serve("umgezogen.png", 301, "Location", "/welt/ziel.png", "");
		serve("ueberlastet.png", 503, type, "text/plain", "später");
		// Each image's body is its own name, so the content of a stored file shows which URL it
		// came from.
		for (String image : new String[] { "x/b.png", "b.png", "js.png", "eins.png", "zwei.png", "ziel.png" })
			serve(image, 200, type, "image/png", image);

		File dir = temp.newFolder();
		// Only eight arguments, so both flags keep their defaults: content from external domains
		// is fetched, HTML from CSS and JS is not.
		Run run = webstamp("-c", "store", "-url", "http://localhost:" + PORT + "/welt/seite.html", "-dir", dir.getPath(), "-name", "proj");
		assertEquals(run.output, 0, run.exitCode);
		assertTrue(run.output, run.output.contains("Der Zeitstempel für die gesicherten Daten ist gültig"));
		String site = "proj/localhost" + PORT + "/welt/";
		assertTrue(new File(dir, site + "zwei.png").isFile());
		assertTrue(new File(dir, site + "js.png").isFile());
		// umgezogen.png is stored under its own name but holds the body of ziel.png, the Location
		// target of the 301.
		assertEquals("ziel.png", read(new File(dir, site + "umgezogen.png")));
		String css = read(new File(dir, "proj_live/localhost" + PORT + "/welt/welt.css"));
		String live = "file:///" + dir.getPath() + "/proj_live/localhost" + PORT + "/welt/";
		assertTrue(css, css.contains("url(" + live + "x/b.png)") && css.contains("url(" + live + "b.png)"));
	}
}
