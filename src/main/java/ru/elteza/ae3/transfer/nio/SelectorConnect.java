/*
 * Completes outgoing connections. Each SocketConnectRecord's channel is registered for OP_CONNECT.
 * When the selector reports it ready, main calls finishConnect and passes the connected socket to
 * record.absorb, while failures call record.abort. As with accepts, add and remove only queue a
 * record and wake the selector, and main registers and aborts records between selects. main waits
 * on qAdd's monitor while no keys exist, and 500 unhandled exceptions in a row force an exit.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Set;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

final class SelectorConnect implements ActService {

	/**
	 * Single instance, built before the static block below launches it.
	 */
	static final SelectorConnect MX = new SelectorConnect();

	static final void statusFillGlobal(final StatusInfo data) {

		SelectorConnect.MX.statusFill(data);
	}

	/**
	 * A compile-time constant, usable in the constructor despite being declared after MX.
	 */
	private static final String OWNER = "WATCH-CONNECT";

	static {
		Act.launchService(NioPack.CTX, SelectorConnect.MX);
	}

	private final Selector selector;

	private final Set<SelectionKey> keys;

	private final Set<SelectionKey> selected;

	private final FifoQueueServiceMultithreadSwitching<SocketConnectRecord> qAdd = new FifoQueueServiceMultithreadSwitching<>();

	private final FifoQueueServiceMultithreadSwitching<SocketConnectRecord> qRemove = new FifoQueueServiceMultithreadSwitching<>(
			this.qAdd);

	private int errors = 0;

	SelectorConnect() {

		try {
			this.selector = Selector.open();
			this.keys = this.selector.keys();
			this.selected = this.selector.selectedKeys();
		} catch (final Throwable e) {
			NioPack.LOG.event(SelectorConnect.OWNER, "Can't open selector!", Format.Throwable.toText(e));
			// Failing here aborts creating MX and the class's static initialisation.
			throw new RuntimeException("Cannot open selector!");
		}
		Transfer.deferClose(this.selector);
	}

	private final void statusFill(final StatusInfo data) {

		data.put("Connect key count", Format.Compact.toDecimal(this.keys.size()));
		data.put("Connect errors", Format.Compact.toDecimal(this.errors));

	}

	@Override
	public final boolean main() throws Throwable {

		final Selector selector = this.selector;
		final Set<SelectionKey> keys = this.keys;
		final Set<SelectionKey> selected = this.selected;

		while (true) {
			// Idle wait: with no keys registered, main sleeps in one-second steps until a queue
			// has a plane to switch. An interrupt returns false.
			if (keys.isEmpty()) {
				try {
					synchronized (this.qAdd) {
						while (!this.qAdd.switchPlanesIsReady() && !this.qRemove.switchPlanesIsReady()) {
							this.qAdd.wait( 1000L );
						}
					}
				} catch (final InterruptedException e) {
					return false;
				}
			} else {
				// The 1.7-second timeout means queued adds and removes are reached at least that
				// often, even without a wakeup.
				selector.select( 1_700L );
				if (!selected.isEmpty()) {
					try {
						for (final SelectionKey key : selected) {
							final SocketConnectRecord record = (SocketConnectRecord) key.attachment();

							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(SelectorConnect.OWNER, "DEBUG", "Connect loop item: " + record);
							}

							// A record can be registered again under a new key. Events on an older
							// key, whose attachment still names the record, are skipped.
							if (key != record.selectionKey) {
								/**
								 * not the record's current key, skip
								 */
								continue;
							}
							// An invalid key aborts its record. Exceptions from abort are
							// swallowed.
							if (!key.isValid()) {
								try {
									record.abort();
									continue;
								} catch (final Throwable t) {
									continue;
								}
							}
							final SocketChannel sc = record.socketChannel;
							try {
								try {
									// false means the connection is still pending. The key stays
									// registered and is selected again later.
									if (!sc.finishConnect()) {
										continue;
									}
								} catch (final IOException e) {
									/**
									 * happens due to connectivity failure
									 */
									record.abort();
									continue;
								}
								// Connected: the socket goes to the record. Any failure here
								// aborts the record, ignoring abort's own exceptions, and is then
								// logged.
								record.absorb(sc.socket());
							} catch (final Throwable t) {
								try {
									record.abort();
								} catch (final Throwable t2) {
									// ignore
								}

								NioPack.LOG.event(
										SelectorConnect.OWNER,
										"Can't enqueue!",
										Format.Throwable.toText(t));
							}
						}
					} finally {
						// The selected set is emptied because the selector does not remove handled
						// keys itself.
						selected.clear();
					}
				}
			}

			{
				/**
				 * process remove
				 */
				final FifoQueueMultithreadEnqueue<SocketConnectRecord> planeRemove = this.qRemove.switchPlanes();
				// Removal means aborting each record. Exceptions are swallowed so one failing
				// abort does not stop the rest of the plane.
				if (planeRemove != null) {
					/**
					 * process planeRemove plane
					 */
					for (SocketConnectRecord socket; (socket = planeRemove.pollFirst()) != null;) {
						try {
							socket.abort();
						} catch (final Throwable t) {
							continue;
						}
					}
				}

				/**
				 * process add
				 */
				final FifoQueueMultithreadEnqueue<SocketConnectRecord> planeAdd = this.qAdd.switchPlanes();
				if (planeAdd != null) {
					/**
					 * process planeAdd plane
					 */
					for (SocketConnectRecord socket; (socket = planeAdd.pollFirst()) != null;) {
						final SocketChannel sc = socket.socketChannel;
						// Records without a channel are dropped silently. A channel found closed
						// at registration aborts its record.
						if (sc != null) {
							try {
								// The key is stored on the record so the stale-key check in the
								// select loop matches only this registration.
								socket.selectionKey = sc.register(selector, SelectionKey.OP_CONNECT, socket);
							} catch (final ClosedChannelException e) {
								try {
									socket.abort();
								} catch (final Throwable t) {
									// ignore
								}
								continue;
							}
						}
					}
				}
			}

			/**
			 * reset error counter
			 */
			this.errors = 0;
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
	public String toString() {

		return SelectorConnect.OWNER;
	}

	@Override
	public final boolean unhandledException(final Throwable e) {

		NioPack.LOG.event(SelectorConnect.OWNER, "Unhandled exception", Format.Throwable.toText(e));
		// errors is reset after every full pass of main, so this counts failures in a row. At 500
		// the process exits with -23, or halts with -24 after 20 seconds if exit throws.
		if (++this.errors >= 500) {
			NioPack.LOG.event(SelectorConnect.OWNER, "FATAL", "More than 500 errors in a row: restart!");
			try {
				Runtime.getRuntime().exit(-23);
			} catch (final Throwable t) {
				NioPack.LOG.event(SelectorConnect.OWNER, "FATAL", "Cannot even restart!");
				t.printStackTrace();
				try {
					Thread.sleep(20_000L);
				} catch (final InterruptedException e2) {
					// ignore
				}
				Runtime.getRuntime().halt(-24);
			}
		}
		return true;
	}

	/**
	 * @param record
	 */
	final void add(final SocketConnectRecord record) {

		try {
			// Wakes the selector only when offerLast returns true. In debug mode the log records
			// which case happened.
			if (this.qAdd.offerLast(record)) {
				this.selector.wakeup();
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(SelectorConnect.OWNER, "DEBUG", "Added, wake-up: " + record);
				}
			} else {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(SelectorConnect.OWNER, "DEBUG", "Added: " + record);
				}
			}
		} catch (final Throwable t) {
			NioPack.LOG.event(
					SelectorConnect.OWNER,
					"Can't add channel!",
					Format.Throwable.toText(t));
		}
	}

	/**
	 * @param record
	 */
	final void remove(final SocketConnectRecord record) {

		try {
			// Same rule as add. The record is aborted later by main, not here.
			if (this.qRemove.offerLast(record)) {
				this.selector.wakeup();
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(SelectorConnect.OWNER, "DEBUG", "Removed, wake-up: " + record);
				}
			} else {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(SelectorConnect.OWNER, "DEBUG", "Removed: " + record);
				}
			}
		} catch (final Throwable t) {
			NioPack.LOG.event(
					SelectorConnect.OWNER,
					"Can't remove record!",
					Format.Throwable.toText(t));
		}
	}
}
