/*
 * Runs a read loop for one processor. Sockets arrive through enqueue, either directly or after
 * enqueueWaited has applied read rate limits. main drains them one plane at a time from a
 * switching queue and hands each socket a pooled direct ByteBuffer through onRead. A socket whose
 * onRead returns true goes back on the same plane and is read again in that pass. The
 * readBuffer/readBuffer2 pair lets a socket keep the buffer and later give it back through
 * returnBuffer.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

final class ProcessorRead implements ActService, DelayTarget {

	/**
	 * Read chunk size depends on the engine mode: 32768 when MODE_SPEED is set, 4096 when only
	 * MODE_SIZE is set, otherwise 16384. MODE_SPEED is tested first, so it wins if both are set.
	 */
	static final int READ_BUFFER_SIZE = Engine.MODE_SPEED
		? 32768
		: Engine.MODE_SIZE
			? 4096
			: 16384;

	static final void statusFill(final StatusInfo data) {

		data.put("Socket read block", Format.Compact.toBytes(ProcessorRead.READ_BUFFER_SIZE));

		data.put("Total read loops started", Format.Compact.toDecimal(ProcessorRead.stsLoopsStarted));
		data.put("Total read loops finished", Format.Compact.toDecimal(ProcessorRead.stsLoopsFinished));

		data.put("Total read tasks started", Format.Compact.toDecimal(ProcessorRead.stsTasksStarted));
		data.put("Total read tasks finished", Format.Compact.toDecimal(ProcessorRead.stsTasksFinished));

		data.put("Total read buffers created", Format.Compact.toDecimal(ProcessorRead.stsBuffersCreated));
		return;
	}

	private final Processor mx;

	private final FifoQueueServiceMultithreadSwitching<NioSocket> queue = new FifoQueueServiceMultithreadSwitching<>();

	/**
	 * The counters are static, so statusFill reports totals summed over every ProcessorRead
	 * instance.
	 */
	private static int stsLoopsStarted = 0;

	private static int stsLoopsFinished = 0;

	private static int stsTasksStarted = 0;

	private static int stsTasksFinished = 0;

	private static int stsBuffersCreated = 0;

	/**
	 * Counts logged read errors only, and limits non-debug logging in main.
	 */
	private static int stsOnReadErrors = 0;

	/**
	 * Buffer lent to the next socket. It is null after a socket kept the previous one.
	 */
	private ByteBuffer readBuffer = null;

	/**
	 * Spare buffer handed back through returnBuffer. main takes it before it allocates a new
	 * direct buffer.
	 */
	private ByteBuffer readBuffer2 = null;

	/**
	 *
	 * @param mx
	 */
	ProcessorRead(final Processor mx) {

		this.mx = mx;

		// Registers this instance as a service under NioPack.CTX during construction, after mx has
		// been assigned.
		Act.launchService(NioPack.CTX, this);
	}

	@Override
	public final void enqueueWaited(final DelayWaiter waitQueue, final NioSocket target) {

		// Only a positive read limit holds a socket back. It is delayed through waitDelay when the
		// shared allowance is negative, or for a computed time when its own recent speed is over
		// the limit. Otherwise it is enqueued at once.
		final long mark = System.currentTimeMillis();

		final TransferDescription local = target.getTransferDescription();

		final int masterLeft = local.getNetReadByteRateLimitLeft(mark);

		final int slaveLimit = local.getNetReadByteRateLimit();
		if (slaveLimit > 0) {
			if (masterLeft < 0) {
				waitQueue.waitDelay(target);
				return;
			}

			final int slaveSpeed = target.statsSpeedRead(0, mark);
			if (slaveSpeed > slaveLimit) {
				// The wait is the excess as a share of one second. Speed 1500 against limit 1000
				// gives 1000.0 * 500 / 1500 = 333 ms.
				waitQueue.wait(target, (int) (1000.0 * (slaveSpeed - slaveLimit) / slaveSpeed));
				return;
			}
		}
		this.enqueue(target);
	}

	@Override
	public final boolean main() throws Throwable {

		while (true) {
			++ProcessorRead.stsLoopsStarted;
			/**
			 * wait for 60 seconds
			 */
			final FifoQueueMultithreadEnqueue<NioSocket> current = this.queue.switchPlanesWait(60_000L);

			// A null plane from the 60-second wait ends main with true.
			if (current == null) {
				return true;
			}

			/**
			 * process items from 'enqueue' plane
			 */
			for (NioSocket socket; (socket = current.pollFirst()) != null;) {
				++ProcessorRead.stsTasksStarted;
				try {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event("NIO/PROC-READ:DEBUG", "DEBUG", "Read loop item " + socket);
					}

					// Sockets no longer interested in reading are dropped from this pass. The
					// continue also skips the finished-task count.
					if (!socket.interestRead) {
						continue;
					}
					// Pick order: keep the current buffer, else take the spare, else allocate a
					// direct buffer of READ_BUFFER_SIZE.
					if (this.readBuffer == null) {
						this.readBuffer = this.readBuffer2;
						if (this.readBuffer == null) {
							this.readBuffer = ByteBuffer.allocateDirect(ProcessorRead.READ_BUFFER_SIZE);
							++ProcessorRead.stsBuffersCreated;
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event("NIO/PROC-READ:DEBUG", "DEBUG", "buffer created, size: " + ProcessorRead.READ_BUFFER_SIZE);
							}
						} else {
							this.readBuffer2 = null;
						}
					}
					try {
						if (socket.onRead(this.readBuffer)) {
							// Appending to the plane being drained makes the same pass read this
							// socket again later.
							current.offerLast(socket);
						}
					} finally {
						/**
						 * Probably buffer was moved to socket
						 */

						if (socket.isReadBuffer(this.readBuffer)) {
							// The socket kept the buffer, so the reference is dropped here and the
							// next socket gets the spare or a new one.
							this.readBuffer = null;
						} else {
							// The buffer was not kept, so it is cleared for the next socket. This
							// also runs when onRead threw.
							this.readBuffer.clear();
						}
					}
					++ProcessorRead.stsTasksFinished;

				} catch (final Throwable t) {
					// Debug mode logs every error. Otherwise only non-IOException errors are
					// logged, until the counter reaches ten. The socket is aborted either way.
					if (Report.MODE_DEBUG || ProcessorRead.stsOnReadErrors < 10 && !(t instanceof IOException)) {
						ProcessorRead.stsOnReadErrors++;
						NioPack.LOG.event(
								"NIO/PROC-READ:EXCEPTION",
								"While reading",
								Format.Throwable.toText(
										"EXCEPTION(#" + ProcessorRead.stsOnReadErrors + (Report.MODE_DEBUG
											? ""
											: " of 10 max") + ") -> SOCKET ABORT " + socket,
										t));
					}

					socket.abort("Throwable While Reading");
				}
			}

			++ProcessorRead.stsLoopsFinished;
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

		return "NIO/PROC-READ(" + this.mx.instanceIndex() + ")";
	}

	@Override
	public final boolean unhandledException(final Throwable e) {

		NioPack.LOG.event("NIO/PROC-READ:EXCEPTION-UNHANDLED", "unhandled exception", Format.Throwable.toText(e));
		return true;
	}

	/**
	 * @param socket
	 */
	final void enqueue(final NioSocket socket) {

		this.queue.offerLast(socket);
	}

	/**
	 * @param buffer
	 */
	final void returnBuffer(final ByteBuffer buffer) {

		// A returned buffer is cleared and becomes the spare, replacing any spare already held.
		// The buffer currently in use is ignored so it is never held in both fields.
		if (this.readBuffer != buffer) {
			buffer.clear();
			this.readBuffer2 = buffer;
		}
	}
}
