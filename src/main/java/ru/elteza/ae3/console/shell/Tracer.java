/*
 * Implements an execution tracer that the trace command installs on a process. It can log each
 * call, log each debug message, and count how often each debug message text occurs. createTracer
 * reads the option words from the front of the argument list to build it. When counting is on, run
 * is scheduled to print the most frequent messages to standard error and then reschedules itself
 * every second. It stops once statsDebug becomes null.
 */
package ru.elteza.ae3.console.shell;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseList;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.console.Console;
import ru.elteza.ae3.exec.ExecCallable;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ExecTracer;
import ru.elteza.ae3.help.Format;
import ru.elteza.sapi.FormatSAPI;
import ru.elteza.util.Counter;

class Tracer implements ExecTracer, Runnable {

	private final Console console;
	
	public Tracer(final Console console) {
		
		this.console = console;
	}

	/**
	 * Shifts off each leading word that starts with a single '-', merging its letters; stops at
	 * the first other word and returns null when no known letter was seen.
	 */
	public static Tracer createTracer(final Console console, final BaseList<?> args) {
		
		boolean doTraceCalls = false;
		boolean doTraceCALLS = false;
		boolean doTraceDebug = false;
		boolean doStatsDebug = false;
		boolean doSTATSDebug = false;
		
		final Tracer tracer = new Tracer(console);
		
		for (;;) {
			final BaseObject current = args.baseGetFirst(null);
			if (current == null) {
				// run out
				break;
			}
			final String test = current.baseToJavaString();
			// '--' starts no options: 'trace --sample-all' is no set of option letters
			if (test.startsWith("-") && !test.startsWith("--")) {
				doTraceCalls |= Shell.calculateOptions(test).contains("c");
				doTraceCALLS |= Shell.calculateOptions(test).contains("C");
				doTraceDebug |= Shell.calculateOptions(test).contains("d");
				doStatsDebug |= Shell.calculateOptions(test).contains("s");
				doSTATSDebug |= Shell.calculateOptions(test).contains("S");
				args.baseDefaultShift();
				continue;
			}
			
			break;
		}
		
		if (doTraceCalls || doTraceCALLS || doTraceDebug || doStatsDebug || doStatsDebug || doSTATSDebug) {
			if (doStatsDebug || doSTATSDebug) {
				// Only a tracer that counts gets a map, so traceDebug touches statsDebug only when
				// doStatsDebug is true.
				tracer.statsDebug = new ConcurrentHashMap<>();
				tracer.doStatsDebug = true;
				// Capital S keeps one cumulative map; lower-case s alone swaps in a fresh map on
				// every dump.
				tracer.doStatsClear = !doSTATSDebug;
			}
			tracer.doTraceCalls = doTraceCalls || doTraceCALLS;
			// 'C' also turns on call tracing, so "-C" behaves as "-cC".
			tracer.doTraceDetailed = doTraceCALLS;
			tracer.doTraceDebug = doTraceDebug;
			
			return tracer;
		}
		return null;
	}
	
	
	boolean doTraceDebug = false;
	
	boolean doStatsDebug = false;
	
	boolean doStatsClear = true;
	
	boolean doTraceCalls = false;
	
	boolean doTraceDetailed = false;
	
	/**
	 * Message text mapped to its occurrence counter; replaced on each dump unless stats are
	 * cumulative, and set to null by the trace command to stop the dumps.
	 */
	Map<String, Counter> statsDebug = null;
	
	@Override
	public void run() {
		
		if (this.statsDebug == null) {
			return;
		}
		boolean reschedule = true;
		try {
			final Map<String, Counter> currentDebug;
			if (this.doStatsDebug) {
				currentDebug = this.statsDebug;
				if (currentDebug == null) {
					reschedule = false;
					return;
				}
				if (this.doStatsClear) {
					// traceDebug writes new messages into the fresh map while the captured one is
					// reported, so each dump covers about one interval.
					this.statsDebug = new ConcurrentHashMap<>();
				}
			} else {
				currentDebug = null;
			}
			
			{
				try {
					Thread.sleep(1000L);
				} catch (final InterruptedException e) {
					// exit
					reschedule = false;
					// No reschedule, so an interrupt ends the dump cycle.
					return;
				}
			}
			
			if (currentDebug != null) {
				
				final TreeMap<Integer, TreeSet<String>> sorted = new TreeMap<>();
				
				for (final Map.Entry<String, Counter> entry : currentDebug.entrySet()) {
					final int count = entry.getValue().getCount();
					// Negating the count makes the ascending TreeMap list the most frequent
					// messages first; messages with equal counts share one alphabetically sorted
					// set.
					final Integer key = -count;
					
					final TreeSet<String> existing = sorted.get(key);
					if (existing == null) {
						final TreeSet<String> created = new TreeSet<>();
						created.add(entry.getKey());
						sorted.put(key, created);
					} else {
						existing.add(entry.getKey());
					}
				}
				
				final StringBuilder text = new StringBuilder();
				text.append("\r\n\r\nDUMP DEBUG STATS (top coverage) ---------------- \r\n");
				int index = 0;
				for (final Map.Entry<Integer, TreeSet<String>> t : sorted.entrySet()) {
					index++;
					text.append(index).append(". [x").append(-t.getKey()).append("] ");
					
					final TreeSet<String> messages = t.getValue();
					for (final String message : messages) {
						text.append("\r\n\t\t").append(message);
					}
					text.append("\r\n");
					// At most 16 count groups are printed; e.g. counts a=5, b=5, c=2 print "1.
					// [x5]" with a and b under it, then "2. [x2]" with c.
					if (index >= 16) {
						break;
					}
				}
				final String dump = text.toString();
				
				System.err.println(dump);
			}
		} finally {
			// schedule the next dump
			if (reschedule) {
				// Scheduled with no process context, unlike the first run, which the trace command
				// schedules with its own process.
				Act.later(null, this, 1000L);
			}
		}
	}
	
	@Override
	public boolean traceCall(final ExecProcess ctx, final ExecCallable function, final BaseObject thisObject, final BaseArray args) {
		
		if (this.doTraceCalls) {
			// Detailed mode describes the callee, this and the arguments; otherwise only the
			// context's debug location is logged.
			this.console.log(this.doTraceDetailed
				? "CALL: " + Format.Ecma.string(String.valueOf(function)) + ", " + FormatSAPI.jsDescribe(thisObject) + ", " + FormatSAPI.jsDescribe((BaseObject) args)
				: "CALL: " + ctx.contextGetDebug());
		}
		return true;
	}
	
	@Override
	public boolean traceDebug(final ExecProcess ctx, final Object what) {
		
		// The message is turned into a string once and used both for the log and as the stats key.
		if (this.doTraceDebug || this.doStatsDebug) {
			final String message = String.valueOf(what);
			if (this.doTraceDebug) {
				this.console.log("DEBUG: " + Format.Ecma.string(message));
			}
			if (this.doStatsDebug) {
				final Counter existing = this.statsDebug.get(message);
				if (existing == null) {
					// The first sighting of a message creates its counter; later sightings
					// register on the existing one.
					this.statsDebug.put(
							message,
							new Counter(0.0));
				} else {
					existing.register(0.0);
				}
			}
		}
		return true;
	}
	
}
