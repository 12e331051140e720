/*
 * A dedicated selector thread watches NIO sockets for read and write readiness and hands ready
 * sockets to the Processor's read and write queues. Other threads call enqueueSelect, which queues
 * the socket and may wake the selector. The main loop drains that queue through registerSocket,
 * which sets the key's interest ops from the socket's requested mask. When ops fire, doSelect
 * dispatches the socket and strips the fired ops from the key, so a socket must be enqueued again
 * to be watched again. interestKeyCount counts sockets with a nonzero current mask; it is adjusted
 * incrementally and rebuilt by a maintenance pass every 30 seconds, which also aborts sockets that
 * have waited too long to read.
 */
package ru.elteza.ae3.transfer.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

/**
 * Runs as an ActService that the constructor launches itself; all selector work, including
 * registration, happens on that service's thread, and per-socket fields are only changed while
 * holding the socket's monitor.
 */
final class SelectorReadWrite implements ActService {

	private static final String OWNER = "NIO/WATCH-RW";

	/**
	 * maintenance period is 30 seconds
	 */
	private static final long MAINTENANCE_PERIOD = 30000L;

	/**
	 * read timeout is 60 seconds (if socket waits for read longer than 60 sec, then it will be closed!)
	 */
	private static final long READ_TIMEOUT = 60000L;

	/**
	 * Orders each batch of ready keys before dispatch; arrays of one key are not sorted.
	 */
	private static final Comparator<SelectionKey> SELECT_COMPARATOR = new ComparatorSelectionPriority();

	/**
	 * Static counters are shared by all instances and are only incremented while holding the
	 * SelectorReadWrite.class lock.
	 */
	static int stsKeyCountFixes = 0;

	static int stsLoops = 0;

	static int stsSelects = 0;

	static int stsTimeoutClose = 0;

	/**
	 * @param data
	 */
	static final void statusFillGlobal(final StatusInfo data) {

		data.put("Total MX loops", Format.Compact.toDecimal(SelectorReadWrite.stsLoops));
		data.put("Total MX selects", Format.Compact.toDecimal(SelectorReadWrite.stsSelects));

		data.put("Sockets created", Format.Compact.toDecimal(NioSocket.socketIndex + 1));

		data.put("Key counter corrections", Format.Compact.toDecimal(SelectorReadWrite.stsKeyCountFixes));

		data.put("Read timeout", Format.Compact.toPeriod(SelectorReadWrite.READ_TIMEOUT));
		data.put("Killed by timeout", Format.Compact.toDecimal(SelectorReadWrite.stsTimeoutClose));
	}

	/**
	 * Incremented once for each successful sc.register call in registerSocket.
	 */
	int stAdded = 0;

	private int errors = 0;

	/**
	 * Sockets whose key currently watches some op; when it is zero the main loop waits on the
	 * queue instead of calling select.
	 */
	private int interestKeyCount = 0;

	/**
	 * keys and selected are the selector's own live key-set views, so they change as the selector
	 * registers, selects and deregisters.
	 */
	private final Set<SelectionKey> keys;

	private final Processor mx;

	/**
	 * Registration requests from other threads; the main loop takes a batch through switchPlanes,
	 * which returns null when there is nothing to take.
	 */
	private final FifoQueueServiceMultithreadSwitching<NioSocket> queue = new FifoQueueServiceMultithreadSwitching<>();

	private final Set<SelectionKey> selected;

	private final Selector selector;

	private int stAddAttempts = 0;

	private final long started;

	private int stCancelled = 0;

	private int stLoops = 0;

	private int stLoopsFinished = 0;

	private int stLoopsStarted = 0;

	private int stSelects = 0;

	private int stTimeoutClose = 0;

	private int stUnhandled = 0;

	private final String owner;

	/**
	 * @param mx
	 */
	SelectorReadWrite(final Processor mx) {

		this.mx = mx;
		this.owner = "NIO/WATCH-RW(" + this.mx.instanceIndex() + ")";
		this.started = Engine.fastTime();
		// Failure to open a selector leaves the instance unusable, so it is logged and turned into
		// a RuntimeException before the service is launched.
		try {
			this.selector = Selector.open();
			this.keys = this.selector.keys();
			this.selected = this.selector.selectedKeys();
		} catch (final Throwable t) {
			NioPack.LOG.event(this.owner, "EXCEPTION", Format.Throwable.toText("Can't open selector", t));
			throw new RuntimeException("Can't open selector!");
		}
		Act.launchService(NioPack.CTX, this);
		Transfer.deferClose(this.selector);
		return;
	}

	/**
	 * @param selectedSet
	 * @throws Throwable
	 */
	private final void doSelect(final Set<SelectionKey> selectedSet) throws Throwable {

		++this.stLoops;
		synchronized (SelectorReadWrite.class) {
			++SelectorReadWrite.stsLoops;
		}
		int stlSelects = 0;

		// The selector never removes keys from its selected set, so the batch is copied and the
		// set cleared first; otherwise the same keys would be dispatched again after the next
		// select.
		final SelectionKey[] selected = selectedSet.toArray(new SelectionKey[selectedSet.size()]);
		selectedSet.clear();

		if (selected.length > 1) {
			Arrays.sort(selected, SelectorReadWrite.SELECT_COMPARATOR);
		}

		for (final SelectionKey key : selected) {
			++stlSelects;
			final NioSocket socket = (NioSocket) key.attachment();
			synchronized (socket) {
				// The mask is read once under the socket lock so every check below uses the same
				// value.
				final int watcherMask = socket.watcherMaskCurrent;

				// A key cancelled elsewhere or closed with its channel: the socket is uncounted
				// only if it was counted (mask above zero), and aborted if it is still open.
				if (!key.isValid()) {
					key.cancel();
					if (watcherMask > 0) {
						socket.watcherMaskRequested = 0;
						socket.watcherMaskCurrent = 0;
						--this.interestKeyCount;
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG", "--ikc, key is invalid");
						}
					}
					if (socket.isOpen()) {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG", "ABORT (INVALID-KEY) " + socket);
						}
						socket.abort("Invalid Selector Key");
					}
					continue;
				}
				// The socket has since been given a newer key, so this one is stale and is
				// cancelled without touching the socket.
				if (socket.key != key) {
					key.cancel();
					--this.interestKeyCount;
					if (Report.MODE_DEBUG) {
						++this.stCancelled;
						NioPack.LOG.event(this.owner, "DEBUG", "--ikc, key is obsolete");
					}
					continue;
				}
				if (socket.s.isClosed()) {
					key.cancel();
					if (watcherMask > 0) {
						socket.watcherMaskRequested = 0;
						socket.watcherMaskCurrent = 0;
						--this.interestKeyCount;
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG", "--ikc, socket is closed");
						}
					}
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(this.owner, "DEBUG", "ABORT CLOSED " + socket);
					}
					socket.abort("Socket Is Closed");
					continue;
				}
				// Only ops still watched are acted on. Example: watcherMask 5 (READ 1 | WRITE 4)
				// and readyOps 1 give readyWatch 1, a read is enqueued, and newMask 4 keeps write
				// interest. With watcherMask 1 the same event leaves newMask 0 and the count drops
				// by one.
				final int readyOps = key.readyOps();
				final int readyWatch = readyOps & watcherMask;
				if (readyWatch > 0) {
					// A fired op is removed from the mask even when the matching interest flag has
					// been cleared and nothing is enqueued.
					if ((readyWatch & SelectionKey.OP_WRITE) != 0) {
						if (socket.interestWrite) {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(this.owner, "DEBUG", "ENQUEUE WRITE " + socket);
							}
							this.mx.enqueueWrite(socket);
						}
					}
					if ((readyWatch & SelectionKey.OP_READ) != 0) {
						if (socket.interestRead) {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(this.owner, "DEBUG", "ENQUEUE READ " + socket);
							}
							this.mx.enqueueRead(socket);
						}
					}
					socket.watcherMaskCurrent &= ~readyWatch;
					// XOR equals clearing the bits here because readyWatch is always a subset of
					// watcherMask.
					final int newMask = watcherMask ^ readyWatch;
					if (newMask == 0) {
						--this.interestKeyCount;
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG", "--ikc, mask has no more interest");
						}
					}
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(this.owner, "DEBUG", "update mask, " + socket + ", current: "
								+ socket.watcherMaskCurrent + ", newMask: " + newMask + ", oldReadyOps=" + readyOps);
					}
					key.interestOps(newMask);
				} else {
					// The key fired while the socket watches nothing, so its interest ops are
					// cleared to stop further reports and the counter is decremented.
					if ((watcherMask == 0) && (readyOps != 0)) {
						--this.interestKeyCount;
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG", "--ikc, mask has no interest after correction");
						}
						key.interestOps(0);
					}
				}

			}
		}

		this.stSelects += stlSelects;

		SynchronizationForStatistics : {
			synchronized (SelectorReadWrite.class) {
				SelectorReadWrite.stsSelects += stlSelects;
			}
		}

		return;
	}

	/**
	 * @return
	 */
	public final int getInterestCount() {

		return this.interestKeyCount;
	}

	/**
	 * @return
	 */
	public final int getKeyCount() {

		return this.keys.size();
	}

	@Override
	public final boolean main() throws Throwable {

		// The loop only returns through exceptions: CancelledKeyException and OutOfMemoryError are
		// handled inside, and any other throwable propagates out of main.
		long time, nextMaintenance = Engine.fastTime() + SelectorReadWrite.MAINTENANCE_PERIOD;
		FifoQueueMultithreadEnqueue<NioSocket> queue;
		int attempts;
		NioSocket socket;
		final Selector selector = this.selector;
		final Set<SelectionKey> keys = this.keys;
		final Set<SelectionKey> selected = this.selected;
		MainLoop : for (;;) {
			++this.stLoopsStarted;
			try {
				/**
				 * SELECT KEYS
				 */
				if (this.interestKeyCount == 0) {
					// Nothing is watched, so the thread waits for queued sockets rather than
					// spinning on select.
					this.queue.switchPlanesWaitReady(0L);
				} else {
					if (!keys.isEmpty()) {
						// The 15-second cap lets maintenance run even when no events arrive;
						// enqueueSelect's wakeup returns it earlier.
						selector.select(15000L);
					}
					/**
					 * CHECK READY KEYS
					 */
					if (!selected.isEmpty()) {
						// A RuntimeException is logged so the loop survives; keys of that batch
						// not yet handled are lost, because the selected set was already cleared.
						try {
							this.doSelect(selected);
						} catch (final RuntimeException e) {
							NioPack.LOG.event(this.owner, "EXCEPTION", Format.Throwable.toText("In the main loop", e));
						}
					}

					// Runs at most once per MAINTENANCE_PERIOD, checked only after a select or a
					// wait returns.
					if (nextMaintenance < (time = Engine.fastTime())) {

						nextMaintenance = time + SelectorReadWrite.MAINTENANCE_PERIOD;
						// Example: time 100000 gives deadTime 40000, so a socket still watching
						// read with watchRegistered 39999 is aborted.
						final long deadTime = time - SelectorReadWrite.READ_TIMEOUT;

						int stlTimeoutClose = 0;
						int stlKeyCountFixes = 0;
						int newInterestKeyCount = 0;

						for (final SelectionKey key : keys) {
							socket = (NioSocket) key.attachment();
							try {
								final int watcherMask = socket.watcherMaskCurrent;
								if (!key.isValid()) {
									if (watcherMask > 0) {
										socket.watcherMaskRequested = 0;
										socket.watcherMaskCurrent = 0;
										--this.interestKeyCount;
										if (Report.MODE_DEBUG) {
											NioPack.LOG.event(this.owner, "DEBUG",
													"--ikc, maintenance: key is invalid");
										}
									}
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(this.owner, "DEBUG",
												"MAINTENANCE ABORT (INVALID-KEY) " + socket);
									}
									socket.abort("Invalid Selector Key");
									continue;
								}
								if (socket.s.isClosed()) {
									if (watcherMask > 0) {
										socket.watcherMaskRequested = 0;
										socket.watcherMaskCurrent = 0;
										--this.interestKeyCount;
										if (Report.MODE_DEBUG) {
											NioPack.LOG.event(this.owner, "DEBUG",
													"--ikc, maintenance: socket is closed");
										}
									}
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(this.owner, "DEBUG", "MAINTENANCE ABORT (CLOSED) " + socket);
									}
									socket.abort("Socket is Closed");
									continue;
								}
								if (socket.interestRead && (watcherMask & SelectionKey.OP_READ) > 0) {
									if (socket.watchRegistered < deadTime) {
										++stlTimeoutClose;
										socket.watcherMaskRequested = 0;
										socket.watcherMaskCurrent = 0;
										--this.interestKeyCount;
										if (Report.MODE_DEBUG) {
											NioPack.LOG.event(this.owner, "DEBUG", "--ikc, read timeout " + socket);
											NioPack.LOG.event(this.owner, "DEBUG",
													"MAINTENANCE ABORT (READ-TIMEOUT) " + socket);
										}
										socket.abort("Read Timeout");
										continue;
									}
								}
								// Recount covers only sockets that survived the checks above and
								// still watch some op.
								if (watcherMask > 0) {
									++newInterestKeyCount;
								}
							} catch (final CancelledKeyException e) {
								e.printStackTrace();
							} catch (final Throwable t) {
								t.printStackTrace();
							}
						}

						// The rebuilt count replaces the incremental one, so drift from the
						// adjustments elsewhere lasts at most one maintenance period.
						if (this.interestKeyCount != newInterestKeyCount) {
							NioPack.LOG.event(this.owner, "ERROR", "Interest key count mismatch, fixed! was: "
									+ this.interestKeyCount + ", set: " + newInterestKeyCount + ", keys: "
									+ keys.size() + ", mx=" + this);
							this.interestKeyCount = newInterestKeyCount;
							++stlKeyCountFixes;
						}

						// Skipped when both local counts are zero, to avoid taking the class lock.
						if ((stlTimeoutClose | stlKeyCountFixes) != 0) {

							SynchronizationForStatistics : {
								synchronized (SelectorReadWrite.class) {
									SelectorReadWrite.stsKeyCountFixes += stlKeyCountFixes;
									SelectorReadWrite.stsTimeoutClose += stlTimeoutClose;
									this.stTimeoutClose += stlTimeoutClose;
								}
							}

						}
					}
				}
				// Registration is done here on the selector thread, after select has returned; a
				// register call from another thread can block while a select is in progress.
				if ((queue = this.queue.switchPlanes()) != null) {
					attempts = 0;
					for (;;) {
						if ((socket = queue.pollFirst()) == null) {
							break;
						}
						this.registerSocket(socket);
						++attempts;
					}
					this.stAddAttempts += attempts;
				}

				// Reset after every completed loop, so unhandledException counts only consecutive
				// failures.
				this.errors = 0;
				++this.stLoopsFinished;
			} catch (final CancelledKeyException e) {
				// A key cancelled mid-loop abandons that iteration, and the loop starts over.
				++this.stCancelled;
			} catch (final OutOfMemoryError e) {
				// Memory is exhausted, so state is dumped to stderr and the process exits with
				// -25; if exit throws, it waits 20 seconds and halts with -26.
				++this.stUnhandled;
				synchronized (System.err) {
					System.err.flush();
					System.err.println(
							"--------------------- START: MX UNHANDLED OUT_OF_MEM EXCEPTION --------------");
					System.err.println("MX: " + this);
					System.err.println("Error #: " + this.errors);
					System.err.println("Key count: " + keys.size());
					System.err.println("Interest key count: " + this.interestKeyCount);
					System.err.println("Selected count: " + selected.size());
					final Throwable t = e.getCause();
					if (t != null) {
						System.err.println("Cause: " + t.getClass().getName() + ":" + t.getMessage());
						t.printStackTrace();
					}
					e.printStackTrace(System.err);
					System.err
							.println("--------------------- END: MX UNHANDLED OUT_OF_MEM EXCEPTION --------------");
					System.err.flush();
				}
				final Runtime r = Runtime.getRuntime();
				ThreadGroup g;
				// Walks to the root thread group so activeCount estimates threads across the whole
				// process.
				for (g = Thread.currentThread().getThreadGroup(); g.getParent() != null; //
						g = g.getParent()) {
					// Empty root searching from current.
				}
				NioPack.LOG.event(this.owner, "FATAL-ERROR", "Multiplexor caught unhandled OutOfMemory error"
						+ ", memfree=" + Format.Compact.toBytes(r.freeMemory()) //
						+ ", memtotal=" + Format.Compact.toBytes(r.totalMemory()) //
						+ ", memmax=" + Format.Compact.toBytes(r.maxMemory()) //
						+ ", threads=" + g.activeCount() //
						+ ", message=" + e.getMessage()//
						+ ", halting! mx=" + this //
				);
				try {
					Runtime.getRuntime().exit(-25);
				} catch (final Throwable t) {
					t.printStackTrace();
					try {
						Thread.sleep(20000L);
					} catch (final InterruptedException e1) {
						// ignore
					}
					Runtime.getRuntime().halt(-26);
				}
			}
		}
	}

	/**
	 * this method have to be really fast!
	 *
	 * @param socket
	 */
	public final void registerSocket(final NioSocket socket) {

		// A socket without a channel cannot be registered and is ignored.
		final SelectableChannel sc = socket.sc;
		if (sc == null) {
			return;
		}
		if (socket.s.isClosed()) {
			synchronized (socket) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(this.owner, "DEBUG", "ADD INTEREST ABORT (CLOSED) " + socket);
				}
				// A closed socket is uncounted only if it was counted, then aborted.
				if (socket.watcherMaskCurrent > 0) {
					--this.interestKeyCount;
					socket.watcherMaskRequested = 0;
					socket.watcherMaskCurrent = 0;
				}
				socket.abort("Socket Is Closed");
			}
			return;
		}
		synchronized (socket) {
			// The requested mask is filtered by the interest flags. Example: requested 5 with
			// interestWrite false gives 1, read only.
			int mask = socket.watcherMaskRequested;
			if (!socket.interestRead) {
				mask &= ~SelectionKey.OP_READ;
			}
			if (!socket.interestWrite) {
				mask &= ~SelectionKey.OP_WRITE;
			}
			final int watcherMask = mask;
			// Going from a nonzero to a zero mask uncounts the socket once.
			if (watcherMask == 0) {
				if (socket.watcherMaskCurrent > 0) {
					--this.interestKeyCount;
				}
			}
			SelectionKey key = socket.key;
			// Without a usable key the socket is registered anew with itself attached, which
			// doSelect reads back; with a zero mask nothing is registered.
			if (key == null || !key.isValid()) {
				if (key != null) {
					key.cancel();
				}
				if (watcherMask == 0) {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(this.owner, "DEBUG", "Skipping: NO KEY & NO WATCHER MASK " + socket);
					}
				} else {
					try {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(this.owner, "DEBUG",
									"Register: " + socket + ", mask=" + watcherMask + ", current=" + socket.watcherMaskCurrent);
						}
						socket.key = key = sc.register(this.selector, watcherMask, socket);
						++this.stAdded;
					} catch (final Exception e) {
						// A failed registration aborts the socket and leaves watcherMaskCurrent
						// unchanged.
						socket.abort("Exception While Registered");
						return;
					}
				}
			} else {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(this.owner, "DEBUG", "CHANGE INTEREST " + socket + ", mask=" + watcherMask);
				}
				// An existing key simply takes the new mask, zero included.
				key.interestOps(watcherMask);
			}
			if (watcherMask > 0) {
				// Counting only the zero-to-nonzero transition keeps each socket counted at most
				// once.
				if (socket.watcherMaskCurrent == 0) {
					++this.interestKeyCount;
				}
			}
			// doSelect and maintenance compare against this value, so it must match what the key
			// now watches.
			socket.watcherMaskCurrent = watcherMask;
		}
	}

	@Override
	public final boolean start() {

		return true;
	}

	@Override
	public final boolean stop() {

		return true;
	}

	@Override
	public final String toString() {

		return this.owner;
	}

	@Override
	public final boolean unhandledException(final Throwable t) {

		++this.stUnhandled;

		NioPack.LOG.event(this.owner, "EXCEPTION",
				Format.Throwable.toText("unhandled exception\r\nMX: " + this //
						+ "\r\nError #: " + this.errors //
						+ "\r\nKey count: " + this.keys.size()//
						+ "\r\nInterest key count: " + this.interestKeyCount//
						+ "\r\nSelected count: " + this.selected.size(), //
						t) //
		);

		// errors is compared before it is incremented: calls 1 to 101 in a row see 0 to 100 and
		// return true, and the 102nd sees 101 and returns false.
		if (this.errors++ > 100) {
			NioPack.LOG.event(this.owner, "FATAL-ERROR",
					"Multiplexor extited after 100 errors in a row! mx=" + this);
			return false;
		}
		return true;
	}

	/**
	 * this method have to be really fast!
	 *
	 * @param target
	 */
	final void enqueueSelect(final NioSocket target) {

		try {
			// The selector is woken only when offerLast returns true; a wakeup with no select in
			// progress makes the next select return at once.
			if (this.queue.offerLast(target)) {
				this.selector.wakeup();
			}
		} catch (final Throwable t) {
			t.printStackTrace();
			NioPack.LOG.event(this.owner, "ERROR",
					"Can't add new socket: " + t.getClass().getName() + ":" + t.getMessage());
		}
	}

	/**
	 * @param data
	 */
	final void statusFill(final StatusInfo data) {

		data.put("Loops", Format.Compact.toDecimal(this.stLoops));
		data.put("Selects", Format.Compact.toDecimal(this.stSelects));

		data.put("Killed by timeout", Format.Compact.toDecimal(this.stTimeoutClose));

		final long pr = Engine.fastTime() - this.started;
		// Rates divide by whole seconds: 2500 ms of service gives tm 2, so 10 attempts give 5.0;
		// under one second tm is 0 and the double division yields Infinity or NaN.
		final long tm = pr / 1000L;
		data.put("Serving for", Format.Compact.toPeriod(pr));

		data.put("Loops started", Format.Compact.toDecimal(this.stLoopsStarted));
		data.put("Loops finished", Format.Compact.toDecimal(this.stLoopsFinished));

		data.put("Add attempts", Format.Compact.toDecimal(this.stAddAttempts));
		data.put("Attempts per second", Format.Compact.toDecimal((double) this.stAddAttempts / tm));

		data.put("Added", Format.Compact.toDecimal(this.stAdded));
		data.put("Added per second", Format.Compact.toDecimal((double) this.stAdded / tm));

		data.put("Cancelled keys", Format.Compact.toDecimal(this.stCancelled));

		data.put("Unhandled exceptions", Format.Compact.toDecimal(this.stUnhandled));
		data.put("Unhandled per second", Format.Compact.toDecimal((double) this.stUnhandled / tm));

		data.put("Key count", Format.Compact.toDecimal(this.keys.size()));
		data.put("Interest key count", Format.Compact.toDecimal(this.interestKeyCount));

		return;
	}
}
