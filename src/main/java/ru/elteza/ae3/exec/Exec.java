package ru.elteza.ae3.exec;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseObject;

/** Processes: the root one, the current one, new ones. */
public final class Exec {
	private static final ExecProcess ROOT = new ExecProcess(null, "root");

	/** Calls a function in a new process of its own, without waiting for it.
	 *
	 * @param ctx the process the new one is created in
	 * @param title what it is for
	 * @param function the function
	 * @param thisObject 'this' of the call
	 * @param store where the result goes
	 * @param argument the argument */
	public static void callAsyncForkUnrelated(final ExecProcess ctx, final String title, final BaseFunction function, final BaseObject thisObject, final ResultHandler store, final BaseObject argument) {
		final ExecProcess process = Exec.createProcess(ctx, title);
		Act.launch(process, (final BaseObject value) -> function.execCallPrepare(process, thisObject, store, false, value), argument);
	}

	/** @param parent the process it is created in
	 * @param title what it is for
	 * @return new process */
	public static ExecProcess createProcess(final ExecProcess parent, final String title) {
		return new ExecProcess(parent, title);
	}

	/** @param parent the process it is created in
	 * @param ctx the process whose console and folders it works with
	 * @param title what it is for
	 * @return new process */
	public static ExecProcess createProcess(final ExecProcess parent, final ExecProcess ctx, final String title) {
		final ExecProcess process = new ExecProcess(parent, title);
		process.setConsole(ctx.getConsole());
		process.fldVfsRoot = ctx.fldVfsRoot;
		process.fldVfsFocus = ctx.fldVfsFocus;
		process.fldVfsShare = ctx.fldVfsShare;
		return process;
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
