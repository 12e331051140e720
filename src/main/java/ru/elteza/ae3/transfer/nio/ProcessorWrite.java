/*
 * Runs a write loop for one processor, mirroring the read loop. enqueueWaited applies write rate
 * limits before enqueue. main drains the switching queue one plane at a time and calls onWrite
 * with a pooled direct buffer and a load threshold. A socket that returns true is re-queued on the
 * same plane. A socket may keep the buffer and later hand it back through returnBuffer.
 */
package ru.elteza.ae3.transfer.nio;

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

final class ProcessorWrite implements ActService, DelayTarget {

	/**
	 * Write chunk size follows the same mode choice as reads: 32768 for speed, 4096 for size,
	 * 16384 otherwise.
	 */
	static final int WRITE_BUFFER_SIZE = Engine.MODE_SPEED
		? 32768
		: Engine.MODE_SIZE
			? 4096
			: 16384;

	/**
	 * Half the chunk size, for example 16384 / 2 = 8192. It is passed to every onWrite call.
	 */
	private static final int WRITE_LOAD_TRESHOLD = ProcessorWrite.WRITE_BUFFER_SIZE / 2;

	static final void statusFill(final StatusInfo data) {

		data.put("Socket write load block", Format.Compact.toBytes(ProcessorWrite.WRITE_BUFFER_SIZE));
		data.put("Socket write load treshold", Format.Compact.toBytes(ProcessorWrite.WRITE_LOAD_TRESHOLD));

		data.put("Total write loops started", Format.Compact.toDecimal(ProcessorWrite.stsLoopsStarted));
		data.put("Total write loops finished", Format.Compact.toDecimal(ProcessorWrite.stsLoopsFinished));

		data.put("Total write tasks started", Format.Compact.toDecimal(ProcessorWrite.stsTasksStarted));
		data.put("Total write tasks finished", Format.Compact.toDecimal(ProcessorWrite.stsTasksFinished));

		data.put("Total write buffers created", Format.Compact.toDecimal(ProcessorWrite.stsBuffersCreated));
		return;
	}

	private final Processor mx;

	private final FifoQueueServiceMultithreadSwitching<NioSocket> queue = new FifoQueueServiceMultithreadSwitching<>();

	/**
	 * Static counters, so statusFill sums them across all write processors.
	 */
	private static int stsLoopsStarted = 0;

	private static int stsLoopsFinished = 0;

	private static int stsTasksStarted = 0;

	private static int stsTasksFinished = 0;

	private static int stsBuffersCreated = 0;

	private ByteBuffer writeBuffer = null;

	/**
	 * Spare buffer from returnBuffer, used before a new allocation.
	 */
	private ByteBuffer writeBuffer2 = null;

	/**
	 *
	 * @param mx
	 */
	ProcessorWrite(final Processor mx) {

		this.mx = mx;

		Act.launchService(NioPack.CTX, this);
	}

	@Override
	public final void enqueueWaited(final DelayWaiter waitQueue, final NioSocket target) {

		final long mark = System.currentTimeMillis();

		final TransferDescription local = target.getTransferDescription();

		// The shared allowance is read first but matters only when the transfer has a positive
		// write limit.
		final int masterLeft = local.getNetWriteByteRateLimitLeft(mark);

		final int slaveLimit = local.getNetWriteByteRateLimit();
		if (slaveLimit > 0) {
			if (masterLeft < 0) {
				waitQueue.waitDelay(target);
				return;
			}

			final int slaveSpeed = target.statsSpeedWritten(0, mark);
			if (slaveSpeed > slaveLimit) {
				// Delay is proportional to the overshoot. Written speed 2000 with limit 1500 gives
				// 1000.0 * 500 / 2000 = 250 ms.
				waitQueue.wait(target, (int) (1000.0 * (slaveSpeed - slaveLimit) / slaveSpeed));
				return;
			}
		}

		this.enqueue(target);
	}

	@Override
	public final boolean main() throws Throwable {

		while (true) {
			++ProcessorWrite.stsLoopsStarted;
			/**
			 * wait for 60 seconds
			 */
			final FifoQueueMultithreadEnqueue<NioSocket> current = this.queue.switchPlanesWait(60_000L);

			// A null plane after the 60-second wait ends main with true.
			if (current == null) {
				return true;
			}

			/**
			 * process items from 'enqueue' plane
			 */
			for (NioSocket socket; (socket = current.pollFirst()) != null;) {
				++ProcessorWrite.stsTasksStarted;
				try {
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event("NIO/PROC-WRITE:DEBUG", "DEBUG", "Write loop item " + socket);
					}

					// Sockets that lost write interest are skipped without counting a finished
					// task.
					if (!socket.interestWrite) {
						continue;
					}
					// Reuse the current buffer, else the spare, else allocate a new direct buffer.
					if (this.writeBuffer == null) {
						this.writeBuffer = this.writeBuffer2;
						if (this.writeBuffer == null) {
							this.writeBuffer = ByteBuffer.allocateDirect(ProcessorWrite.WRITE_BUFFER_SIZE);
							++ProcessorWrite.stsBuffersCreated;
							if (Report.MODE_DEBUG) {
								NioPack.LOG.event("NIO/PROC-WRITE:DEBUG", "DEBUG", "buffer created");
							}
						} else {
							this.writeBuffer2 = null;
						}
					}
					try {
						if (socket.onWrite(this.writeBuffer, ProcessorWrite.WRITE_LOAD_TRESHOLD)) {
							// Re-queued on the plane being drained, so it is written again in this
							// pass.
							current.offerLast(socket);
						}
					} finally {
						// when socket moves buffer somewhere else
						if (socket.isWriteBuffer(this.writeBuffer)) {
							// The socket kept the buffer, so the next socket gets the spare or a
							// new one.
							this.writeBuffer = null;
						} else {
							// The buffer is cleared for reuse, also after onWrite threw.
							this.writeBuffer.clear();
						}
					}
					++ProcessorWrite.stsTasksFinished;

				} catch (final Throwable t) {
					// Write errors are logged only in debug mode, but the socket is aborted in
					// every case.
					if (Report.MODE_DEBUG) {
						NioPack.LOG.event(
								"NIO/PROC-WRITE:DEBUG",
								"DEBUG",
								Format.Throwable.toText("EXCEPTION -> SOCKET ABORT " + socket, t));
					}

					socket.abort("Throwable While Writing");
				}
			}

			++ProcessorWrite.stsLoopsFinished;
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

		return "NIO/PROC-WRITE(" + this.mx.instanceIndex() + ")";
	}

	@Override
	public final boolean unhandledException(final Throwable e) {

		NioPack.LOG.event("NIO/PROC-WRITE:EXCEPTION-UNHANDLED", "unhandled exception", Format.Throwable.toText(e));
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

		// Keeps a handed-back buffer as the cleared spare, unless it is the buffer already in use.
		if (this.writeBuffer != buffer) {
			buffer.clear();
			this.writeBuffer2 = buffer;
		}
	}
}
