/*
 * Wraps one non-blocking TCP channel as both a byte source and a byte sink, using a Processor
 * picked at construction to schedule reads, writes and selector registration. Outgoing data enters
 * through the absorb methods, which queue buffers in writePending and set write interest. The
 * processor later calls onWrite, which gathers queued entries into a collect buffer, applies
 * per-peer and shared write rate limits and writes what the channel accepts. Incoming data starts
 * when connectTarget sets read interest; the processor then calls onRead, which rate-limits, reads
 * and feeds the target, or keeps the bytes in a private buffer while no target is attached. The
 * lifecycle byte lcs only moves forward from READY to CLEANED, except that connectTarget can move
 * it between READY and ACTIVE; close waits for queued writes and abort tears down at once. State
 * shared with processor threads is changed under synchronized(this).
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

public final class NioSocket extends BaseHostEmpty implements TransferTarget, TransferSource, TransferSocket {

	/**
	 * Combines the class's reflected prototype with TransferSocket.PROTOTYPE; basePrototype
	 * returns this shared instance for every socket.
	 */
	static final BaseObject PROTOTYPE = new BaseFilterReplacePrototype(Reflect.classToBasePrototype(NioSocket.class), TransferSocket.PROTOTYPE);

	/**
	 * Starts at -1 so the first socket's pre-increment in a constructor yields index 0.
	 */
	static volatile int socketIndex = -1;

	/**
	 * Width in milliseconds of one bucket in the speed windows; five buckets span 2.5 seconds.
	 */
	private static final long DATE_STEP = 500L;

	/**
	 * Each constructor decrements this and masks it with MXS_MASK, spreading sockets over
	 * processors in descending order; with 4 processors the first sockets get -1&3=3, then 2, 1,
	 * 0, 3 again.
	 */
	private static volatile int mxCurrent = 0;

	/**
	 * Builds count processors, filling the array from the last slot down to the first.
	 */
	private static final Processor[] createProcessors(final int count) {

		final Processor[] result = new Processor[count];
		for (int i = count - 1; i >= 0; --i) {
			result[i] = new Processor();
		}
		return result;
	}

	private static final Processor[] MXS = NioSocket.createProcessors(NioPack.MX_COUNT);

	/**
	 * Masking with length-1 picks a valid slot for any counter value only when the processor count
	 * is a power of two.
	 */
	private static final int MXS_MASK = NioSocket.MXS.length - 1;

	private static final String OWNER = "NIO/SOCKET";

	/**
	 * Turns a five-bucket byte sum into bytes per second: the window lasts 2.5 s, so 2.0*sum/5
	 * equals sum/2.5; buckets of 1000 bytes each give 2.0*5000/5 = 2000.
	 */
	private static final double SPEED_MULTIPLIER = 2.0;

	/**
	 * Running total of bytes read, accumulated by onRead across all sockets.
	 */
	static long getStatsTotalBytesReceived() {

		return NioSocket.stsReadBytes;
	}

	/**
	 * Running total of bytes written, accumulated by onWrite across all sockets.
	 */
	static long getStatsTotalBytesSent() {

		return NioSocket.stsWritten;
	}

	/** Debug stats */
	private static int stsReadAttempts = 0;

	private static long stsReadBytes = 0L;

	/**
	 * Attempt counters count every onRead/onWrite call that reaches the channel; the reads/writes
	 * counters count only calls that moved at least one byte.
	 */
	private static int stsReads = 0;

	private static int stsWriteAttempts = 0;

	private static int stsWrites = 0;

	private static long stsWritten = 0L;

	/**
	 * Calling this makes the class load, which runs the static initializers that create the
	 * processors in MXS.
	 */
	public static final void initialize() {

		// nothing to do, loading the class is enough
	}

	/**
	 * Fills the status with global totals and traffic ratios; with 300 bytes read and 100 written,
	 * Incoming / Total is 0.75 and Incoming / Outgoing is 3, and a ratio whose divisor is zero
	 * reports N/A.
	 */
	static final void statusFillGlobal(final StatusInfo data) {

		final long stTotalRead = NioSocket.stsReadBytes;
		final long stTotalWritten = NioSocket.stsWritten;
		data.put("Total bytes read", Format.Compact.toBytes(stTotalRead));
		data.put("Total bytes written", Format.Compact.toBytes(stTotalWritten));
		data.put("Total read attempts", Format.Compact.toDecimal(NioSocket.stsReadAttempts));
		data.put("Total reads succeed", Format.Compact.toDecimal(NioSocket.stsReads));
		data.put("Total write attempts", Format.Compact.toDecimal(NioSocket.stsWriteAttempts));
		data.put("Total writes succeed", Format.Compact.toDecimal(NioSocket.stsWrites));
		data.put("Incoming / Total", Format.Compact.toDecimal(1.0 * stTotalRead / (stTotalRead + stTotalWritten)));
		data.put("Incoming / Outgoing",
				stTotalWritten == 0
					? "N/A"
					: Format.Compact.toDecimal(1.0 * stTotalRead / stTotalWritten));
		data.put("Outgoing / Total", Format.Compact.toDecimal(1.0 * stTotalWritten / (stTotalRead + stTotalWritten)));
		data.put("Outgoing / Incoming",
				stTotalRead == 0
					? "N/A"
					: Format.Compact.toDecimal(1.0 * stTotalWritten / stTotalRead));
		data.put("Socket date step", Format.Compact.toPeriod(NioSocket.DATE_STEP));
		{
			// Key and interest counts are summed over every processor in MXS.
			int keyCount = 0;
			int interestCount = 0;
			for (final Processor processor : NioSocket.MXS) {
				keyCount += processor.getKeyCount();
				interestCount += processor.getInterestCount();
			}
			data.put("Key count", Format.Compact.toDecimal(keyCount));
			data.put("Interest key count", Format.Compact.toDecimal(interestCount));
		}
	}

	/**
	 * Copied from the traffic class at construction and in setTransferDescription; buffersAdd
	 * reads priority from trafficClass directly.
	 */
	int currentPriority = 0;

	/**
	 * Set when a target is connected and cleared whenever reading must stop; onRead checks it
	 * before asking for OP_READ selection.
	 */
	boolean interestRead = false;

	/**
	 * Set by the first buffersAdd after the queue drains and cleared by onWrite when nothing is
	 * left; while it is true close keeps the socket open and enqueueAction queues actions behind
	 * the data.
	 */
	boolean interestWrite = false;

	/**
	 * Cleared and cancelled by abort, with the cancel done after the lock is released.
	 */
	SelectionKey key = null;

	final Socket s;

	final SocketChannel sc;

	/**
	 * Socket mask is set from registration item by worker thread
	 */
	int watcherMaskCurrent = 0;

	/**
	 * Set from current thread
	 */
	int watcherMaskRequested = 0;

	/**
	 * 0 - init - socket just created
	 * 1 - ready - connected but no target
	 * 2 - active - target connected
	 * 4 - read end-of-stream reached
	 * 6 - close requested, pending writes are still sent
	 * 7 - closing
	 * 8 - cleaned up
	 */
	private byte lcs = 0;

	/**
	 * Checks such as lcs >= LS6_CLOSE rely on this numeric order: every state at or above a
	 * threshold counts as past it.
	 */
	private static final byte LS0_INITIAL = 0;

	private static final byte LS1_READY = 1;

	private static final byte LS2_ACTIVE = 2;

	private static final byte LS4_READ_EOF = 4;

	private static final byte LS6_CLOSE = 6;

	private static final byte LS7_CLOSING = 7;

	private static final byte LS8_CLEANED = 8;

	/**
	 * Buffer onWrite is draining: either a wrapped array from a fully direct transfer buffer or
	 * directWriteBuffer after a flip.
	 */
	private ByteBuffer currentBuffer = null;

	/**
	 * Bucket number (time / DATE_STEP) that written5 belongs to.
	 */
	private long date5 = 0L;

	/**
	 * Bucket number (time / DATE_STEP) that read5 belongs to.
	 */
	private long dateRead = 0L;

	/** lazy init */
	private ByteBuffer directReadBuffer = null;

	/** lazy init */
	private ByteBuffer directWriteBuffer = null;

	private final int index;

	/**
	 * Both addresses are captured at construction so getIdentity still works after the socket is
	 * closed.
	 */
	private final SocketAddress localIdentity;

	/**
	 * Processor chosen from MXS at construction; it receives this socket for read, write and delay
	 * scheduling, selection and buffer returns.
	 */
	private final Processor mx;

	/**
	 * read1 to read5 hold bytes read in five consecutive 500 ms buckets, read5 being the newest.
	 */
	private int read1 = 0;

	private int read2 = 0;

	private int read3 = 0;

	private int read4 = 0;

	private int read5 = 0;

	long watchRegistered = Engine.fastTime();

	private final SocketAddress remoteIdentity;

	/**
	 * Receives incoming bytes; replaced or cleared under the lock by connectTarget, close and
	 * abort.
	 */
	private TransferTarget target;

	/**
	 * Supplies the priority, the per-peer and shared rate limits, and the sinks for traffic
	 * statistics.
	 */
	private TransferDescription trafficClass;

	/**
	 * FIFO of TransferBuffer and Launcher entries in the order callers submitted them; null
	 * whenever there is nothing queued.
	 */
	private Deque<Object> writePending = null;

	/**
	 * written1 to written5 hold bytes written in five consecutive 500 ms buckets, written5 being
	 * the newest.
	 */
	private int written1 = 0;

	private int written2 = 0;

	private int written3 = 0;

	private int written4 = 0;

	private int written5 = 0;

	/**
	 * Uses the channel behind an existing Socket; unlike the channel constructor it configures the
	 * socket before the debug log, which also reports priority.
	 */
	NioSocket(final TransferDescription trafficClass, final Socket socket) throws IOException {

		this.trafficClass = trafficClass;
		this.currentPriority = trafficClass.getPriority();

		// Assigns this socket's processor round robin through the shared counter.
		this.mx = NioSocket.MXS[--NioSocket.mxCurrent & NioSocket.MXS_MASK];

		this.index = ++NioSocket.socketIndex;
		this.sc = socket.getChannel();
		this.s = socket;
		this.remoteIdentity = socket.getRemoteSocketAddress();
		this.localIdentity = socket.getLocalSocketAddress();

		// Non-blocking mode lets read and write return 0 instead of waiting, which the 0 branches
		// of onRead and onWrite turn into selection requests.
		this.sc.configureBlocking(false);

		// Disabling Nagle's algorithm sends small writes without waiting to coalesce them.
		this.s.setTcpNoDelay(true);

		this.lcs = NioSocket.LS1_READY;

		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"SOCKET CREATE [" + this.index
							+ "] - "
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
	 * Builds the socket around an existing channel, logging linger settings before switching the
	 * channel to non-blocking and moving to READY.
	 */
	@SuppressWarnings("javadoc")
	public NioSocket(final TransferDescription trafficClass, final SocketChannel socketChannel) throws Exception {

		this.trafficClass = trafficClass;
		this.currentPriority = trafficClass.getPriority();

		this.mx = NioSocket.MXS[--NioSocket.mxCurrent & NioSocket.MXS_MASK];

		this.index = ++NioSocket.socketIndex;
		this.sc = socketChannel;
		this.s = socketChannel.socket();
		this.remoteIdentity = this.s.getRemoteSocketAddress();
		this.localIdentity = this.s.getLocalSocketAddress();

		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"SOCKET CREATE [" + this.index
							+ "] - "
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

		socketChannel.configureBlocking(false);

		this.s.setTcpNoDelay(true);

		this.lcs = NioSocket.LS1_READY;
	}

	/**
	 * Immediate teardown that can run more than once: the first pass clears interests, detaches
	 * target and key, releases buffers and hands off the queue, then sets CLEANED so later calls
	 * return early.
	 */
	@Override
	public final void abort(final String reason) {

		// Unlocked fast path; the same check is repeated inside the lock because another thread
		// may finish cleanup in between.
		if (this.lcs >= NioSocket.LS8_CLEANED) {
			return;
		}

		// These locals carry state out of the lock so the target, the key and the socket are
		// handled after the monitor is released.
		final int lcs;
		final TransferTarget target;
		final SelectionKey key;
		synchronized (this) {
			lcs = this.lcs;
			if (lcs >= NioSocket.LS8_CLEANED) {
				return;
			}

			this.interestWrite = false;
			this.interestRead = false;

			if ((target = this.target) != null) {
				this.target = null;
			}

			if ((key = this.key) != null) {
				this.key = null;
			}

			// SO_LINGER on with timeout 0 makes close discard unsent data and reset the connection
			// instead of finishing normally.
			if (lcs < NioSocket.LS7_CLOSING) {
				try {
					this.s.setSoLinger(true, 0);
				} catch (final Throwable t) {
					// ignore
				}

				this.lcs = NioSocket.LS7_CLOSING;
			}

			{
				this.currentBuffer = null;

				if (this.directReadBuffer != null) {
					// Direct buffers go back to the processor that lent them, and the fields are
					// cleared so the buffers cannot be used again here.
					this.mx.returnBufferRead(this.directReadBuffer);
					this.directReadBuffer = null;
				}

				if (this.directWriteBuffer != null) {
					this.mx.returnBufferWrite(this.directWriteBuffer);
					this.directWriteBuffer = null;
				}

				if (this.writePending != null) {
					// Queued buffers and actions are passed to FunctionNioSocketDestroyPending on
					// the NIO context instead of being handled on this thread.
					Act.launch(NioPack.CTX, FunctionNioSocketDestroyPending.INSTANCE, this.writePending);
					this.writePending = null;
				}

				this.lcs = NioSocket.LS8_CLEANED;
			}
		}

		// The target is aborted after the lock is released, so its code does not run while this
		// socket's monitor is held; its errors are logged, not thrown.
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

		// lcs is the state captured before cleanup; when reached from close it is already CLOSING,
		// so linger and shutdown are skipped and only close runs, letting pending data leave
		// normally.
		if (lcs < NioSocket.LS7_CLOSING) {

			try {
				this.s.setSoLinger(true, 0);
			} catch (final Throwable e) {
				// ignore
			}

			try {
				this.s.shutdownInput();
			} catch (final Throwable t) {
				// ignore
			}

			try {
				this.s.shutdownOutput();
			} catch (final Throwable t) {
				// ignore
			}

			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Socket Abort, " + this + ", reason: " + reason);
			}
		}

		// Closing the socket is attempted on every pass that gets past the early return, with
		// errors ignored.
		try {
			this.s.close();
		} catch (final Throwable t) {
			// ignore
		}
	}

	/**
	 * Queues one byte; any error aborts the socket first, and checked throwables are rethrown
	 * wrapped in RuntimeException.
	 */
	@Override
	public final boolean absorb(final int i) {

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

	/**
	 * Queues a buffer built from array, off and len, with the same abort-then-rethrow handling as
	 * absorb.
	 */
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

	/**
	 * A null or empty buffer is reported as accepted without queueing anything.
	 */
	@Override
	public final boolean absorbBuffer(final TransferBuffer buffer) {

		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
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

	/**
	 * Copies the remaining bytes into a fresh array, which moves the caller's buffer position to
	 * its limit and leaves the queued data independent of that buffer.
	 */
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

	/**
	 * Appends to writePending and schedules the socket only when write interest was not already
	 * set, because an earlier call's pending onWrite will drain the new entry too.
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

		// Rechecks the state under the lock because close may have run since the unlocked check.
		synchronized (this) {
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}
			if (this.writePending == null) {
				this.writePending = new LinkedList<>();
			}
			this.writePending.addLast(buffer);
			if (this.interestWrite) {
				return true;
			}
			this.interestWrite = true;
		}

		// Priority zero or below goes through waitWrite with 4000; positive priority is queued for
		// an immediate write.
		if (this.trafficClass.getPriority() <= 0) {
			this.mx.waitWrite(this, 4000);
		} else {
			this.mx.enqueueWrite(this);
		}
		return true;
	}

	/**
	 * Two-phase close: first stop reading, detach and close the target and shut down input; then
	 * finish with abort unless writes are still queued, in which case onWrite launches close again
	 * once the queue drains.
	 */
	@Override
	public final void close() {

		if (this.lcs >= NioSocket.LS7_CLOSING) {
			return;
		}

		if (this.lcs < NioSocket.LS6_CLOSE) {
			final TransferTarget target;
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

			if (target != null) {
				try {
					target.close();
				} catch (final Throwable t) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"ERROR",
							"Socket Close, "
									+ this
									+ ", Error aborting the target: "
									+ Format.Throwable.toText(t));
				}
			}

			// If shutting down input fails, write interest is dropped so the second phase aborts
			// instead of waiting for pending writes.
			try {
				this.s.shutdownInput();
			} catch (final Throwable t) {
				this.interestWrite = false;
			}
		}
		// Reached both on the first call and on the call relaunched by onWrite, which skips the
		// first block because lcs is already CLOSE.
		synchronized (this) {
			if (this.lcs >= NioSocket.LS7_CLOSING) {
				return;
			}
			if (this.interestWrite) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "Socket Close, keeping alive, " + this);
				}
				return;
			}
			this.lcs = NioSocket.LS7_CLOSING;
		}

		this.abort("Normal Close");
	}

	/**
	 * A null target detaches and returns to READY; a new target replaces an existing one without
	 * touching read interest; otherwise the target is attached, the state becomes ACTIVE and
	 * reading is scheduled.
	 */
	@Override
	public final boolean connectTarget(final TransferTarget newTarget) throws IllegalStateException {

		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		synchronized (this) {
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}
			if (newTarget == null) {
				if (Report.MODE_DEBUG && this.target != null) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"Disconnect target [" + this.index + "], previous=" + this.target);
				}
				this.target = null;
				this.interestRead = false;
				this.lcs = NioSocket.LS1_READY;
				return true;
			}
			if (this.target != null) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"Target replaced [" + this.index + "], target=" + newTarget + ", same: " + (this.target == newTarget));
				}
				this.target = newTarget;
				return true;
			}
			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"Target connected (want read) [" + this.index + "], target=" + newTarget);
			}
			this.target = newTarget;
			this.interestRead = true;
			this.lcs = NioSocket.LS2_ACTIVE;
		}

		/** instant read attempt */
		{
			final ByteBuffer buffer;
			// A positive position means bytes were parked while no target was attached; flip
			// exposes them for reading and compact afterwards restores fill mode keeping what the
			// target left.
			if ((buffer = this.directReadBuffer) != null && buffer.position() > 0) {

				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"Have some data already for the target [" + this.index + "], remaining: " + buffer.position());
				}
				buffer.flip();
				try {
					// A refused delivery stops reading and schedules close on the NIO context.
					if (!this.target.absorbNio(buffer)) {
						this.interestRead = false;
						Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
						return false;
					}
				} finally {
					buffer.compact();
				}
				// The target may have detached itself during absorbNio, in which case no read is
				// scheduled.
				if (this.target == null) {
					return true;
				}
			}
		}

		if (this.interestRead) {
			this.mx.enqueueRead(this);
		}
		return true;
	}

	/**
	 * While writes are queued the action becomes a Launcher at the end of writePending, so onWrite
	 * runs it only after the data queued before it has been written; otherwise it launches at
	 * once.
	 */
	@Override
	public final <A, R> boolean enqueueAction(
			final ExecProcess sp,
			final Function<A, R> function,
			final A argument) {

		if (this.lcs >= NioSocket.LS6_CLOSE) {
			return false;
		}
		synchronized (this) {
			if (this.lcs >= NioSocket.LS6_CLOSE) {
				return false;
			}

			if (this.interestWrite) {
				@SuppressWarnings("unchecked")
				final Function<Object, Object> f = (Function<Object, Object>) function;
				final Launcher launcher = new Launcher(sp, f, argument);
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"Buffering action [" + this.index + "], launcher=" + launcher);
				}
				if (this.writePending == null) {
					this.writePending = new LinkedList<>();
				}
				this.writePending.addLast(launcher);
				return true;
			}
		}
		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"Launching action [" + this.index + "], function=" + function);
		}
		Act.launch(sp, function, argument);
		return true;
	}

	/**
	 * Aborts a socket that is collected without being closed, releasing its buffers and closing
	 * the channel.
	 */
	@Override
	protected final void finalize() throws Throwable {

		this.abort("Finalized");
		super.finalize();
	}

	@Override
	public final void force() {

		/** no-op */
	}

	@Override
	public final String getIdentity() {

		// Built from the addresses captured at construction, for example SOCK/remote-local.
		return new StringBuilder(32).append("SOCK/").append(this.remoteIdentity).append('-').append(this.localIdentity).toString();
	}

	@Override
	public final String getLocalAddress() {

		return this.s.getLocalAddress().getHostAddress();
	}

	@Override
	public final String getRemoteAddress() {

		return this.s.getInetAddress().getHostAddress();
	}

	@Override
	public final TransferSource getSource() {

		return NioSocket.this;
	}

	@Override
	public final TransferTarget getTarget() {

		return NioSocket.this;
	}

	@Override
	public final TransferDescription getTransferDescription() {

		return this.trafficClass;
	}

	/**
	 * READY through READ_EOF count as open; if the underlying socket turns out closed, the socket
	 * is aborted and reported closed.
	 */
	@Override
	public final boolean isOpen() {

		final int lcs = this.lcs;
		if (lcs < NioSocket.LS6_CLOSE) {
			if (lcs < NioSocket.LS1_READY) {
				return false;
			}
			if (this.s.isClosed()) {
				this.abort("Underlying Socket is Closed");
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Identity comparison only, telling the processor whether a buffer is currently held by this
	 * socket for reading.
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
	 * Returns true only when read bytes were delivered, the target accepted them, end of stream
	 * was not reached and a target is still attached; other outcomes clear interest, request
	 * selection, delay, park data or schedule close.
	 */
	final boolean onRead(final ByteBuffer commonBuffer) throws Exception {

		++NioSocket.stsReadAttempts;

		// A parked private buffer is reused so new bytes are appended after the parked ones;
		// otherwise the processor's common buffer is read into.
		final ByteBuffer buffer = this.directReadBuffer == null
			? commonBuffer
			: this.directReadBuffer;

		int total;

		final TransferTarget target = this.target;
		synchronized (this) {
			// Once close was requested and no writes remain, reading stops and close is scheduled.
			if (this.lcs >= NioSocket.LS6_CLOSE && !this.interestWrite) {
				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "READ ABORT (CLOSE CONDITION MET) " + this);
				}
				this.interestRead = false;
				Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
				return false;
			}

			{
				final int remaining = buffer.remaining();
				// A full buffer is not read into: with a target the collected bytes are delivered,
				// without one reading stops and the bytes stay parked.
				if (remaining == 0) {
					if (target != null) {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(
									NioSocket.OWNER,
									"DEBUG",
									"READ FROM FULL BUFFER, FLUSH COLLECTED" + this);
						}
					} else {
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(
									NioSocket.OWNER,
									"DEBUG",
									"READ FULL BUFFER, NO TARGET - KEEP BUFFER [" + this.index + "]");
						}
						this.interestRead = false;

						if (buffer == commonBuffer && buffer.position() > 0) {
							// The common buffer holding data is adopted as this socket's private
							// buffer so the bytes survive until a target is connected.
							this.directReadBuffer = buffer;
						}

						return false;
					}
				} else {
					final long time = System.currentTimeMillis();

					final int peerRateLimit = this.trafficClass.getNetReadByteRateLimit();
					final int commonLeft = this.trafficClass.getNetReadByteRateLimitLeft(time);
					final int peerLimit;

					// The per-peer speed is measured by calling statsSpeedRead with zero bytes,
					// which advances the window without adding traffic.
					if (peerRateLimit > 0) {
						final int transferSpeed = this.statsSpeedRead(0, time);
						if (transferSpeed >= peerRateLimit) {

							// Waits in proportion to the excess: a speed of 3000 against a limit
							// of 2000 gives 1000*1000/3000 = 333 ms.
							final int delay = (int) (1000. * (transferSpeed - peerRateLimit) / transferSpeed);
							this.mx.waitRead(this, delay);

							return false;
						}

						// A negative shared budget means the traffic class has no bytes left for
						// now, so the read is retried after the processor's delay.
						if (commonLeft < 0) {
							this.mx.waitReadDelay(this);

							return false;
						}

						// Takes the smaller of the shared and per-peer allowances, with a shared
						// value of 0 meaning no shared cap: limit 2000 and speed 1500 give 500,
						// capped to 300 when 300 is left in the shared budget.
						final int peerLeft = peerRateLimit - transferSpeed;
						peerLimit = commonLeft > 0
							? commonLeft < peerLeft
								? commonLeft
								: peerLeft
							: peerLeft;
						if (peerLimit > 0 && peerLimit < remaining) {
							buffer.limit(buffer.position() + peerLimit);
						}
					} else {
						if (commonLeft < 0) {
							this.mx.waitReadDelay(this);

							return false;
						}

						// Without a per-peer limit only a positive shared budget shortens the
						// read.
						if (commonLeft > 0 && remaining > commonLeft) {
							buffer.limit(buffer.position() + commonLeft);
						}
					}

					// Returns the byte count, 0 when nothing is available, or -1 at end of stream.
					total = this.sc.read(buffer);

					if (total > 0) {
						this.statsSpeedRead(total, time);
						++NioSocket.stsReads;
						NioSocket.stsReadBytes += total;
						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(
									NioSocket.OWNER,
									"DEBUG",
									"READ [" + this.index + "] - " + total + '/' + remaining);
						}

						if (target != null) {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(
										NioSocket.OWNER,
										"DEBUG",
										"READ, PASS TO TARGET [" + this.index + "] - target: " + this.target);
							}
						} else {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(
										NioSocket.OWNER,
										"DEBUG",
										"READ NO TARGET - STAY IN BUFFER [" + this.index + "]");
							}
							// Bytes arrived but no target is attached: reading stops and the
							// buffer is kept as the private one.
							this.interestRead = false;

							if (buffer == commonBuffer) {
								this.directReadBuffer = buffer;
							}

							return false;
						}
					} else if (total == 0) {
						// Nothing new was read, but parked bytes in the private buffer are still
						// delivered to an attached target.
						if (buffer != commonBuffer && buffer.position() > 0 && target != null) {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(
										NioSocket.OWNER,
										"DEBUG",
										"NO READ, PASS COLLECTED TO TARGET [" + this.index + "] - target: " + this.target);
							}
						} else {
							if (this.interestRead) {
								if (Report.MODE_DEBUG) {
									NioPack.LOG.event(
											NioSocket.OWNER,
											"DEBUG",
											"READ NO BUFFER -> WILL SELECT " + this);
								}
								// Asks the processor to select this socket for OP_READ instead of
								// polling again.
								this.watcherMaskRequested |= SelectionKey.OP_READ;
								this.mx.addSelect(this);
							} else {
								if (Report.MODE_DEBUG) {
									NioPack.LOG.event(
											NioSocket.OWNER,
											"DEBUG",
											"READ NO BUFFER, NO INTEREST " + this);
								}
							}
							return false;
						}
					} else {
						// End of stream: reading stops and the state advances to READ_EOF without
						// moving back from later states.
						this.interestRead = false;

						if (this.lcs < NioSocket.LS4_READ_EOF) {
							this.lcs = NioSocket.LS4_READ_EOF;
						}

						// With nothing parked to deliver, close is scheduled now; otherwise the
						// parked bytes are delivered first and close follows at the end of the
						// method.
						if (buffer == commonBuffer || buffer.position() <= 0 || target == null) {
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "READ COMPLETE (END-OF-STREAM) " + this);
							}
							Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
							return false;
						}

						if (Report.MODE_DEBUG) {
							NioPack.LOG.event(
									NioSocket.OWNER,
									"DEBUG",
									"READ COMPLETE (END-OF-STREAM), PASS COLLECTED TO TARGET ["
											+ this.index
											+ "] - target: "
											+ this.target);
						}
					}
				}
			}
		}

		if (Report.MODE_DEBUG) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"FEEDING TO TARGET "
							+ this
							+ ", bufferPosition: "
							+ buffer.position());
		}

		// Every path reaching here has a non-null target and bytes in the buffer; flip switches it
		// to read mode for the target.
		buffer.flip();

		if (target.absorbNio(buffer)) {

			// Compact keeps bytes the target did not take; leftovers in the common buffer make it
			// the private one, and an emptied private buffer goes back to the processor.
			buffer.compact();

			if (buffer == commonBuffer) {
				if (buffer.position() > 0) {
					this.directReadBuffer = buffer;
				}
			} else if (buffer.position() == 0) {
				this.mx.returnBufferRead(buffer);
				this.directReadBuffer = null;
			}

			// Below READ_EOF the read loop continues while a target is attached; after end of
			// stream or close, control falls through to scheduling close.
			if (this.lcs < NioSocket.LS4_READ_EOF) {
				if (this.target != null) {
					return true;
				}

				this.interestRead = false;
				return false;
			}
		}

		// Reached when the target refused the bytes or the stream has ended or is closing.
		this.interestRead = false;
		Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
		return false;
	}

	/** on ready to write */
	final boolean onWrite(final ByteBuffer commonBuffer, final int writeLoadTreshold) throws Exception {

		// Called by the processor when the socket may write; returns true when another write round
		// should follow right away and false when it waits, asked for selection, ran out of data
		// or is closing.
		final ByteBuffer buffer;
		synchronized (this) {
			int remaining;
			// remaining is what is left to send from the current buffer; an exhausted current
			// buffer is dropped.
			if (this.currentBuffer == null) {
				remaining = 0;
			} else {
				remaining = this.currentBuffer.remaining();
				if (remaining == 0) {
					this.currentBuffer = null;
				}
			}
			// The queue is drained only when nothing is left to send, or when the current buffer
			// is the collect buffer holding at most writeLoadTreshold bytes so more can be
			// appended to it.
			final Deque<Object> pendingBuffers = this.writePending;
			if (pendingBuffers != null && (//
			(remaining == 0)//
					|| (remaining <= writeLoadTreshold//
							&& (this.currentBuffer == this.directWriteBuffer))//
			)) {

				buffersLoop: while (true) {
					final Object nextBuffer = pendingBuffers.peekFirst();

					if (nextBuffer == null) {
						this.writePending = null;
						break buffersLoop;
					}

					// Actions run in queue order but only once every byte collected ahead of them
					// is sent; a Launcher that runs is removed and draining continues.
					if (nextBuffer instanceof Launcher) {
						if (remaining > 0) {
							/** data collected before the action is sent first */
							break buffersLoop;
						}
						pendingBuffers.removeFirst();
						((Launcher) nextBuffer).launch();
						continue buffersLoop;
					}

					final TransferBuffer transferBuffer = (TransferBuffer) nextBuffer;

					/**
					 * skip invalid buffers
					 */
					if (!transferBuffer.hasRemaining()) {
						// Entries with no bytes left are discarded from the queue.
						pendingBuffers.removeFirst();
						continue buffersLoop;
					}

					// Before a collect buffer exists, a fully direct buffer is sent as its wrapped
					// array without copying, and a sequence larger than the common buffer's free
					// space is split so only its first part is handled.
					if (this.directWriteBuffer == null) {

						if (transferBuffer.isDirectAbsolutely()) {

							/**
							 * absolutely direct buffer - send its array as is
							 */
							pendingBuffers.removeFirst();

							// Stops collecting here so the wrapped array is sent on its own.
							this.currentBuffer = ByteBuffer.wrap(transferBuffer.toDirectArray());

							break buffersLoop;
						}

						if (transferBuffer.isSequence() && transferBuffer.remaining() > commonBuffer.remaining()) {
							final TransferBuffer fist = transferBuffer.nextSequenceBuffer();
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event(
										NioSocket.OWNER,
										"DEBUG",
										"BUFFER PUSH ["
												+ this.index
												+ "] - "
												+ this.getRemoteAddress()
												+ ", size="
												+ fist.remaining());
							}

							/**
							 * push data before sequence buffer back
							 */
							pendingBuffers.addFirst(fist);

							continue buffersLoop;
						}

						// The processor's common buffer becomes this socket's collect buffer until
						// it is fully sent.
						this.directWriteBuffer = commonBuffer;

					} else {

						/**
						 * clear buffer
						 */
						this.directWriteBuffer.compact();
					}

					/**
					 * copy data from any buffer to this buffer
					 */
					final TransferBuffer remaining0 = transferBuffer.toNioBuffer(this.directWriteBuffer);

					// Free space is measured before the flip; zero means the copy filled the
					// collect buffer.
					final int collectCapacityLeft = this.directWriteBuffer.remaining();
					// Switches the collect buffer to read mode for writing; the next round's
					// compact moves unsent bytes to the front and returns to fill mode.
					this.directWriteBuffer.flip();

					// A null or empty remainder means the whole entry was copied; a different
					// remainder object replaces the entry, and the same object stays at the head
					// partly consumed.
					if (remaining0 == null || !remaining0.hasRemaining()) {

						pendingBuffers.removeFirst();

					} else if (remaining0 != transferBuffer) {

						/**
						 * Replace transfer buffer
						 */
						pendingBuffers.removeFirst();
						pendingBuffers.addFirst(remaining0);
					}

					remaining = this.directWriteBuffer.remaining();
					this.currentBuffer = this.directWriteBuffer;

					/**
					 * stop collecting when the common buffer is full or enough data
					 * is collected
					 */
					if (collectCapacityLeft == 0 || remaining > writeLoadTreshold) {

						if (pendingBuffers.isEmpty()) {
							this.writePending = null;
						}

						break buffersLoop;
					}
				}
			}

			// With nothing to send, write interest ends; if close was requested, close is
			// scheduled now that the queue is empty.
			buffer = this.currentBuffer;
			if (buffer == null) {
				this.interestWrite = false;

				if (this.lcs >= NioSocket.LS6_CLOSE) {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(
								NioSocket.OWNER,
								"DEBUG",
								"WRITE ABORT (CLOSE WHEN FINISHED) " + this);
					}
					Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
				}

				return false;
			}
		}

		// Write rate limiting uses the same per-peer and shared rules as onRead.
		final int remaining = buffer.remaining();

		final int peerRateLimit = this.trafficClass.getNetWriteByteRateLimit();
		final int limit;

		final long time = System.currentTimeMillis();
		if (peerRateLimit > 0) {
			final int transferSpeed = this.statsSpeedWritten(0, time);
			if (transferSpeed >= peerRateLimit) {

				final int delay = (int) (1000. * (transferSpeed - peerRateLimit) / transferSpeed);
				this.mx.waitWrite(this, delay);

				return false;
			}

			final int peerLeft = peerRateLimit - transferSpeed;
			// The per-peer allowance is capped at the bytes actually available.
			limit = peerLeft > remaining
				? remaining
				: peerLeft;

		} else {
			limit = remaining;
		}

		final int commonLeft = this.trafficClass.getNetWriteByteRateLimitLeft(time);
		// A negative shared budget postpones the write by the processor's delay.
		if (commonLeft < 0) {
			this.mx.waitWriteDelay(this);

			return false;
		}

		final ByteBuffer writeBuffer;
		// Smaller of the shared budget and the per-peer limit, with a shared value of 0 meaning no
		// shared cap.
		final int actualLimit = commonLeft > 0
			? commonLeft < limit
				? commonLeft
				: limit
			: limit;
		if (actualLimit > 0 && actualLimit < remaining) {

			// The slice carries its own position, so the source buffer is advanced by hand after
			// the write.
			final ByteBuffer slice = buffer.slice();
			slice.limit(actualLimit);
			writeBuffer = slice;

		} else {
			writeBuffer = buffer;
		}

		++NioSocket.stsWriteAttempts;

		if (Report.MODE_DEVEL) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"WRITE TRY START "
							+ this
							+ ", bufSize="
							+ writeBuffer.remaining()
							+ ", r/w="
							+ this.interestRead
							+ "/"
							+ this.interestWrite);
		}

		final int written = this.sc.write(writeBuffer);

		if (Report.MODE_DEVEL) {
			NioPack.LOG.event(
					NioSocket.OWNER,
					"DEBUG",
					"WRITE TRY DONE "
							+ this
							+ ", bufSize="
							+ writeBuffer.remaining()
							+ ", written="
							+ written);
		}

		// Zero bytes written means the channel accepted nothing; while write interest holds,
		// OP_WRITE selection is requested and the socket waits.
		if (written == 0) {
			synchronized (this) {
				if (this.interestWrite) {

					this.watcherMaskRequested |= SelectionKey.OP_WRITE;
					this.mx.addSelect(this);

					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(
								NioSocket.OWNER,
								"DEBUG",
								"WRITE NO BUFFER -> WILL SELECT " + this);
					}

					return false;
				}
			}

			if (Report.MODE_DEBUG) {
				NioPack.LOG.event(
						NioSocket.OWNER,
						"DEBUG",
						"WRITE NO BUFFER, NO INTEREST -> CANCEL " + this);
			}

			return false;
		}

		if (written < 0) {
			// A negative result drops the buffers in use and aborts the socket.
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
			NioPack.LOG.event(NioSocket.OWNER, "DEBUG", "WRITTEN [" + this.index + "] - " + written + " bytes.");
		}

		// Once the common buffer is fully sent, both fields are released so the next round starts
		// fresh with the common buffer.
		if (this.directWriteBuffer == commonBuffer && commonBuffer.remaining() == 0) {
			this.directWriteBuffer = null;
			this.currentBuffer = null;
		}

		// When the current buffer is done, queued entries mean another round; otherwise interest
		// ends, and a pending close request schedules close.
		if (this.currentBuffer == null || buffer.remaining() == 0) {
			synchronized (this) {
				if (this.writePending != null) {
					return true;
				}
				this.interestWrite = false;
				if (this.lcs >= NioSocket.LS6_CLOSE) {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(
								NioSocket.OWNER,
								"DEBUG",
								"All Sent (close when finished was requested) " + this);
					}
					Act.launch(NioPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
					return false;
				}

				if (Report.MODE_DEBUG) {
					NioPack.LOG.event(
							NioSocket.OWNER,
							"DEBUG",
							"ALL DATA SENT [" + this.index + "] - interest cancel.");
				}

				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the previous description and installs the new one and its priority in the finally
	 * block; a closing socket throws IllegalStateException instead.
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
	 * Adds bytes to a five-bucket sliding window and returns bytes per second; called with zero
	 * just to query the speed. At time 10250 the bucket is 20; with dateRead 18 the buckets shift
	 * twice before read5 gets the new bytes.
	 */
	final int statsSpeedRead(final int transferred, final long time) {

		this.trafficClass.statsNetRead(transferred);

		final long date = time / NioSocket.DATE_STEP;
		if (date == this.dateRead) {
			this.read5 += transferred;
			return (int) (NioSocket.SPEED_MULTIPLIER * (this.read1 + this.read2 + this.read3 + this.read4 + this.read5) / 5);
		}
		// After a gap of more than five buckets all history is dropped, the new bytes start read5
		// and the speed is reported as 0.
		if (date > this.dateRead + 5) {
			this.read1 = 0;
			this.read2 = 0;
			this.read3 = 0;
			this.read4 = 0;
			this.read5 = transferred;
			this.dateRead = date;
			return 0;
		}
		for (int i = (int) (date - this.dateRead); i > 0; --i) {
			this.read1 = this.read2;
			this.read2 = this.read3;
			this.read3 = this.read4;
			this.read4 = this.read5;
			this.read5 = 0;
		}
		this.read5 = transferred;
		this.dateRead = date;
		return (int) (NioSocket.SPEED_MULTIPLIER * (this.read1 + this.read2 + this.read3 + this.read4 + this.read5) / 5);
	}

	/**
	 * Same sliding window as statsSpeedRead, kept for written bytes with date5 as the newest
	 * bucket number.
	 */
	final int statsSpeedWritten(final int transferred, final long time) {

		this.trafficClass.statsNetWritten(transferred);

		final long date = time / NioSocket.DATE_STEP;
		if (date == this.date5) {
			this.written5 += transferred;
			return (int) (NioSocket.SPEED_MULTIPLIER * (this.written1 + this.written2 + this.written3 + this.written4 + this.written5) / 5);
		}
		if (date > this.date5 + 5) {
			this.written1 = 0;
			this.written2 = 0;
			this.written3 = 0;
			this.written4 = 0;
			this.written5 = transferred;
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
		this.written5 = transferred;
		this.date5 = date;
		return (int) (NioSocket.SPEED_MULTIPLIER * (this.written1 + this.written2 + this.written3 + this.written4 + this.written5) / 5);
	}

	@Override
	public final String toString() {

		// Shows index, remote address, read and write interest, the requested selector mask and
		// the lifecycle state.
		return new StringBuilder(64).append("[NioSocket[")
				.append(this.index)
				.append("] - ")
				.append(this.getRemoteAddress())
				.append(", r/w/m=")
				.append(this.interestRead)
				.append("/")
				.append(this.interestWrite)
				.append("/")
				.append(this.watcherMaskRequested)
				.append(", lcs=")
				.append(this.lcs)
				.append(']')
				.toString();
	}

	@Override
	@ReflectionHidden
	public BaseObject basePrototype() {

		return NioSocket.PROTOTYPE;
	}
}
