/*
 * Prints the JVM's total, maximum and free memory from Runtime, each as a compact figure with the
 * exact byte count. With -gc as the first argument, it first runs garbage collection twice, then
 * finalization, then collection again, sending a progress message before each step.
 */
package ru.elteza.ae3.console.shell;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;

public class CommandFree extends AbstractShellCommand {

	private static final String formatAmount(final long bytes) {

		return Format.Compact.toBytes(bytes) + " (" + bytes + ")";
	}

	@Override
	public CommandFree clone() {

		return this;
	}

	@Override
	public ExecStateCode execCallImpl(final ExecProcess ctx) {

		final Console console = ctx.getConsole();
		console.sendMessage("Memory information:");

		/**
		 * arguments assumed
		 */
		final BaseArray arguments = ctx;
		// A missing argument reads as "", so only an exact -gc at index 1 triggers the cleanup.
		final boolean cleanUp = Base.getString(arguments, 1, "").equals("-gc");
		if (cleanUp) {
			console.sendProgress("gc");
			Runtime.getRuntime().gc();
			console.sendProgress("gc");
			Runtime.getRuntime().gc();
			console.sendProgress("fin");
			Runtime.getRuntime().runFinalization();
			console.sendProgress("gc");
			Runtime.getRuntime().gc();
		}

		// The figures are read after the cleanup, so they reflect its effect.
		console.sendMessage("\tTotal memory: " + CommandFree.formatAmount(Runtime.getRuntime().totalMemory()));
		console.sendMessage("\tMax. memory : " + CommandFree.formatAmount(Runtime.getRuntime().maxMemory()));
		console.sendMessage("\tFree memory : " + CommandFree.formatAmount(Runtime.getRuntime().freeMemory()));
		return null;
	}

	@Override
	public String getDescription() {

		return "displays memory information";
	}

	@Override
	public String getManual() {

		return "Usage: free [-gc]\r\nDisplays memory information.\r\nUse -gc option to perform garbage collection and object finalization.";
	}

	@Override
	public String getName() {

		return "free";
	}

}
