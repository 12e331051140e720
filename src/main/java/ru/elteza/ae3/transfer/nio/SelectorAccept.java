/*
 * Watches listening server channels on one shared Selector and hands each accepted connection to
 * its listen record. Other threads call add or remove, which only queue the record and wake the
 * selector. main registers and cancels keys between selects on its own thread. When no keys are
 * registered, main waits on qAdd's monitor instead of selecting. Unhandled exceptions are counted,
 * and at 500 in a row the process is exited.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

final class SelectorAccept implements ActService {

	/**
	 * Single instance. Its initializer runs before the static block below launches it, because
	 * static initializers run in textual order.
	 */
	static final SelectorAccept MX = new SelectorAccept();

	static final void statusFillGlobal(final StatusInfo data) {

		SelectorAccept.MX.statusFill(data);
	}

	/**
	 * A compile-time constant, so the constructor can use it although it is declared after MX.
	 */
	private static final String OWNER = "WATCH-ACCEPT";

	static {
		Act.launchService(NioPack.CTX, SelectorAccept.MX);
	}

	private final Selector selector;

	/**
	 * Live view of every key registered with the selector, used for the idle check and the key
	 * count.
	 */
	private final Set<SelectionKey> keys;

	/**
	 * Live view of the keys reported ready by the last select.
	 */
	private final Set<SelectionKey> selected;

	private final FifoQueueServiceMultithreadSwitching<SocketListenRecord> qAdd = new FifoQueueServiceMultithreadSwitching<>();

	/**
	 * Built with qAdd passed in. main waits on qAdd's monitor while checking both queues.
	 */
	private final FifoQueueServiceMultithreadSwitching<SocketListenRecord> qRemove = new FifoQueueServiceMultithreadSwitching<>(
			this.qAdd);

	private int errors = 0;

	SelectorAccept() {

		try {
			this.selector = Selector.open();
			this.keys = this.selector.keys();
			this.selected = this.selector.selectedKeys();
		} catch (final Throwable e) {
			NioPack.LOG.event(SelectorAccept.OWNER, "Can't open selector!", Format.Throwable.toText(e));
			// Throwing here fails construction of MX and with it the class's static
			// initialisation.
			throw new RuntimeException("Cannot open selector!");
		}
		Transfer.deferClose(this.selector);
	}

	private final void statusFill(final StatusInfo data) {

		data.put("Accept key count", Format.Compact.toDecimal(this.keys.size()));
		data.put("Accept errors", Format.Compact.toDecimal(this.errors));

	}

	@Override
	public final boolean main() throws Throwable {

		final int writeBufferSize = ProcessorWrite.WRITE_BUFFER_SIZE;

		final Selector selector = this.selector;
		final Set<SelectionKey> keys = this.keys;
		final Set<SelectionKey> selected = this.selected;

		while (true) {
			// With nothing registered, main waits in one-second steps until either queue has a
			// plane ready. An interrupt ends main with false.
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
				/**
				 * process accept
				 */
				selector.select( 5_000L );

				// Readiness is handled only when select reported keys. Queued adds and removes are
				// handled after every pass.
				if (!selected.isEmpty()) {
					try {
						for (final SelectionKey key : selected) {
							// A key that has become invalid is cancelled and skipped.
							if (!key.isValid()) {
								key.cancel();
								continue;
							}

							final SocketListenRecord record = (SocketListenRecord) key.attachment();

							final ServerSocketChannel ssc = (ServerSocketChannel) record.o1;
							try {
								/**
								 * accept them all
								 */
								for (;;) {
									// Accepts repeatedly until accept returns null, taking every
									// pending connection behind one readiness event.
									final SocketChannel sc = ssc.accept();
									if (sc == null) {
										break;
									}

									try {
										if (sc.isOpen()) {
											final Socket socket = sc.socket();
											// The send buffer is sized to ProcessorWrite's write
											// chunk.
											socket.setSendBufferSize( writeBufferSize );
											record.launch(socket);
										}
									} catch (final NullPointerException e) {
										// ignore
									} catch (final Throwable t) {
										// Any failure other than a NullPointerException is logged
										// and the accepted channel closed. A NullPointerException
										// is dropped without closing.
										NioPack.LOG.event(
												SelectorAccept.OWNER,
												"Can't enqueue!",
												Format.Throwable.toText(t));
										try {
											sc.close();
										} catch (final IOException e2) {
											// ignore
										}
									}
								}
							} catch (final IOException e) {
								// ignore
							}
						}
					} finally {
						// The selector never removes keys from its selected set itself. Without
						// this clear the same keys would be handled again after the next select.
						selected.clear();
					}
				}
			}

			{
				/**
				 * process remove
				 */
				final FifoQueueMultithreadEnqueue<SocketListenRecord> planeRemove = this.qRemove.switchPlanes();
				// Removals run before additions: each record's key is cancelled and the record is
				// marked not alive.
				if (planeRemove != null) {
					/**
					 * process planeRemove plane
					 */
					SocketListenRecord record;
					while ((record = planeRemove.pollFirst()) != null) {
						record.o2.cancel();
						record.alive = false;
					}
				}

				/**
				 * process add
				 */
				final FifoQueueMultithreadEnqueue<SocketListenRecord> planeAdd = this.qAdd.switchPlanes();
				if (planeAdd != null) {
					/**
					 * process planeAdd plane
					 */
					SocketListenRecord record;
					while ((record = planeAdd.pollFirst()) != null) {
						{
							// Registers for OP_ACCEPT with the record as attachment. The key is
							// kept in o2 so a later remove can cancel it.
							record.o2 = ((ServerSocketChannel) record.o1).register(selector, SelectionKey.OP_ACCEPT, record);
						}
						record.alive = true;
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

		return SelectorAccept.OWNER;
	}

	@Override
	public final boolean unhandledException(final Throwable e) {

		NioPack.LOG.event(SelectorAccept.OWNER, "Unhandled exception", Format.Throwable.toText(e));
		// errors is reset at the end of every full pass of main, so it counts failures in a row.
		// At 500 the process exits with -23. If exit throws, the service waits 20 seconds and
		// halts with -24.
		if (++this.errors >= 500) {
			NioPack.LOG.event(SelectorAccept.OWNER, "FATAL", "More than 500 errors in a row: restart!");
			try {
				Runtime.getRuntime().exit(-23);
			} catch (final Throwable t) {
				NioPack.LOG.event(SelectorAccept.OWNER, "FATAL", "Cannot even restart!");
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
	 * @param socketChannel
	 */
	final void add(final SocketListenRecord record, final ServerSocketChannel socketChannel) {

		// The channel is stored on the record before queuing, because main reads o1 when it
		// registers the record.
		record.o1 = socketChannel;
		try {
			// The selector is woken only when offerLast returns true.
			if (this.qAdd.offerLast(record)) {
				this.selector.wakeup();
			}
		} catch (final Throwable t) {
			NioPack.LOG.event(
					SelectorAccept.OWNER,
					"Can't add new target!",
					Format.Throwable.toText(t));
		}
	}

	/**
	 * @param record
	 */
	final void remove(final SocketListenRecord record) {

		try {
			// Same wake rule as add. The key itself is cancelled later by main.
			if (this.qRemove.offerLast(record)) {
				this.selector.wakeup();
			}
		} catch (final Throwable t) {
			t.printStackTrace();
			NioPack.LOG.event(
					SelectorAccept.OWNER,
					"Can't remove",
					Format.Throwable.toText(t));
		}
	}
}
