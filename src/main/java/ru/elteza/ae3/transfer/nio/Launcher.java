package ru.elteza.ae3.transfer.nio;

import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.ExecProcess;

/** An action queued on a socket behind the bytes to write before it. */
final class Launcher {

	private final ExecProcess process;

	private final Function<Object, Object> function;

	private final Object argument;

	Launcher(final ExecProcess process, final Function<Object, Object> function, final Object argument) {

		this.process = process;
		this.function = function;
		this.argument = argument;
	}

	/** Runs the action in another thread. */
	final void launch() {

		Act.launch(this.process, this.function, this.argument);
	}

	@Override
	public final String toString() {

		return "[Launcher " + this.function + "]";
	}
}
