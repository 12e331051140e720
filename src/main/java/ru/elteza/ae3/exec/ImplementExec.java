package ru.elteza.ae3.exec;

import ru.elteza.ae3.act.ContextThread;

/** The process of each thread: threads started in a process run in it too. */
public final class ImplementExec {
	/** The process of the thread, inherited by the threads it starts */
	public static final InheritableThreadLocal<ExecProcess> AT_LEAST = new InheritableThreadLocal<>();

	/** @return the process of this thread: the context of a context thread, else the one it
	 *         inherited; null when it has none */
	public static ExecProcess staticCurrentProcess() {
		final Thread thread = Thread.currentThread();
		if (thread instanceof ContextThread<?> && ((ContextThread<?>) thread).getContext() instanceof ExecProcess) {
			return (ExecProcess) ((ContextThread<?>) thread).getContext();
		}
		return ImplementExec.AT_LEAST.get();
	}

	private ImplementExec() {
		// static
	}
}
