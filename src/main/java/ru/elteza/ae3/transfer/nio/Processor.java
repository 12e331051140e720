package ru.elteza.ae3.transfer.nio;

import java.nio.ByteBuffer;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.status.StatusFiller;
import ru.elteza.ae3.status.StatusInfo;

/** One group of socket services: a read processor, a write processor and a read/write selector,
 * with the queues that delay sockets over their rate limits. */
final class Processor implements StatusFiller {

	private static int instanceCounter = 0;

	private static synchronized int nextIndex() {

		return Processor.instanceCounter++;
	}

	private final int index;

	private final ProcessorRead read;

	private final ProcessorWrite write;

	private final SelectorReadWrite selector;

	private final DelayWaiter readWaiter;

	private final DelayWaiter writeWaiter;

	Processor() {

		this.index = Processor.nextIndex();
		this.read = new ProcessorRead(this);
		this.write = new ProcessorWrite(this);
		this.selector = new SelectorReadWrite(this);
		this.readWaiter = new DelayWaiter(this.read);
		this.writeWaiter = new DelayWaiter(this.write);
		NioStatusProvider.register(this);
	}

	@Override
	public final void statusFill(final StatusInfo data) {

		this.selector.statusFill(data);
	}

	/** Hands the socket to the selector to wait for the readiness it asked for. */
	final void addSelect(final NioSocket socket) {

		socket.watchRegistered = Engine.fastTime();
		this.selector.enqueueSelect(socket);
	}

	final void enqueueRead(final NioSocket socket) {

		this.read.enqueue(socket);
	}

	final void enqueueWrite(final NioSocket socket) {

		this.write.enqueue(socket);
	}

	final int getInterestCount() {

		return this.selector.getInterestCount();
	}

	final int getKeyCount() {

		return this.selector.getKeyCount();
	}

	final int instanceIndex() {

		return this.index;
	}

	final void returnBufferRead(final ByteBuffer buffer) {

		this.read.returnBuffer(buffer);
	}

	final void returnBufferWrite(final ByteBuffer buffer) {

		this.write.returnBuffer(buffer);
	}

	/** Reads from the socket again after the delay, in milliseconds. */
	final void waitRead(final NioSocket socket, final int delay) {

		this.readWaiter.wait(socket, delay);
	}

	/** Reads from the socket again once its traffic class may read. */
	final void waitReadDelay(final NioSocket socket) {

		this.readWaiter.waitDelay(socket);
	}

	/** Writes to the socket again after the delay, in milliseconds. */
	final void waitWrite(final NioSocket socket, final int delay) {

		this.writeWaiter.wait(socket, delay);
	}

	/** Writes to the socket again once its traffic class may write. */
	final void waitWriteDelay(final NioSocket socket) {

		this.writeWaiter.waitDelay(socket);
	}
}
