/*
 * Starts the program's root console: leading "--start <service>" pairs are split off the
 * arguments, and whatever remains is the command, or "shell" if nothing remains. A non-daemon
 * thread then runs a task on a fresh process whose file-system root, focus and share point at the
 * given root. The task starts the requested services in order through Shell.exec and stops at the
 * first failure. Only after that does it switch the process to standard I/O and run the command.
 * main blocks on that thread and then exits the JVM.
 */
package ru.elteza.ae3.console;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.OneJobThread;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.shell.Shell;
import ru.elteza.ae3.e4.act.SystemShutdown;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.vfs.EntryVfsRoot;
import ru.elteza.ae3.vfs.Storage;

public class MainConsole {

	/**
	 * The program: boots the engine, runs the console on the root of the virtual file system
	 * with the arguments given (see {@link #startConsoleThread(EntryVfsRoot, String[], String[])}),
	 * waits for it and exits: with 1 when the arguments are wrong, 0 otherwise.
	 */
	public static void main(final String[] args) {

		Engine.createGuid();
		final EntryVfsRoot root = Storage.ROOT;
		// The hook runs SystemShutdown.onSystemShutdown when the JVM exits, including through the
		// System.exit calls below.
		Runtime.getRuntime().addShutdownHook(new Thread(SystemShutdown::onSystemShutdown, "AE3: shutdown"));
		try {
			// Arguments are parsed on this thread before the console thread exists, so a malformed
			// "--start" arrives here as IllegalArgumentException.
			MainConsole.waitConsoleThread(MainConsole.startConsoleThread(root, args, null));
		} catch (final IllegalArgumentException e) {
			ConsoleStdio.INSTANCE.sendError(e.getMessage());
			System.exit(1);
		}
		// The result returned by the console task does not affect this exit code.
		System.exit(0);
	}

	/**
	 * Starts the root console thread: requested services are started first, then the
	 * command (or an interactive shell) is executed.
	 */
	public static final Thread startConsoleThread(final EntryVfsRoot root, final String[] args, final String[] injectServices) {

		// Services from injectServices come first, in their given order, with duplicates dropped;
		// names from "--start" are appended after them under the same rule.
		final List<String> servicesToStart = new ArrayList<>();
		if (injectServices != null && injectServices.length > 0) {
			for (final String name : injectServices) {
				if (!servicesToStart.contains(name)) {
					servicesToStart.add(name);
				}
			}
		}
		final String[] commandArgs;
		{
			String[] remaining = args;
			// Each pass consumes one leading "--start <name>" pair; e.g.
			// ["--start","web","--start","web","ls"] gives services [web] and command [ls], while
			// ["--start","web"] leaves nothing and so gets ["shell"].
			for (;;) {
				if (remaining == null || remaining.length == 0) {
					remaining = new String[] {
							"shell"
					};
					break;
				}
				final String first = remaining[0];
				assert first != null : "null argument[0], that's mean!";
				if (!first.equals("--start")) {
					break;
				}
				if (remaining.length < 2) {
					// Thrown for a trailing "--start" that has no service name after it.
					throw new IllegalArgumentException("'--start' option expects service name to follow in next argument");
				}
				final String serviceName = remaining[1];
				assert serviceName != null : "null argument[1], that's mean!";
				if (!servicesToStart.contains(serviceName)) {
					servicesToStart.add(serviceName);
				}
				{
					final String[] tmp = remaining;
					// Drops the two consumed elements by copying the tail into an array two
					// shorter.
					remaining = new String[tmp.length - 2];
					System.arraycopy(
							tmp,
							2,
							remaining,
							0,
							remaining.length);
				}
			}
			commandArgs = remaining;
		}

		final ExecProcess process = Exec.createProcess(Exec.getRootProcess(), "root console");

		final Console console = process.getConsole();
		console.sendMessage("console class", console.getClass().getName());

		process.fldVfsRoot = root;
		// Focus and share are the same container object derived from the root.
		process.fldVfsFocus = process.fldVfsShare = root.toContainer();

		final Thread result = new OneJobThread(
				process,
				new Function<String[], ExecStateCode>() {

					@Override
					public ExecStateCode apply(final String[] command) {
						// A result of null or NEXT counts as success; any other result skips the
						// remaining services and the command and becomes the task's result.
						for (final String serviceName : servicesToStart) {

							final String[] args;
							{
								args = new String[] {
										"service",
										"start",
										serviceName
								};
							}

							final ExecStateCode result = Shell.exec(
									process,
									args);
							if (result != null && result != ExecStateCode.NEXT) {

								/**
								 * it is an error joined to the console
								 */
								console.setStateError();

								/**
								 * print something on console
								 */
								if (result == ExecStateCode.ERROR) {

									if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
										final BaseObject obj = process.vmGetResultImmediate();
										console.sendMessage(
												obj instanceof Throwable && ((Throwable) obj) == (Throwable) obj
														? Format.Throwable.toText((Throwable) obj)
														: String.valueOf(obj));
									} else {
										console.sendMessage("Message: " + process.vmGetResultImmediate());
									}

								}

								// This line is printed while the console is in error state, and
								// the state is reset before returning.
								console.sendMessage("Failed to start service '" + serviceName + "', code: " + result);

								/**
								 * restoring normal console state
								 */
								console.setStateNormal();

								/**
								 * return failed
								 */
								return result;
							}
						}

						/**
						 * switch to stdio console.
						 */
						process.setConsole(ConsoleStdio.INSTANCE);
						// The local console variable still refers to the process's original
						// console, so this and later messages go there, while the command itself
						// writes to ConsoleStdio.
						console.sendMessage("console class", process.getConsole().getClass().getName());

						console.sendMessage("console command: " + Arrays.asList(command));

						// The command is judged by the same success rule as the services.
						final ExecStateCode result = Shell.exec(
								process,
								command);
						if (result != null && result != ExecStateCode.NEXT) {

							/**
							 * it is an error joined to the console
							 */
							console.setStateError();

							/**
							 * print something on console
							 */
							if (result == ExecStateCode.ERROR) {

								if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
									final BaseObject obj = process.vmGetResultImmediate();
									console.sendMessage(
											obj instanceof Throwable && ((Throwable) obj) == (Throwable) obj
													? Format.Throwable.toText((Throwable) obj)
													: String.valueOf(obj));
								} else {
									console.sendMessage("Message: " + process.vmGetResultImmediate());
								}

							}

							console.sendMessage("Failed to execute command, code: " + result);

							/**
							 * restoring normal console state
							 */
							console.setStateNormal();

							/**
							 * return error
							 */
							return result;
						}

						console.sendMessage("console finished.");
						// null means the command finished without error.
						return null;
					}

					@Override
					public String toString() {
						return "[MainConsoleTask]";
					}
				},
				commandArgs,
				"Root Console Context Thread");
		// Being non-daemon, the thread keeps the JVM alive even if main stops waiting for it.
		result.setDaemon(false);

		result.start();
		return result;
	}

	/**
	 * Waits until the given console thread finishes.
	 */
	public static final void waitConsoleThread(final Thread thread) {
		while (thread.isAlive()) {
			try {
				thread.join();
			} catch (final InterruptedException e) {
				ConsoleStdio.INSTANCE.sendMessage("waitConsoleThread: interrupted");
				// On interruption the wait is abandoned, and main goes on to exit while the
				// console may still be running.
				return;
			}
		}
	}
}
