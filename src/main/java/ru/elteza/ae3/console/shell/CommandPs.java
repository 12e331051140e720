/*
 * Implements the "ps" shell command, which walks the JVM thread tree from its topmost thread group
 * and prints groups and threads to the console. execCallImpl parses one optional dash-prefixed
 * option word, climbs to the root group and prints estimated counts. It then picks either a flat
 * listing of threads or groups, or a nested tree drawn by dumpGroup. dumpGroup recurses through
 * subgroups and hands each thread to dumpThread, which filters waiting threads, appends a text
 * block and reports whether it wrote anything. One StringBuilder is shared through the whole walk
 * and flushed to the console in chunks.
 */
package ru.elteza.ae3.console.shell;

import java.util.Arrays;

import ru.elteza.ae3.act.ContextThread;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecStateCode;
import ru.elteza.ae3.help.Format;

public class CommandPs extends AbstractShellCommand {

	/**
	 * The same instance is returned because the command keeps no per-call state; everything lives
	 * in locals of execCallImpl.
	 */
	@Override
	public CommandPs clone() {
		return this;
	}

	public ExecStateCode execCallImpl(final ExecProcess ctx) {
		
		final Console console = ctx.getConsole(); 
		final BaseArray arguments = ctx;
		
		// Index 0 holds the command name itself, so options start at index 1.
		int argIndex = 1;
		final String options = Base.getString(arguments, argIndex, "");
		final boolean all;
		final boolean mode1;
		final boolean verbose;
		final boolean groups;
		final boolean flat;
		// Only a first argument starting with "-" is read as options: a shows all threads, r skips
		// every waiting thread, v gives verbose output, g lists groups without threads, and f
		// gives a flat listing.
		if (options.startsWith("-")) {
			all = Shell.calculateOptions(options).contains("a");
			mode1 = Shell.calculateOptions(options).contains("r");
			verbose = Shell.calculateOptions(options).contains("v");
			groups = Shell.calculateOptions(options).contains("g");
			flat = Shell.calculateOptions(options).contains("f");
			argIndex++;
		} else {
			all = false;
			mode1 = false;
			verbose = false;
			groups = false;
			flat = false;
		}
		
		// Follows parent links until getParent returns null, so root ends at the topmost group
		// reachable from the current thread; for a chain main -> system the loop stops with root
		// set to system.
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		ThreadGroup parent = root;
		while ( parent != null && (parent = parent.getParent()) != null ) {
			root = parent;
		}
		final ThreadGroup threadTree = root;
		final StringBuilder builder = new StringBuilder();
		
		// Both counts are estimates, so the arrays below are sized at twice these values to leave
		// room for threads or groups created meanwhile; enumerate fills at most the array length
		// and returns how many entries it stored.
		final int threadCount = threadTree.activeCount();
		final int groupCount = threadTree.activeGroupCount();
		console.sendMessage("An estimate of " + Format.Compact.toDecimal( groupCount ) + " groups and " + Format.Compact.toDecimal( threadCount ) + " threads alive.");
		// Flat mode lists every group or thread under the root at one indent level; with -g each
		// group is printed without threads because both temp arrays passed to dumpGroup are null.
		if (flat) {
			if (groups) {
				final ThreadGroup[] tempGroups = new ThreadGroup[groupCount << 1];
				final int size = threadTree.enumerate(tempGroups, true);
				for (int i = 0; i < size; i++) {
					final ThreadGroup group = tempGroups[i];
					this.dumpGroup(console, builder, "\t", group, all, mode1, verbose, null, null);
				}
				return null;
			}
			final Thread[] tempThreads = new Thread[threadCount << 1];
			final int size = threadTree.enumerate(tempThreads, true);
			for (int i = 0; i < size; i++) {
				final Thread thread = tempThreads[i];
				// A thread rejected by the filter leaves nothing in the builder, so only written
				// blocks are sent and the builder is cleared after each.
				if (CommandPs.dumpThread(builder, "\t", thread, all, mode1, verbose)) {
					console.sendMessage(builder.toString());
					builder.setLength(0);
				}
			}
			return null;
		}
		// Tree mode passes a non-null tempGroups, which makes dumpGroup nest subgroups and buffer
		// all output; a null tempThreads under -g leaves threads out. The whole tree goes out as
		// one message at the end.
		final ThreadGroup[] tempGroups = new ThreadGroup[groupCount << 1];
		final Thread[] tempThreads = groups
				? null
				: new Thread[threadCount << 1];
		this.dumpGroup(console, builder, "    ", threadTree, all, mode1, verbose, tempGroups, tempThreads);
		console.sendMessage(builder.toString());
		builder.setLength(0);
		return null;
	}

	/**
	 * Behaviour depends on which arrays are null: with tempGroups set it draws a nested tree with
	 * " |   " indentation and buffers everything; with tempGroups null it sends this group's
	 * header at once. The same two arrays are reused at every recursion level.
	 */
	private void dumpGroup(final Console console, final StringBuilder builder, final String ident, final ThreadGroup group, final boolean all, final boolean mode1, final boolean verbose, final ThreadGroup[] tempGroups, final Thread[] tempThreads) {
		
		builder.append(ident).append("group: ").append(group.getName()).append("\r\n");
		builder.append(ident).append("limit: ").append(group.getMaxPriority()).append("\r\n");
		if (group.getClass() != ThreadGroup.class) {
			builder.append(ident).append("class: ").append(group.getClass().getCanonicalName()).append("\r\n");
		}
		final String thisIdent = tempGroups != null
				? ident + " |   "
				: ident + "\t";
		
		if (tempGroups == null) {
			console.sendMessage(builder.toString());
			builder.setLength(0);
		} else {
			builder.append(thisIdent).append("\r\n");
		}
		if (tempGroups != null) {
			final int count = group.enumerate(tempGroups, false);
			// The copy is needed because the recursive call below overwrites tempGroups with the
			// child's own subgroups before this loop has visited all of its entries.
			final ThreadGroup[] array = Arrays.copyOfRange(tempGroups, 0, count);
			for (int i = 0; i < count; i++) {
				final ThreadGroup grp = array[i];
				this.dumpGroup(console, builder, thisIdent, grp, all, mode1, verbose, tempGroups, tempThreads);
			}
		}
		if (tempThreads != null) {
			// Threads of subgroups are requested only when subgroups are not walked separately, so
			// in tree mode each thread appears once, under its own group.
			final int count = group.enumerate(tempThreads, tempGroups == null);
			int skipped = 0;
			for (int i = 0; i < count; i++) {
				final Thread thread = tempThreads[i];
				if (CommandPs.dumpThread(builder, thisIdent, thread, all, mode1, verbose)) {
					if (tempGroups == null) {
						console.sendMessage(builder.toString());
						builder.setLength(0);
					} else {
						builder.append(thisIdent).append("\r\n");
					}
				} else {
					skipped++;
				}
			}
			// The skip count is noted only in tree mode, e.g. " ... 3 thread(s) skipped.".
			if (skipped > 0 && tempGroups != null) {
				builder.append(thisIdent).append(" ... ").append(skipped).append(" thread(s) skipped.\r\n");
			}
		}
		if (tempGroups != null) {
			// Closes the group's block in tree mode, at the parent's indentation.
			builder.append(ident).append(" |_______ ____ ___ ___ __ __ __ _ _ _  _  _   _").append("\r\n");
			builder.append(ident).append("\r\n");
		}
	}

	/**
	 * Appends one thread's block and returns true, or appends nothing and returns false when the
	 * thread is filtered out. Without -a, a WAITING or TIMED_WAITING thread is skipped if -r is
	 * given or its toString equals "WAITING FOR TASK."; threads in other states are always shown.
	 */
	private static boolean dumpThread(final StringBuilder builder, final String ident, final Thread thread, final boolean all, final boolean mode1, final boolean verbose) {
		
		final Thread.State threadState = thread.getState();
		final boolean inWait = threadState == Thread.State.TIMED_WAITING || threadState == Thread.State.WAITING;
		if (!all) {
			if (inWait && (mode1 || "WAITING FOR TASK.".equals(thread.toString()))) {
				return false;
			}
		}
		builder.append(ident).append("name:  ").append(thread.getName()).append("\r\n");
		builder.append(ident).append("state: ").append(threadState);
		if (thread.isAlive()) {
			builder.append(", ALIVE");
		}
		if (thread.isDaemon()) {
			builder.append(", DAEMON");
		}
		if (thread.isInterrupted()) {
			builder.append(", INTERRUPTED");
		}
		builder.append(", TID=").append(thread.getId());
		builder.append(", PRIO=").append(thread.getPriority()).append("\r\n");
		
		builder.append(ident).append("desc:  ");
		// The continuation indent matches the width of "desc:  " so multi-line descriptions line
		// up under the first line.
		builder.append(Format.Describe.toDescription(thread, ident + "       "));
		builder.append("\r\n");
		// For threads running an ExecProcess its debug object is printed; with -v the parent
		// process chain is walked upward as well, printing each non-null debug value.
		if (thread instanceof ContextThread) {
			final Object contextObject = ((ContextThread) thread).getContext();
			if (contextObject instanceof ExecProcess) {
				final ExecProcess context = (ExecProcess) contextObject;
				final Object debug = context.contextGetDebug();
				if (debug != null) {
					builder.append(ident).append("debug: ").append(debug).append("\r\n");
				}
				if (verbose) {
					ExecProcess test = context.getParentProcess();
					while (test != null) {
						final Object debug1 = test.contextGetDebug();
						if (debug1 != null) {
							builder.append(ident).append("debug: ").append(debug1).append("\r\n");
						}
						test = test.getParentProcess();
					}
				}
			}
		}
		// Thread.getStackTrace returns an empty array for a thread that is not alive, which lands
		// in the first branch.
		final StackTraceElement[] stackTrace = thread.getStackTrace();
		if (stackTrace == null || stackTrace.length == 0) {
			builder.append(ident).append("\t: no stack - not running?").append("\r\n");
		} else {
			if (verbose) {
				for (final StackTraceElement element : stackTrace) {
					builder.append(ident).append("\t: ").append(element).append("\r\n");
				}
			} else {
				// Without -v the top frame is shown, plus the second one for a waiting thread, and
				// the rest are counted: 10 frames while waiting print 2 frames and "+8 more...",
				// while a running thread prints 1 and "+9 more...".
				builder.append(ident).append("\t: ").append(stackTrace[0]).append("\r\n");
				if (stackTrace.length > 1) {
					final int toShow;
					if (inWait) {
						builder.append(ident).append("\t: ").append(stackTrace[1]).append("\r\n");
						toShow = stackTrace.length - 2;
					} else {
						toShow = stackTrace.length - 1;
					}
					if (toShow > 0) {
						builder.append(ident).append("\t: +").append(toShow).append(" more...").append("\r\n");
					}
				}
			}
		}
		return true;
	}

	@Override
	public String getDescription() {
		
		return "Displays thread list.";
	}

	@Override
	public String getManual() {
		
		return "Usage: ps [-arv]" + "\r\n" //
				+ "Displays active thread list." + "\r\n" //
				+ "To include all (including non-active) threads use -a option." + "\r\n" //
				+ "To include only actually running (eating CPU) threads use -r option." + "\r\n" //
				+ "To have more detailed output use -v option." + "\r\n" //
				+ "Node: option '-a' overrides option '-r'. If no mode specified only sleeping thread pool threads are ignored." //
		;
	}

	@Override
	public String getName() {
		
		return "ps";
	}
}
