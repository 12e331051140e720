/*
 * Tests the command shell: each command runs in a new process whose storage root, focus and share
 * are set to the storage root, and ConsoleRecorder keeps what it prints. The run helper checks the
 * returned state code, with NEXT counted as normal completion, while start launches the program in
 * a separate JVM to test startup arguments and storage kept across restarts.
 */
package ru.elteza.ae3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.console.shell.Shell;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.vfs.Storage;

public class ShellTest {
	/** A console that keeps what is written to it. */
	static final class ConsoleRecorder implements Console {
		/**
		 * Messages and errors go into one list in the order written, with errors prefixed 'ERROR
		 * '.
		 */
		final List<String> lines = new ArrayList<>();

		@Override
		public boolean isInteractive() {
			// The console is not interactive and its reads return null, so no command gets typed
			// input.
			return false;
		}

		@Override
		public String readPassword(final String prompt) {
			return null;
		}

		@Override
		public String readString(final String prompt) {
			return null;
		}

		@Override
		public void sendError(final String message) {
			this.lines.add("ERROR " + message);
		}

		@Override
		public void sendMessage(final String message) {
			this.lines.add(message);
		}

		@Override
		public void setStateAttention() {
			// plain
		}

		@Override
		public void setStateError() {
			// plain
		}

		@Override
		public void setStateNormal() {
			// plain
		}
	}

	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	/** Runs a command in a process made as MainConsole makes it.
	 * @return what the console printed */
	private static String run(final ExecStateCode expected, final String... command) {
		final ExecProcess process = Exec.createProcess(Exec.getRootProcess(), "root console");
		process.fldVfsRoot = Storage.ROOT;
		process.fldVfsFocus = process.fldVfsShare = Storage.ROOT.toContainer();
		final ConsoleRecorder console = new ConsoleRecorder();
		process.setConsole(console);
		final ExecStateCode code = Shell.exec(process, command);
		// NEXT maps to null, so callers pass null for success; on a mismatch the message shows the
		// command and its output.
		assertSame(String.join(" ", command) + " " + console.lines, expected, code == ExecStateCode.NEXT
			? null
			: code);
		return String.join("\n", console.lines);
	}

	@Test
	public void everyRegisteredCommandRuns() {
		// A GUID in the folder name keeps this run apart from files left by others.
		final String folder = "/shell-" + Engine.createGuid();
		assertEquals("hello there", run(null, "echo", "hello", "there"));
		run(null, "mkdir", folder + "/sub");
		// The commands below depend on these files: cat reads 'text', ls and lsrange from 'n' to
		// 't' find 'number', and cp puts 'text' into 'sub'.
		run(null, "mkstring", folder + "/text", "some", "words");
		run(null, "mknumber", folder + "/number", "42");
		assertTrue(run(null, "cat", folder + "/text").contains("some words"));
		assertTrue(run(null, "ls", folder).contains("number"));
		assertTrue(run(null, "lsrange", folder, "n", "t").contains("number"));
		run(null, "cp", folder + "/text", folder + "/sub");
		run(null, "mv", folder + "/number", folder + "/renamed");
		assertTrue(run(null, "ls", folder + "/sub").contains("text"));
		// --list-limit=2 caps find at exactly two lines of output.
		assertEquals(2, run(null, "find", "--list-limit=2", folder).split("\n").length);
		// md5 must begin its output with the hex digest of the text's UTF-8 bytes, computed here
		// independently.
		assertTrue(run(null, "md5", folder + "/text").startsWith(ShellTest.md5("some words")));
		assertEquals("4", run(null, "calc", "Math.sqrt(16)"));
		assertTrue(run(null, "help").contains("calc"));
		assertTrue(run(null, "man", "echo").contains("Usage: echo"));
		assertTrue(run(null, "hostname").contains(Engine.HOST_NAME));
		assertTrue(run(null, "df", "-h").contains("usable"));
		final String traced = run(null, "trace", "-c", "echo", "traced");
		assertTrue(traced, traced.contains("CALL") && traced.contains("traced"));
		// samples all processes for five seconds
		run(null, "trace", "-c", "--sample-all");
		run(null, "rm", "-r", folder);
		// exit ends with RETURN, even for a process created with a null parent.
		assertEquals(ExecStateCode.RETURN, Shell.exec(Exec.createProcess(null, "x"), new String[]{
				"exit"
		}));
		for (final String command : new String[]{
				"date", "env", "free", "groupname", "ps", "pwd", "time", "uname", "uptime", "ifconfig"
		}) {
			// These only have to complete with NEXT; their output is not checked.
			run(null, command);
		}
	}

	@Test
	public void commandsRefuseWhatTheyCheck() {
		// Each of these must fail with ERROR: an unknown command, cat with no path or a missing
		// one, an incomplete expression and an unknown service.
		assertTrue(run(ExecStateCode.ERROR, "no-such-command").length() >= 0);
		run(ExecStateCode.ERROR, "cat");
		run(ExecStateCode.ERROR, "cat", "/no/such/path-" + Engine.createGuid());
		run(ExecStateCode.ERROR, "calc", "1 +");
		run(ExecStateCode.ERROR, "service", "start", "no-such-service");
		// Grouped short options split into letters, so '-ab' yields b.
		assertTrue(Shell.calculateOptions("-ab").contains("b"));
	}

	@Test
	public void theStartRunsItsArgumentsAndKeepsFilesAcrossRestarts() throws IOException, InterruptedException {
		final String folder = "/start-" + Engine.createGuid();
		assertTrue(start("echo", "started").contains("started"));
		start("mkdir", folder);
		// This JVM lists the folder made by the previous one, since every start uses the same
		// '-start' folders.
		assertTrue("stored before the restart", start("ls", "/").contains(folder.substring(1)));
		assertTrue(start("--start", "discovery", "echo", "with discovery").contains("with discovery"));
	}

	private static String md5(final String text) {
		try {
			final StringBuilder hex = new StringBuilder();
			for (final byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				// b & 0xFF turns a negative byte into 0 to 255, so -1 prints as 'ff' and not as a
				// sign-extended value.
				hex.append(String.format("%02x", Integer.valueOf(b & 0xFF)));
			}
			return hex.toString();
		} catch (final java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the program, as the README starts it, in a new JVM on the tests' folders. */
	private static String start(final String... args) throws IOException, InterruptedException {
		// The child uses this JVM's java executable and class path.
		final List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path")));
		for (final String name : new String[]{
				"public", "protected", "private"
		}) {
			// folders of its own: the store of this JVM is open
			command.add("-Dru.elteza.ae3.properties.path." + name + "=" + System.getProperty("ru.elteza.ae3.properties.path." + name) + "-start");
		}
		// The discovery group is set to the loopback address.
		command.add("-Dru.elteza.ae3.properties.discovery.group=127.0.0.1");
		command.add("ru.elteza.ae3.console.MainConsole");
		command.addAll(List.of(args));
		final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Closing standard input gives the child end of input at once.
		process.getOutputStream().close();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// A nonzero exit fails the test, with the whole output as the message.
		assertEquals(output, 0, process.exitValue());
		return output;
	}
}
