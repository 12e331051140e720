/*
 * Wraps a TCP socket channel in non-blocking mode and moves bytes both ways through a pool of
 * shared Processor objects chosen when the socket is built. Outgoing data is queued by the absorb
 * methods into writePending, together with Launcher actions from enqueueAction, and drained by
 * onWrite. Incoming bytes are read by onRead and fed to the target set by connectTarget. A byte
 * life-cycle state in lcs, guarded by the instance monitor, orders the steps: READY, then ACTIVE
 * once a target is connected, READ_EOF, then CLOSE (pending writes still drain), CLOSING and
 * CLEANED. Per-socket read and write speed is tracked in five 500 ms slots and checked against the
 * rate limits of the TransferDescription before each read or write.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.base.BaseFilterReplacePrototype;
import ru.elteza.ae3.base.BaseHostEmpty;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.binary.TransferSource;
import ru.elteza.ae3.binary.TransferTarget;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.ReflectionHidden;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.WeakFinalizer;

/**
 * Implements the source, target and socket roles in one object, so getSource and getTarget both
 * return this instance.
 */
public final class NioSocket extends BaseHostEmpty implements TransferTarget, TransferSource, TransferSocket {
	/** Shared prototype: the class prototype combined with the TransferSocket prototype. */
	static final BaseObject PROTOTYPE = new BaseFilterReplacePrototype(Reflect.classToBasePrototype(NioSocket.class),
			TransferSocket.PROTOTYPE);

	/**
	 * Builds one Processor per slot; the array length is what MXS_MASK and the per-socket
	 * processor selection rely on.
	 */
	private static final Processor[] createProcessors(final int count) {
		final Processor result[] = new Processor[count];
		for (int i = count - 1; i >= 0; --i) {
			result[i] = new Processor();
		}
		return result;
	}

	/**
	 * Static so that the method reference given to WeakFinalizer captures no NioSocket instance;
	 * the socket is aborted with reason "Finalized" when the finalizer fires.
	 */
	private static final void finalizeStatic(final NioSocket x) {
		x.abort("Finalized");
	}

	/** Returns the cumulative non-blocking socket read bytes. */
	static long getStatsTotalBytesReceived() {
		return NioSocket.stsReadBytes;
	}

	/** Returns the cumulative non-blocking socket sent bytes. */
	static long getStatsTotalBytesSent() {
		return NioSocket.stsWritten;
	}

	/** Triggers the static initialization of the shared processors. */
	public static final void initialize() {
		/** static fields initialized */
	}

	/** Fills the global socket and processor statistics. */
	static final void statusFillGlobal(final StatusInfo data) {
		// Both totals are read once, so every ratio below is computed from the same pair of values
		// even while sockets keep counting.
		final long stTotalRead = NioSocket.stsReadBytes;
		final long stTotalWritten = NioSocket.stsWritten;
		data.put("Total bytes read", Format.Compact.toBytes(stTotalRead));
		data.put("Total bytes written", Format.Compact.toBytes(stTotalWritten));
		data.put("Total read attempts", Format.Compact.toDecimal(NioSocket.stsReadAttempts));
		data.put("Total reads succeed", Format.Compact.toDecimal(NioSocket.stsReads));
		data.put("Total write attempts", Format.Compact.toDecimal(NioSocket.stsWriteAttempts));
		data.put("Total writes succeed", Format.Compact.toDecimal(NioSocket.stsWrites));
		data.put(
				"Incoming / Total",
				Format.Compact.toDecimal(1.0 * stTotalRead / (stTotalRead + stTotalWritten)));
		// A zero divisor would give an infinite ratio, so this ratio and the mirrored one below
		// report "N/A" instead.
		data.put(
				"Incoming / Outgoing",
				stTotalWritten == 0
					? "N/A"
					: Format.Compact.toDecimal(1.0 * stTotalRead / stTotalWritten));
		data.put(
				"Outgoing / Total",
				Format.Compact.toDecimal(1.0 * stTotalWritten / (stTotalRead + stTotalWritten)));
		data.put(
				"Outgoing / Incoming",
				stTotalRead == 0
					? "N/A"
					: Format.Compact.toDecimal(1.0 * stTotalWritten / stTotalRead));
		data.put("Socket date step", Format.Compact.toPeriod(NioSocket.DATE_STEP));
		{
			// Key and interest counts are summed over every shared Processor, giving one figure
			// for all sockets.
			int keyCount = 0;
			int interestCount = 0;
			for (final Processor processor : MXS) {
				keyCount += processor.getKeyCount();
				interestCount += processor.getInterestCount();
			}
			data.put("Key count", Format.Compact.toDecimal(keyCount));
			data.put("Interest key count", Format.Compact.toDecimal(interestCount));
		}
	}

	/**
	 * Starts at -1 because the constructors pre-increment it, so the first socket gets index 0.
	 */
	static volatile int	socketIndex	= -1;

	/**
	 * Length of one speed slot in milliseconds; five slots cover 2.5 seconds of traffic.
	 */
	private static final long	DATE_STEP	= 500L;

	/**
	 * Decremented by each constructor and masked with MXS_MASK to choose that socket's Processor.
	 */
	private static volatile int								mxCurrent		= 0;

	private static final Processor[]						MXS				= NioSocket.createProcessors(
																				NioPack.MX_COUNT);

	/**
	 * Equals length minus one, so masking any int, negative ones included, gives an index from 0
	 * to length minus one.
	 */
	private static final int								MXS_MASK		= NioSocket.MXS.length - 1;

	private static final String								OWNER			= "NIO/SOCKET";

	/**
	 * Turns the sum of five 500 ms slots into bytes per second: sum × 2 / 5 equals sum / 2.5
	 * seconds.
	 */
	private static final double								SPEED_MULTIPLIER	= 2D;

	/**
	 * Process-wide counters updated by onRead and onWrite and reported by statusFillGlobal and the
	 * getStats methods.
	 */
	private static int										stsReadAttempts	= 0;

	private static long										stsReadBytes	= 0;

	private static int										stsReads		= 0;

	private static int										stsWriteAttempts = 0;

	private static int										stsWrites		= 0;

	private static long										stsWritten		= 0;

	/** Initial state. */
	private static final byte								LS0_INITIAL		= 0x00;

	/** Ready state, no target connected. */
	private static final byte								LS1_READY		= 0x01;

	/**
	 * Active, a target is connected and read interest is set. Use connectTarget(null) to leave this state.
	 */
	private static final byte								LS2_ACTIVE		= 0x02;

	/**
	 * End of stream was read.
	 */
	private static final byte								LS4_READ_EOF	= 0x04;

	/** Close requested, only pending writes remain in this state. */
	private static final byte								LS6_CLOSE		= 0x06;

	/**
	 * Set by close once no writes are pending, or by abort; from here on close returns at once.
	 */
	private static final byte								LS7_CLOSING		= 0x07;

	/**
	 * Final state set by abort after buffers and pending data are released; abort returns
	 * immediately once it is reached.
	 */
	private static final byte								LS8_CLEANED		= 0x08;

	/**
	 * Priority copied from the TransferDescription at construction and by setTransferDescription.
	 */
	int								currentPriority		= 0;

	/**
	 * True while reads are wanted; set by connectTarget and cleared whenever a read stops, on
	 * disconnect, close or abort.
	 */
	boolean							interestRead		= false;

	/**
	 * True while writePending holds work; the first buffersAdd that sets it is the one that hands
	 * the socket to the Processor, later adds only append.
	 */
	boolean							interestWrite		= false;

	/**
	 * Selection key of this socket; abort takes it under the lock and cancels it outside.
	 */
	SelectionKey					key					= null;

	final Socket					s;

	final SocketChannel				sc;

	int								watcherMaskCurrent	= 0;

	/**
	 * onRead and onWrite OR OP_READ or OP_WRITE into this mask before passing the socket to the
	 * Processor's addSelect.
	 */
	int								watcherMaskRequested = 0;

	long							watchRegistered		= Engine.fastTime();

	/**
	 * Life-cycle state, one of the LS constants; transitions are made inside synchronized blocks,
	 * and unlocked early checks are repeated under the lock.
	 */
	private byte								lcs				= 0;

	/**
	 * ByteBuffer currently being written: either directWriteBuffer or a wrapper around a
	 * pass-through array; null when nothing is in progress.
	 */
	private ByteBuffer							currentBuffer	= null;

	/**
	 * Slot number (time / DATE_STEP) of written5; starts at 0, so the first statsSpeedWritten call
	 * resets the slots.
	 */
	private long								date5			= 0;

	/**
	 * Slot number of read5, maintained by statsSpeedRead in the same way as date5.
	 */
	private long								dateRead		= 0;

	/**
	 * Read buffer kept by this socket between calls, in fill mode with bytes up to its position
	 * still undelivered; the shared buffer given to onRead is adopted here when leftovers remain.
	 */
	private ByteBuffer							directReadBuffer = null;

	/**
	 * Buffer in which onWrite collects queued data for writing, usually the shared buffer passed
	 * to onWrite; cleared once it is fully drained.
	 */
	private ByteBuffer							directWriteBuffer = null;

	/**
	 * Sequential number used only in log and toString output.
	 */
	private final int							index;

	/**
	 * Addresses are captured at construction, so getIdentity still works after the socket is
	 * closed.
	 */
	private final SocketAddress					localIdentity;

	/**
	 * Associated processor queue
	 */
	private final Processor						mx;

	/**
	 * read1 to read5 hold bytes read in the last five slots, oldest first; read5 is the slot
	 * numbered dateRead.
	 */
	private int									read1			= 0;

	private int									read2			= 0;

	private int									read3			= 0;

	private int									read4			= 0;

	private int									read5			= 0;

	private final SocketAddress					remoteIdentity;

	private TransferTarget						target;

	private TransferDescription					trafficClass;

	/**
	 * FIFO of TransferBuffer and Launcher items kept in arrival order; null when empty, and it is
	 * created lazily by buffersAdd and enqueueAction.
	 */
	private Deque<Object>						writePending	= null;

	/**
	 * written1 to written5 mirror read1 to read5 for outgoing bytes, keyed by date5.
	 */
	private int									written1		= 0;

	private int									written2		= 0;

	private int									written3		= 0;

	private int									written4		= 0;

	private int									written5		= 0;

	/**
	 * Builds a socket from an existing Socket and uses its channel; it must be configured
	 * non-blocking before any Processor call.
	 */
	NioSocket(final TransferDescription trafficClass, final Socket socket) throws IOException {
		// Registers before anything else can fail, so the socket is aborted even if it is later
		// dropped without a close.
		WeakFinalizer.register(this, NioSocket::finalizeStatic);
		this.trafficClass = trafficClass;
		this.currentPriority = trafficClass.getPriority();
		// Example with 4 processors: mxCurrent 0 becomes -1 and -1 & 3 = 3, the next socket gets
		// -2 & 3 = 2, then 1, 0, and then 3 again.
		this.mx = NioSocket.MXS[--NioSocket.mxCurrent & NioSocket.MXS_MASK];
		this.index = ++NioSocket.socketIndex;
		this.sc = socket.getChannel();
		this.s = socket;
		this.remoteIdentity = socket.getRemoteSocketAddress();
		this.localIdentity = socket.getLocalSocketAddress();
		// read and write on the channel must not block, because onRead and onWrite treat a zero
		// result as "wait for the selector".
		this.sc.configureBlocking(false);
		this.s.setTcpNoDelay(true);
		this.lcs = NioSocket.LS1_READY;
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"[" + this.index
							+ "] SOCKET CREATE (socket) "
							+ this.getRemoteAddress()
							+ ", traffic="
							+ this.s.getTrafficClass()
							+ ", keepAlive="
							+ this.s.getKeepAlive()
							+ ", sendBuf="
							+ this.s.getSendBufferSize()
							+ ", readBuf="
							+ this.s.getReceiveBufferSize()
							+ ", prio="
							+ this.currentPriority);
		}
	}

	/**
	 * Builds a socket from a SocketChannel; unlike the other constructor, it logs the socket
	 * options before switching to non-blocking mode.
	 */
	public NioSocket(final TransferDescription trafficClass, final SocketChannel channel) throws Exception {
		WeakFinalizer.register(this, NioSocket::finalizeStatic);
		this.trafficClass = trafficClass;
		this.currentPriority = trafficClass.getPriority();
		this.mx = NioSocket.MXS[--NioSocket.mxCurrent & NioSocket.MXS_MASK];
		this.index = ++NioSocket.socketIndex;
		this.sc = channel;
		this.s = channel.socket();
		this.remoteIdentity = this.s.getRemoteSocketAddress();
		this.localIdentity = this.s.getLocalSocketAddress();
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"[" + this.index
							+ "] SOCKET CREATE (channel) "
							+ this.getRemoteAddress()
							+ ", traffic="
							+ this.s.getTrafficClass()
							+ ", linger="
							+ this.s.getSoLinger()
							+ ", keepAlive="
							+ this.s.getKeepAlive()
							+ ", sendBuf="
							+ this.s.getSendBufferSize()
							+ ", readBuf="
							+ this.s.getReceiveBufferSize());
		}
		this.sc.configureBlocking(false);
		this.s.setTcpNoDelay(true);
		this.lcs = NioSocket.LS1_READY;
	}

	/** Aborts the socket immediately, dropping pending output and aborting the target. */
	@Override
	public final void abort(final String reason) {
		// An unlocked check skips the lock for sockets that are already cleaned; the check is
		// repeated under the lock because another thread may get there first.
		if (this.lcs >= NioSocket.LS8_CLEANED) {
			return;
		}
		final int lcs;
		final TransferTarget target;
		final SelectionKey key;
		synchronized (this) {
			if ((lcs = this.lcs) >= NioSocket.LS8_CLEANED) {
				return;
			}
			// Target, key and state are taken and cleared under the lock, while the calls out to
			// the target, key and socket happen after it is released, which keeps other objects'
			// locks out of this monitor.
			this.interestWrite = false;
			this.interestRead = false;
			if ((target = this.target) != null) {
				this.target = null;
			}
			if ((key = this.key) != null) {
				this.key = null;
			}
			// SO_LINGER with zero time makes the later socket close drop unsent data instead of
			// waiting for it.
			if (lcs < NioSocket.LS7_CLOSING) {
				try {
					this.s.setSoLinger(true, 0);
				} catch (final Throwable t) {
				}
				this.lcs = NioSocket.LS7_CLOSING;
			}
			this.currentBuffer = null;
			// Held buffers go back to the Processor; currentBuffer is only dropped, since it is
			// either one of these buffers or a wrapped array.
			if (this.directReadBuffer != null) {
				this.mx.returnBufferRead(this.directReadBuffer);
				this.directReadBuffer = null;
			}
			if (this.directWriteBuffer != null) {
				this.mx.returnBufferWrite(this.directWriteBuffer);
				this.directWriteBuffer = null;
			}
			// The pending queue is passed whole to FunctionNioSocketDestroyPending through
			// Act.launch, so it is not disposed of while the lock is held.
			if (this.writePending != null) {
				Act.launch(NioPack.CTX, FunctionNioSocketDestroyPending.INSTANCE, this.writePending);
				this.writePending = null;
			}
			this.lcs = NioSocket.LS8_CLEANED;
		}
		// Errors from the target are logged and not thrown, so the key is still cancelled and the
		// socket still closed.
		if (target != null) {
			try {
				target.abort(reason);
			} catch (final Throwable t) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"ERROR",
						"Socket Abort, "
								+ this
								+ ", reason: "
								+ reason
								+ ", Error aborting the target: "
								+ Format.Throwable.toText(t));
			}
		}
		if (key != null) {
			key.cancel();
		}
		// The shutdown steps run only for the caller that moved the state to CLOSING; close
		// already set it, and close reaches this point through abort("Normal Close").
		if (lcs < NioSocket.LS7_CLOSING) {
			try {
				this.s.setSoLinger(true, 0);
			} catch (final Throwable t) {
			}
			try {
				this.s.shutdownInput();
			} catch (final Throwable t) {
			}
			try {
				this.s.shutdownOutput();
			} catch (final Throwable t) {
			}
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Socket Abort, " + this + ", reason: " + reason);
			}
		}
		// Runs on every path that reached CLEANED, failures ignored, so the socket is released
		// even if earlier steps threw.
		try {
			this.s.close();
		} catch (final Throwable t) {
		}
	}

	/** Queues one byte for writing. */
	@Override
	public final boolean absorb(final int i) {
		// Returns false once close or abort has begun, so callers stop writing; otherwise it
		// returns the result of buffersAdd.
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		try {
			return this.buffersAdd(Transfer.singletonBuffer((byte) i));
		} catch (final Error e) {
			this.abort("Error");
			throw e;
		} catch (final RuntimeException e) {
			this.abort("RuntimeException");
			throw e;
		} catch (final Throwable t) {
			this.abort("Throwable");
			throw new RuntimeException(t);
		}
	}

	/** Queues a range of the array for writing. */
	@Override
	public final boolean absorbArray(final byte[] array, final int off, final int len) {
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		try {
			return this.buffersAdd(Transfer.createBuffer(array, off, len));
		} catch (final Error e) {
			this.abort("Error");
			throw e;
		} catch (final RuntimeException e) {
			this.abort("RuntimeException");
			throw e;
		} catch (final Throwable t) {
			this.abort("Throwable");
			throw new RuntimeException(t);
		}
	}

	/** Queues the remaining content of the buffer for writing. */
	@Override
	public final boolean absorbBuffer(final TransferBuffer buffer) {
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		// A null or empty buffer is accepted as written without queueing anything, so it never
		// sets write interest.
		if (buffer == null || !buffer.hasRemaining()) {
			return true;
		}
		try {
			return this.buffersAdd(buffer);
		} catch (final Error e) {
			this.abort("Error");
			throw e;
		} catch (final RuntimeException e) {
			this.abort("RuntimeException");
			throw e;
		} catch (final Throwable t) {
			this.abort("Throwable");
			throw new RuntimeException(t);
		}
	}

	/** Copies the remaining bytes of the NIO buffer and queues them for writing. */
	@Override
	public final boolean absorbNio(final ByteBuffer buffer) {
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		if (buffer == null) {
			return true;
		}
		final int remaining = buffer.remaining();
		if (remaining == 0) {
			return true;
		}
		try {
			// The remaining bytes are copied, so the caller's buffer ends at its limit and may be
			// reused at once without changing queued data.
			final byte[] data = new byte[remaining];
			buffer.get(data, 0, remaining);
			return this.buffersAdd(Transfer.wrapBuffer(data));
		} catch (final Error e) {
			this.abort("Error");
			throw e;
		} catch (final RuntimeException e) {
			this.abort("RuntimeException");
			throw e;
		} catch (final Throwable t) {
			this.abort("Throwable");
			throw new RuntimeException(t);
		}
	}

	/** {@inheritDoc} */
	@Override
	@ReflectionHidden
	public BaseObject basePrototype() {
		return NioSocket.PROTOTYPE;
	}

	/**
	 * Appends one buffer to writePending and, only on the transition to write interest, hands the
	 * socket to its Processor; returns false once the socket is closing.
	 */
	private final boolean buffersAdd(final TransferBuffer buffer) {
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"Write buffer addition ignored (closing), " + this + ", size=" + buffer.remaining());
			}
			return false;
		}
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Write buffer added " + this + ", size=" + buffer.remaining());
		}
		/** to guarantee right pending buffer adding order */
		synchronized (this) {
			// Rechecked under the lock, because close may have moved the state after the unlocked
			// check; appending under the same lock keeps the order of concurrent absorb calls.
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}
			if (this.writePending == null) {
				this.writePending = new LinkedList<>();
			}
			this.writePending.addLast(buffer);
			// The Processor already has this socket for writing, so the new buffer will be picked
			// up by the running onWrite loop.
			if (this.interestWrite) {
				/** Already marked with write interest */
				return true;
			}
			this.interestWrite = true;
		}
		/** First time interest in write */
		if (this.trafficClass.getPriority() <= 0) {
			// Sockets with priority zero or below go through waitWrite, while higher priorities
			// are queued at once with enqueueWrite; the Processor call is made outside this
			// socket's lock.
			this.mx.waitWrite(this, 4000);
		} else {
			this.mx.enqueueWrite(this);
		}
		return true;
	}

	/** Closes the socket once the pending writes are sent. */
	@Override
	public final void close() {
		// Close runs in two phases: first it stops reading and releases the target, then it waits
		// until writePending has drained before aborting.
		if (this.lcs >= NioSocket.LS7_CLOSING) {
			return;
		}
		/** obey lock order */
		if (this.lcs < NioSocket.LS6_CLOSE) {
			// Only the caller that moves the state to CLOSE detaches the target and shuts input
			// down; later calls skip straight to the second phase.
			final TransferTarget target;
			/** to guarantee correct state transition */
			synchronized (this) {
				if (this.lcs >= NioSocket.LS6_CLOSE) {
					return;
				}
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Socket Close, " + this);
				}
				this.lcs = NioSocket.LS6_CLOSE;
				this.interestRead = false;
				if ((target = this.target) != null) {
					this.target = null;
				}
			}
			/** try to close target If not null, can be another */
			if (target != null) {
				try {
					// The target is closed outside the lock and only after it has been detached,
					// so a concurrent connectTarget cannot hand data to it.
					target.close();
				} catch (final Throwable t) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"ERROR",
							"Socket Close, " + this + ", Error aborting the target: " + Format.Throwable.toText(t));
				}
			}
			try {
				this.s.shutdownInput();
			} catch (final Throwable e1) {
				// If input shutdown fails, write interest is cleared, so the second phase does not
				// wait for pending writes.
				this.interestWrite = false;
			}
		}
		synchronized (this) {
			if (this.lcs >= NioSocket.LS7_CLOSING) {
				return;
			}
			// Writes are still pending, so the socket stays in CLOSE; onWrite schedules
			// Act.FUNCTION_CLOSE_CLOSEABLE on this socket once everything is sent, and that call
			// reaches the second phase again.
			if (this.interestWrite) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Socket Close, keeping alive, " + this);
				}
				return;
			}
			this.lcs = NioSocket.LS7_CLOSING;
		}
		// The state is already CLOSING here, so abort skips the linger and shutdown steps and
		// cleans up and closes the socket.
		this.abort("Normal Close");
	}

	/** Sets the point to which received bytes are passed. */
	@Override
	public final boolean connectTarget(final TransferTarget target) throws IllegalStateException {
		// Returns false once close or abort has begun; true when the target is set, replaced or
		// removed.
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		synchronized (this) {
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}
			// Connecting the same target again changes nothing and does not enqueue another read.
			if (this.target == target) {
				if (Report.MODE_DEVEL) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"CONNECT-TGT",
							"[" + this.index + "] Same target, return true, target=" + target);
				}
				return true;
			}
			// A null target detaches the current one, drops read interest and returns the state to
			// READY.
			if (target == null) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"[" + this.index + "] Disconnect target , previous=" + this.target);
				}
				this.target = target;
				this.interestRead = false;
				this.lcs = NioSocket.LS1_READY; /** Back to ready state */
				return true;
			}
			// Replacing an existing target keeps the current read interest and state; bytes
			// already buffered go to the new target on the next onRead.
			if (this.target != null) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] Target replaced, target=" + target);
				}
				this.target = target;
				return true;
			}
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"[" + this.index + "] Target connected (want read), target=" + target);
			}
			// Only a first target switches to ACTIVE and turns on read interest.
			this.target = target;
			this.interestRead = true;
			this.lcs = NioSocket.LS2_ACTIVE;
		}
		final ByteBuffer buffer;
		// Bytes read earlier without a target sit in directReadBuffer from 0 to position; they are
		// delivered now, before any new read.
		if ((buffer = this.directReadBuffer) != null && buffer.position() > 0) {
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"[" + this.index + "] Have some data buffered for the target, remaining: " + buffer.position());
			}
			buffer.flip();
			try {
				// If the target refuses the data and has not been replaced meanwhile, reading
				// stops and a close of this socket is scheduled instead of run here, keeping lock
				// order.
				if (!target.absorbNio(buffer) && target == this.target) {
					this.interestRead = false;
					/** to obey lock order */
					Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
					return false;
				}
			} finally {
				// compact keeps any bytes the target did not consume at the start of the buffer,
				// in fill mode again.
				buffer.compact();
			}
		}
		// interestRead may have been cleared above, in which case no read is enqueued.
		if (this.interestRead) {
			this.mx.enqueueRead(this);
		}
		return true;
	}

	/** Runs the action now, or queues it after the pending writes when there are some. */
	@Override
	@SuppressWarnings ("unchecked")
	public final <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {
		// Returns false once close or abort has begun.
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		synchronized (this) {
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}
			// With writes pending, the action is wrapped in a Launcher behind them, and onWrite
			// launches it only after the earlier bytes are written; without pending writes it is
			// launched at once.
			if (this.interestWrite) {
				final Launcher launcher = new Launcher(process, (Function<Object, Object>) function, argument);
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] Buffering action, launcher=" + launcher);
				}
				if (this.writePending == null) {
					this.writePending = new LinkedList<>();
				}
				this.writePending.addLast(launcher);
				return true;
			}
		}
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] Launching action, function=" + function);
		}
		Act.launch(process, function, argument);
		return true;
	}

	/** Does nothing, output is written by the processor. */
	@Override
	public final void force() {
		/** nothing */
	}

	/** Returns a stable identity used for logging and resource display. */
	@Override
	public final String getIdentity() {
		// Built from the addresses stored at construction rather than from the live socket.
		return "SOCK/" + this.remoteIdentity + "-" + this.localIdentity;
	}

	/** Returns the local socket host address. */
	@Override
	public final String getLocalAddress() {
		return this.s.getLocalAddress().getHostAddress();
	}

	/** Returns the remote peer host address. */
	@Override
	public final String getRemoteAddress() {
		return this.s.getInetAddress().getHostAddress();
	}

	/** Returns this socket as the transfer source. */
	@Override
	public final TransferSource getSource() {
		return this;
	}

	/** Returns this socket as the transfer target. */
	@Override
	public final TransferTarget getTarget() {
		return this;
	}

	/** Returns the traffic description of this socket. */
	@Override
	public final TransferDescription getTransferDescription() {
		return this.trafficClass;
	}

	/**
	 * The socket is open from READY through READ_EOF; INITIAL and any state from CLOSE onward
	 * count as closed, and a socket found closed underneath is aborted.
	 */
	@Override
	public final boolean isOpen() {
		final byte state;
		if ((state = this.lcs) >= NioSocket.LS6_CLOSE || state < NioSocket.LS1_READY) {
			return false;
		}
		if (this.s.isClosed()) {
			this.abort("Underlying Socket is Closed");
			return false;
		}
		return true;
	}

	/**
	 * Compares by identity, which lets a caller see whether this socket kept the given buffer as
	 * its own read buffer.
	 */
	final boolean isReadBuffer(final ByteBuffer buffer) {
		if (this.directReadBuffer == buffer) {
			return true;
		}
		return false;
	}

	final boolean isWriteBuffer(final ByteBuffer buffer) {
		if (this.directWriteBuffer == buffer) {
			return true;
		}
		return false;
	}

	/**
	 * Performs one read step and returns true only when the target is still present and still
	 * interested, so reading can continue; every false return has already arranged a wait, a
	 * selector registration, a target release or a close.
	 */
	final boolean onRead(final ByteBuffer commonBuffer) throws Exception {
		++NioSocket.stsReadAttempts;
		// The socket's own buffer is used when it holds leftovers, otherwise the shared buffer
		// passed in, which is adopted only if data remains in it afterwards.
		final ByteBuffer buffer = this.directReadBuffer == null
			? commonBuffer
			: this.directReadBuffer;
		final TransferTarget target = this.target;
		{
			{
				// Reading happens under the lock so the state, target and buffer decisions agree
				// with close and connectTarget.
				synchronized (this) {
					/** in case of interestWrite it should write something before closing */
					if (this.lcs >= NioSocket.LS6_CLOSE && !this.interestWrite) {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "READ ABORT (CLOSE CONDITION MET) " + this);
						}
						/** May remain true if close() called during read */
						this.interestRead = false;
						/** we have to close here to avoid additional NIO calls */
						Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
						return false;
					}
					final int remaining;
					// A full buffer cannot take more bytes: with no target, reading stops and the
					// bytes are kept; with a target, the buffer is fed to it without a new read.
					if ((remaining = buffer.remaining()) == 0) {
						if (target == null) {
							/**
							 * Machine-gun fire attempt here. We can't offer anything yet. We have to stop. There is not anything we
							 * can do.
							 */
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(
										NioSocket.OWNER,
										"DEBUG",
										"[" + this.index + "] READ FULL BUFFER, NO TARGET - KEEP BUFFER");
							}
							this.interestRead = false;
							// The shared buffer is adopted only if it holds bytes, so an empty
							// shared buffer stays with its owner.
							if (buffer == commonBuffer && buffer.position() > 0) {
								this.directReadBuffer = buffer;
							}
							return false;
						}
						/**
						 * Buffer is full: pass the collected data to the target.
						 */
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(
									NioSocket.OWNER,
									"DEBUG",
									"[" + this.index + "] READ FROM FULL BUFFER, FLUSH COLLECTED");
						}
					} else {
						/**
						 * Apply the rate limits, then read and measure speed.
						 */
						final long time = System.currentTimeMillis();
						// A peer limit of zero or less means no per-socket limit; for the shared
						// limit, a negative value means wait, zero means no cap and a positive
						// value caps this read.
						final int peerRateLimit = this.trafficClass.getNetReadByteRateLimit();
						final int commonLeft = this.trafficClass.getNetReadByteRateLimitLeft(time);
						if (peerRateLimit > 0) {
							{
								final int transferSpeed;
								// Example: speed 3000 B/s against a 2000 B/s limit gives a delay
								// of 1000 × 1000 / 3000 = 333 ms before reading again.
								if ((transferSpeed = this.statsSpeedRead(0, time)) >= peerRateLimit) {
									final int delay = (int) (1000D * (transferSpeed - peerRateLimit) / transferSpeed);
									this.mx.waitRead(this, delay);
									return false;
								}
								if (commonLeft < 0) {
									this.mx.waitReadDelay(this);
									return false;
								}
								final int peerLeft = peerRateLimit - transferSpeed;
								{
									// Takes the smaller of the shared and peer allowances, or the
									// peer allowance alone when the shared value is zero; e.g.
									// shared 500 and peer 800 give 500.
									final int left = commonLeft > 0
										? commonLeft < peerLeft
											? commonLeft
											: peerLeft
										: peerLeft;
									// Shrinking the limit caps this read; the later flip and
									// compact set the limit again.
									if (left > 0 && left < remaining) {
										buffer.limit(buffer.position() + left);
									}
								}
							}
						} else if (commonLeft < 0) {
							this.mx.waitReadDelay(this);
							return false;
						} else if (commonLeft > 0) {
							// With no peer limit, only a positive shared allowance smaller than
							// the free space caps the read.
							if (remaining > commonLeft) {
								buffer.limit(buffer.position() + commonLeft);
							}
						}
						{
							/**
							 * Try to read
							 */
							final int read;
							// Recording the bytes into the current slot makes them count toward
							// the next speed check.
							if ((read = this.sc.read(buffer)) > 0) {
								this.statsSpeedRead(read, time);
								++NioSocket.stsReads;
								NioSocket.stsReadBytes += read;
								if (Report.MODE_DEBUG) {
									NioPack.LOG.event(
											NioSocket.OWNER,
											"DEBUG",
											"[" + this.index + "] READ - " + read + "/" + remaining);
								}
								if (target == null) {
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(
												NioSocket.OWNER,
												"DEBUG",
												"[" + this.index + "] READ NO TARGET - STAY IN BUFFER");
									}
									this.interestRead = false;
									// Bytes read without a target stay in the buffer and are
									// delivered by connectTarget.
									if (buffer == commonBuffer) {
										this.directReadBuffer = buffer;
									}
									return false;
								}
								if (Report.MODE_DEBUG) {
									NioPack.LOG.event(
											NioSocket.OWNER,
											"DEBUG",
											"[" + this.index + "] READ, PASS TO TARGET - target: " + this.target);
								}
							} else if (read == 0) {
								// Nothing new arrived, but the socket's own buffer holds earlier
								// bytes and a target exists, so those bytes are fed now.
								if (buffer != commonBuffer && buffer.position() > 0 && target != null) {
									/** Pass the data collected before */
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(
												NioSocket.OWNER,
												"DEBUG",
												"[" + this.index
														+ "] NO READ, PASS COLLECTED TO TARGET - target: "
														+ this.target
														+ ", collected: "
														+ buffer.position());
									}
								} else if (this.interestRead) {
									/**
									 * Well, we can try to offer selector to view this
									 */
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(
												NioSocket.OWNER,
												"DEBUG",
												"[" + this.index + "] READ NO BUFFER -> WILL SELECT");
									}
									// No bytes are available, so the socket waits for OP_READ
									// through the selector instead of polling.
									this.watcherMaskRequested |= SelectionKey.OP_READ;
									this.mx.addSelect(this);
									return false;
								} else {
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(
												NioSocket.OWNER,
												"DEBUG",
												"[" + this.index + "] READ NO BUFFER, NO INTEREST");
									}
									return false;
								}
							} else {
								/**
								 * Processing of disconnect
								 */
								this.interestRead = false;
								// A negative read is end of stream; the state moves to READ_EOF
								// only forward, never back from CLOSE or later states.
								if (this.lcs < NioSocket.LS4_READ_EOF) {
									this.lcs = NioSocket.LS4_READ_EOF;
								}
								// With nothing collected, or no target to take it, the socket is
								// scheduled for close; otherwise the collected bytes are delivered
								// first and the close follows below.
								if (buffer == commonBuffer || buffer.position() <= 0 || target == null) {
									if (Report.MODE_DEBUG) {
										NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] READ COMPLETE (END-OF-STREAM)");
									}
									/** may close later */
									Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
									return false;
								}
								if (Report.MODE_DEBUG) {
									NioPack.LOG.event(
											NioSocket.OWNER,
											"DEBUG",
											"[" + this.index
													+ "] READ COMPLETE (END-OF-STREAM), PASS COLLECTED TO TARGET - target: "
													+ this.target
													+ ", collected: "
													+ buffer.position());
								}
							}
						}
					}
				}
			}
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"[" + this.index + "] FEEDING TO TARGET, bufferPosition: " + buffer.position());
			}
			// flip exposes bytes 0 to position for the target, and the call is made outside the
			// lock.
			buffer.flip();
			final boolean stillInterested = target.absorbNio(buffer);
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"[" + this.index
								+ "] Target done, target changed: "
								+ (this.target != target)
								+ ",  stillInterested: "
								+ stillInterested);
			}
			// compact moves unconsumed bytes to the front and restores fill mode for the next
			// read.
			buffer.compact();
			final int left;
			// Leftovers in the shared buffer make it this socket's own buffer; the socket's own
			// buffer goes back to the Processor once it is empty.
			if (buffer == commonBuffer) {
				if ((left = buffer.position()) > 0) {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] Reusing buffer remains: left: " + left);
					}
					this.directReadBuffer = buffer;
				}
			} else if (buffer.position() == 0) {
				this.mx.returnBufferRead(buffer);
				this.directReadBuffer = null;
			}
			// A target that refuses more data is detached only if it is still the current one;
			// after end of stream the code falls through to close instead.
			if (!stillInterested) {
				synchronized (this) {
					if (this.lcs >= NioSocket.LS4_READ_EOF) {
						/** we have to close here to avoid additional NIO calls */
					} else {
						if (this.target == target) {
							this.target = null;
							this.interestRead = false;
						}
						return false;
					}
				}
			} else if (this.lcs >= NioSocket.LS4_READ_EOF) {
				/** we have to close here to avoid additional NIO calls */
			} else {
				// The target may have been removed meanwhile by connectTarget(null), in which case
				// reading stops.
				if (this.target != null) {
					return true;
				}
				this.interestRead = false;
				return false;
			}
		}
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] Socket is going to be closed (later): " + this);
		}
		// Reached after end of stream once the collected bytes have been delivered.
		this.interestRead = false;
		/** we have to close here to avoid additional NIO calls */
		Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
		return false;
	}

	/**
	 * if buffer don't fully written we need to writeLoad additional buffers (up to writeLoadTreshold) to fully load
	 * network stack
	 */
	final boolean onWrite(final ByteBuffer commonBuffer, final int writeLoadTreshold) throws Exception {
		final ByteBuffer buffer;
		{
			/**
			 * There is an object in queue or something is processing.
			 */
			synchronized (this) {
				int remaining;
				// remaining counts unsent bytes of the current buffer; a drained buffer is dropped
				// here.
				if (this.currentBuffer == null) {
					remaining = 0;
				} else {
					if ((remaining = this.currentBuffer.remaining()) == 0) {
						this.currentBuffer = null;
					}
				}
				final Deque<Object> writePending;
				// The queue is drained when nothing is in progress, or topped up when the
				// collecting buffer holds at most writeLoadTreshold bytes; e.g. 1000 bytes left
				// and a threshold of 4096 lets more data be appended.
				if ((writePending = this.writePending) != null
					&& (remaining == 0 || remaining <= writeLoadTreshold && this.currentBuffer == this.directWriteBuffer)) {
					for (;;) {
						final Object currentObject;
						if ((currentObject = writePending.peekFirst()) == null) {
							this.writePending = null;
							break;
						}
						// A Launcher runs only when no bytes are left unsent, so actions never
						// overtake data queued before them.
						if (currentObject instanceof Launcher) {
							/**
							 * To guarantee right delivery order (and to process just one function)
							 */
							if (remaining > 0) {
								break;
							}
							writePending.removeFirst();
							((Launcher) currentObject).launch();
							continue;
						}
						final TransferBuffer currentBuffer;
						if ((currentBuffer = (TransferBuffer) currentObject).hasRemaining()) {
							{
								// Without a collecting buffer, a buffer that reports
								// isDirectAbsolutely is written from its array by ByteBuffer.wrap,
								// which does not copy, instead of being copied into the shared
								// buffer.
								if (this.directWriteBuffer == null) {
									/**
									 * Try buffer pass-through here
									 */
									if (currentBuffer.isDirectAbsolutely()) {
										writePending.removeFirst();
										/** not used any more (removed from pending) */
										{
											/**
											 * Direct mapped buffer, do not keep reference to it - pass it through
											 */
											this.currentBuffer = ByteBuffer.wrap(currentBuffer.toDirectArray());
										}
										break;
									}
									// A sequence larger than the shared buffer's free space is
									// split: its next part goes to the head of the queue and is
									// processed first.
									if (currentBuffer.isSequence() && currentBuffer.remaining() > commonBuffer.remaining()) {
										final TransferBuffer nextBuffer = currentBuffer.nextSequenceBuffer();
										if (Report.MODE_DEBUG) {
											NioPack.LOG.event(
													NioSocket.OWNER,
													"DEBUG",
													"[" + this.index
															+ "] BUFFER PUSH - "
															+ this.getRemoteAddress()
															+ ", size="
															+ nextBuffer.remaining());
										}
										writePending.addFirst(nextBuffer);
										continue;
									}
									// The shared buffer becomes the collecting buffer; an existing
									// one is compacted, so new data is appended after its unsent
									// bytes.
									this.directWriteBuffer = commonBuffer;
								} else {
									/** if recompaction needed */
									this.directWriteBuffer.compact();
								}
								/**
								 * Buffer conversion here
								 */
								final TransferBuffer converted = currentBuffer.toNioBuffer(this.directWriteBuffer);
								{
									// Free space is measured before the flip; zero means the
									// buffer is full and must be written first.
									final int collectCapacityLeft = this.directWriteBuffer.remaining();
									this.directWriteBuffer.flip();
									// toNioBuffer copies into the collecting buffer; a null or
									// empty result means the source is consumed, a different
									// object replaces the head, and the same object stays for the
									// next round.
									if (converted == null || !converted.hasRemaining()) {
										/** Both buffers consumed completely */
										writePending.removeFirst();
									} else if (converted != currentBuffer) {
										/**
										 * Converted to different buffer
										 */
										writePending.removeFirst();
										writePending.addFirst(converted);
									}
									this.currentBuffer = this.directWriteBuffer;
									// Collecting stops when the buffer is full or holds more than
									// the threshold; otherwise the loop compacts it and appends
									// more.
									if (collectCapacityLeft == 0 || (remaining = this.directWriteBuffer.remaining()) > writeLoadTreshold) {
										if (writePending.isEmpty()) {
											this.writePending = null;
										}
										break;
									}
								}
								continue;
							}
						}
						/** nothing left in this buffer */
						writePending.removeFirst();
						continue;
					}
				}
				// Nothing to write: write interest ends, and a requested close is scheduled now
				// that output has drained.
				if ((buffer = this.currentBuffer) == null) {
					this.interestWrite = false;
					if (this.lcs >= NioSocket.LS6_CLOSE) {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "WRITE ABORT (CLOSE WHEN FINISHED) " + this);
						}
						/** we have to close here to avoid additional NIO calls */
						Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
						return false;
					}
					/** quit here if nothing to write */
					return false;
				}
			}
		}
		// Rate limits work as in onRead: a non-positive peer limit means none, and a negative
		// shared allowance defers the write.
		final int remaining = buffer.remaining();
		final int peerRateLimit = this.trafficClass.getNetWriteByteRateLimit();
		final long time = System.currentTimeMillis();
		/**
		 * Limitations here
		 */
		final int upperLimit;
		if (peerRateLimit > 0) {
			final int transferSpeed;
			if ((transferSpeed = this.statsSpeedWritten(0, time)) >= peerRateLimit) {
				// Same delay formula as for reads: (speed − limit) / speed of one second.
				final int delay = (int) (1000D * (transferSpeed - peerRateLimit) / transferSpeed);
				this.mx.waitWrite(this, delay);
				return false;
			}
			final int peerLeft = peerRateLimit - transferSpeed;
			upperLimit = peerLeft > remaining
				? remaining
				: peerLeft;
		} else {
			upperLimit = remaining;
		}
		final int commonLeft;
		if ((commonLeft = this.trafficClass.getNetWriteByteRateLimitLeft(time)) < 0) {
			this.mx.waitWriteDelay(this);
			return false;
		}
		// Example: 10000 bytes queued, 3000 of peer allowance and 1200 of shared allowance give a
		// write of at most 1200 bytes.
		final int left = commonLeft > 0
			? commonLeft < upperLimit
				? commonLeft
				: upperLimit
			: upperLimit;
		final ByteBuffer writeBuffer;
		// The slice shares content but keeps its own position, so the original buffer must be
		// advanced by hand after the write.
		if (left > 0 && left < remaining) {
			/** this is a range limited buffer, attention here */
			final ByteBuffer slice = buffer.slice();
			slice.limit(left);
			writeBuffer = slice;
		} else {
			writeBuffer = buffer;
		}
		final int written;
		{
			++NioSocket.stsWriteAttempts;
			if (Report.MODE_DEVEL) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"WRITE TRY START " + this + ", bufSize=" + writeBuffer.remaining() + ", r/w=" + this.interestRead + "/" + this.interestWrite);
			}
			written = this.sc.write(writeBuffer);
			if (Report.MODE_DEVEL) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"WRITE TRY DONE " + this + ", bufSize=" + writeBuffer.remaining() + ", written=" + written);
			}
		}
		// The socket buffer is full, so the socket waits for OP_WRITE through the selector while
		// write interest is still set.
		if (written == 0) {
			synchronized (this) {
				if (this.interestWrite) {
					this.watcherMaskRequested |= SelectionKey.OP_WRITE;
					this.mx.addSelect(this);
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "WRITE NO BUFFER -> WILL SELECT " + this);
					}
					return false;
				}
			}
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "WRITE NO BUFFER, NO INTEREST -> CANCEL " + this);
			}
			return false;
		}
		// A negative result drops the shared buffer before aborting, so it is not returned to the
		// Processor as this socket's own buffer.
		if (written < 0) {
			if (this.directWriteBuffer == commonBuffer) {
				this.directWriteBuffer = null;
			}
			this.currentBuffer = null;
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "WRITE ABORT (NEGATIVE WRITE RESULT) " + this);
			}
			this.abort("Negative Write Result");
			return false;
		}
		if (writeBuffer != buffer) {
			buffer.position(buffer.position() + written);
		}
		this.statsSpeedWritten(written, time);
		++NioSocket.stsWrites;
		NioSocket.stsWritten += written;
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] WRITTEN - " + written + " bytes.");
		}
		// A fully drained shared buffer is released, so this socket does not hold it across calls.
		if (this.directWriteBuffer == commonBuffer) {
			/** keep internal buffer intact */
			if (commonBuffer.remaining() == 0) {
				/**
				 * otherwise following direct allocation will fail if there is a remains
				 */
				this.directWriteBuffer = null;
				this.currentBuffer = null;
			}
		}
		// When the current buffer is done, more queued items mean write again at once; otherwise
		// interest ends and a pending close is scheduled.
		if (this.currentBuffer == null || buffer.remaining() == 0) {
			synchronized (this) {
				if (this.writePending != null) {
					return true;
				}
				this.interestWrite = false;
				if (this.lcs >= NioSocket.LS6_CLOSE) {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "All Sent (close when finished was requested) " + this);
					}
					/** We have to close here to avoid additional NIO calls */
					Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
					return false;
				}
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "[" + this.index + "] ALL DATA SENT - interest cancel.");
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Swaps the description and returns the previous one: the finally block assigns the new value
	 * after the old one is taken as the return value.
	 */
	@Override
	public final TransferDescription setTransferDescription(final TransferDescription description) {
		if (this.lcs >= NioSocket.LS6_CLOSE) {
			throw new IllegalStateException("Socket is closed!");
		}
		try {
			return this.trafficClass;
		} finally {
			this.trafficClass = description;
			this.currentPriority = description.getPriority();
		}
	}

	/**
	 * Records read bytes in the slot for time and returns the speed in bytes per second; a zero
	 * count, as used by onRead's checks, only moves the window on. Example: slots 0, 0, 1000,
	 * 1000, 1000 give 2 × 3000 / 5 = 1200.
	 */
	final int statsSpeedRead(final int read, final long time) {
		this.trafficClass.statsNetRead(read);
		final long date;
		// Same slot as last time: the bytes are added to read5 and the speed is computed from the
		// updated sum.
		if ((date = time / NioSocket.DATE_STEP) == this.dateRead) {
			return (int) (NioSocket.SPEED_MULTIPLIER * (this.read1 + this.read2 + this.read3 + this.read4 + (this.read5 += read))
					/ 5D);
		}
		// A gap of more than five slots, e.g. from slot 100 to 107, clears the window and returns
		// 0 even though bytes were read.
		if (date > this.dateRead + 5) {
			this.read1 = this.read2 = this.read3 = this.read4 = 0;
			this.read5 = read;
			this.dateRead = date;
			return 0;
		}
		// Each elapsed slot shifts the window by one; from slot 100 to 102 two shifts run before
		// read5 takes the new count.
		for (int i = (int) (date - this.dateRead); i > 0; --i) {
			this.read1 = this.read2;
			this.read2 = this.read3;
			this.read3 = this.read4;
			this.read4 = this.read5;
			this.read5 = 0;
		}
		this.read5 = read;
		this.dateRead = date;
		return (int) (NioSocket.SPEED_MULTIPLIER * (this.read1 + this.read2 + this.read3 + this.read4 + this.read5) / 5D);
	}

	/**
	 * Same sliding window as statsSpeedRead, applied to written bytes with written1 to written5
	 * and date5.
	 */
	final int statsSpeedWritten(final int written, final long time) {
		this.trafficClass.statsNetWritten(written);
		final long date;
		if ((date = time / NioSocket.DATE_STEP) == this.date5) {
			return (int) (NioSocket.SPEED_MULTIPLIER
					* (this.written1 + this.written2 + this.written3 + this.written4 + (this.written5 += written))
					/ 5D);
		}
		if (date > this.date5 + 5) {
			this.written1 = this.written2 = this.written3 = this.written4 = 0;
			this.written5 = written;
			this.date5 = date;
			return 0;
		}
		for (int i = (int) (date - this.date5); i > 0; --i) {
			this.written1 = this.written2;
			this.written2 = this.written3;
			this.written3 = this.written4;
			this.written4 = this.written5;
			this.written5 = 0;
		}
		this.written5 = written;
		this.date5 = date;
		return (int) (NioSocket.SPEED_MULTIPLIER * (this.written1 + this.written2 + this.written3 + this.written4 + this.written5)
				/ 5D);
	}

	/** Returns a short description of the socket state for logs. */
	@Override
	public final String toString() {
		// Shows the index, remote address, read and write interest, requested selector mask and
		// life-cycle state; the remote address is read from the live socket.
		return "["
				+ NioSocket.class.getSimpleName()
				+ "["
				+ this.index
				+ "] - "
				+ this.getRemoteAddress()
				+ ", r/w/m="
				+ this.interestRead
				+ '/'
				+ this.interestWrite
				+ '/'
				+ this.watcherMaskRequested
				+ ", lcs="
				+ this.lcs
				+ ']';
	}
}
