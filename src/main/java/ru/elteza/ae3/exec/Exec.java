package ru.elteza.ae3.exec;

/** Processes: the root one, the current one, new ones. */
public final class Exec {
	private static final ExecProcess ROOT = new ExecProcess(null, "root");

	/** @param parent the process it is created in
	 * @param title what it is for
	 * @return new process */
	public static ExecProcess createProcess(final ExecProcess parent, final String title) {
		return new ExecProcess(parent, title);
	}

	/** @return the process of this thread, the root process when it has none */
	public static ExecProcess currentProcess() {
		final ExecProcess process = ImplementExec.staticCurrentProcess();
		return process == null
			? Exec.ROOT
			: process;
	}

	/** @return the root process */
	public static ExecProcess getRootProcess() {
		return Exec.ROOT;
	}

	private Exec() {
		// static
	}
}
