package ru.elteza.ae3.exec;

/** The process of each thread: threads started in a process run in it too. */
public final class ImplementExec {
	/** The process of the thread, inherited by the threads it starts */
	public static final InheritableThreadLocal<ExecProcess> AT_LEAST = new InheritableThreadLocal<>();

	/** @return the process of this thread, null when it has none */
	public static ExecProcess staticCurrentProcess() {
		return ImplementExec.AT_LEAST.get();
	}

	private ImplementExec() {
		// static
	}
}
