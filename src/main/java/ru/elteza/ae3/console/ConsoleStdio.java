package ru.elteza.ae3.console;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;

/** The console over standard input and output; while the state is 'error' messages go to
 * standard error. */
public final class ConsoleStdio implements Console {
	/** The one console over standard input and output */
	public static final ConsoleStdio INSTANCE = new ConsoleStdio();

	private static final FileInputStream INPUT = new FileInputStream(FileDescriptor.in);

	private boolean stateError;

	private ConsoleStdio() {
		// singleton
	}

	@Override
	public boolean isInteractive() {
		return System.console() != null;
	}

	@Override
	public String readPassword(final String prompt) {
		if (System.console() != null) {
			final char[] password = System.console().readPassword("%s", prompt);
			return password == null
				? null
				: new String(password);
		}
		return this.readString(prompt);
	}

	@Override
	public synchronized String readString(final String prompt) {
		System.out.print(prompt);
		System.out.flush();
		// a byte at a time, unbuffered: the lines after this one stay in standard input for the
		// program that a reboot starts next
		final ByteArrayOutputStream line = new ByteArrayOutputStream();
		try {
			for (int b; (b = ConsoleStdio.INPUT.read()) != '\n';) {
				if (b == -1) {
					if (line.size() == 0) {
						return null;
					}
					break;
				}
				line.write(b);
			}
		} catch (final IOException e) {
			return null;
		}
		return line.toString().replaceFirst("\r$", "");
	}

	@Override
	public void sendError(final String message) {
		System.err.println(message);
	}

	@Override
	public void sendMessage(final String message) {
		final PrintStream out = this.stateError
			? System.err
			: System.out;
		out.println(message);
	}

	@Override
	public void setStateAttention() {
		this.stateError = false;
	}

	@Override
	public void setStateError() {
		this.stateError = true;
	}

	@Override
	public void setStateNormal() {
		this.stateError = false;
	}
}
