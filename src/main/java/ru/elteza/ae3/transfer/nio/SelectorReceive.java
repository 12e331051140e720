/*
 * Receives UDP datagrams on one service thread. The main loop waits on the queues while no key is
 * registered; otherwise it selects for up to five seconds and drains each ready channel through
 * one reused 64 KiB buffer. add and remove only queue a socket and wake the selector, so every
 * register and cancel happens on the loop thread, with removals applied before additions after
 * each pass.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

/** One static instance owns a selector that receives the datagrams of the {@link UdpSocket}s with a
 * callback and hands each one to its socket. Sockets are registered and cancelled only on its own
 * thread, through qAdd and qRemove. */
final class SelectorReceive implements ActService {

	static final SelectorReceive MX = new SelectorReceive();

	private static final String OWNER = "WATCH-RECEIVE";

	static {
		// The service is launched during class initialization, so the first use of MX starts the
		// receiving thread.
		Act.launchService(NioPack.CTX, SelectorReceive.MX);
	}

	static final void statusFillGlobal(final StatusInfo data) {

		data.put("Receive key count", Format.Compact.toDecimal(SelectorReceive.MX.keys.size()));
		data.put("Datagrams received", Format.Compact.toDecimal(SelectorReceive.MX.stReceived));
		data.put("Receive errors", Format.Compact.toDecimal(SelectorReceive.MX.errors));
	}

	private final Selector selector;

	private final Set<SelectionKey> keys;

	private final Set<SelectionKey> selected;

	private final FifoQueueServiceMultithreadSwitching<UdpSocket> qAdd = new FifoQueueServiceMultithreadSwitching<>();

	private final FifoQueueServiceMultithreadSwitching<UdpSocket> qRemove = new FifoQueueServiceMultithreadSwitching<>(this.qAdd);

	/** the largest datagram */
	private final ByteBuffer buffer = ByteBuffer.allocateDirect(65536);

	private int errors = 0;

	private int stReceived = 0;

	private SelectorReceive() {

		try {
			this.selector = Selector.open();
			this.keys = this.selector.keys();
			this.selected = this.selector.selectedKeys();
		} catch (final Throwable e) {
			NioPack.LOG.event(SelectorReceive.OWNER, "Can't open selector!", Format.Throwable.toText(e));
			throw new RuntimeException("Cannot open selector!");
		}
		Transfer.deferClose(this.selector);
	}

	@Override
	public final boolean main() throws Throwable {

		while (true) {
			if (this.keys.isEmpty()) {
				try {
					// Selecting with no keys would only block, so it waits on the monitor of qAdd
					// instead. It rechecks both queues at least once a second and leaves as soon
					// as either has a plane ready to switch.
					synchronized (this.qAdd) {
						while (!this.qAdd.switchPlanesIsReady() && !this.qRemove.switchPlanesIsReady()) {
							this.qAdd.wait(1000L);
						}
					}
				} catch (final InterruptedException e) {
					return false;
				}
			} else {
				// A wakeup from add or remove ends this select early so that queued changes are
				// applied without waiting out the five seconds.
				this.selector.select(5_000L);
				try {
					for (final SelectionKey key : this.selected) {
						if (!key.isValid()) {
							key.cancel();
							continue;
						}
						this.receive((UdpSocket) key.attachment());
					}
				} finally {
					// The selector only ever adds to the selected set, so it is cleared after
					// every pass, even when receive throws. Otherwise the same keys would be
					// handled again.
					this.selected.clear();
				}
			}
			final FifoQueueMultithreadEnqueue<UdpSocket> planeRemove = this.qRemove.switchPlanes();
			if (planeRemove != null) {
				for (UdpSocket socket; (socket = planeRemove.pollFirst()) != null;) {
					if (socket.key != null) {
						socket.key.cancel();
						socket.key = null;
					}
				}
			}
			final FifoQueueMultithreadEnqueue<UdpSocket> planeAdd = this.qAdd.switchPlanes();
			if (planeAdd != null) {
				for (UdpSocket socket; (socket = planeAdd.pollFirst()) != null;) {
					try {
						socket.key = socket.channel.register(this.selector, SelectionKey.OP_READ, socket);
					} catch (final ClosedChannelException e) {
						// closed before it was registered
					}
				}
			}
			// Reset after each finished pass, so the reported error count is only those thrown
			// since the last complete pass.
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

		return SelectorReceive.OWNER;
	}

	@Override
	public final boolean unhandledException(final Throwable e) {

		++this.errors;
		NioPack.LOG.event(SelectorReceive.OWNER, "Unhandled exception", Format.Throwable.toText(e));
		return true;
	}

	/** Starts to receive for the socket. */
	final void add(final UdpSocket socket) {

		// The selector is woken only when offerLast returns true.
		if (this.qAdd.offerLast(socket)) {
			this.selector.wakeup();
		}
	}

	/** Stops to receive for the socket. */
	final void remove(final UdpSocket socket) {

		if (this.qRemove.offerLast(socket)) {
			this.selector.wakeup();
		}
	}

	/** Hands every datagram waiting on the socket to it. */
	private final void receive(final UdpSocket socket) {

		final DatagramChannel channel = socket.channel;
		final ByteBuffer buffer = this.buffer;
		try {
			// Repeats until the non-blocking channel has nothing left: read gives 0 or receive
			// gives null.
			for (;;) {
				buffer.clear();
				final SocketAddress source;
				// A connected channel reads without a source address, so its data goes to onRead.
				// An unconnected one receives with the sender's address and goes to onReceive.
				if (channel.isConnected()) {
					if (channel.read(buffer) <= 0) {
						return;
					}
					source = null;
				} else if ((source = channel.receive(buffer)) == null) {
					return;
				}
				buffer.flip();
				// The datagram is copied because the buffer is reused. For example, a 1200-byte
				// datagram flips to limit 1200 and yields a 1200-byte array.
				final byte[] data = new byte[buffer.remaining()];
				buffer.get(data);
				++this.stReceived;
				if (source == null) {
					socket.onRead(data);
				} else {
					socket.onReceive(source, data);
				}
			}
		} catch (final IOException e) {
			// The key is cancelled only when the channel is closed; otherwise it stays registered
			// for the next select.
			if (!channel.isOpen() && socket.key != null) {
				socket.key.cancel();
			}
		}
	}
}
