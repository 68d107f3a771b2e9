package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Startet webstamp.jar aus dem Programmordner (dist/), wie ein Benutzer es tut.
 */
public class MainIT {

	static class Run {
		int exitCode;
		String output;
	}

	static Run webstamp(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<String>(Arrays.asList("java", "-jar", "webstamp.jar"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		Run run = new Run();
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
		Run run = webstamp();
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));

		run = webstamp("-c", "foo");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Fehler, sie müssen eines der folgenden Kommandos benutzen: 'store', 'verify','help'."));

		run = webstamp("-c", "store", "-url", "http://localhost/");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));

		run = webstamp("-c", "verify");
		assertEquals(1, run.exitCode);
		assertTrue(run.output, run.output.contains("Ungültige Parameter Anzahl"));
	}
}
