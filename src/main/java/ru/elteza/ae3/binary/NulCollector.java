/*
 * Stands in as both collector and target when output is to be dropped. Every absorb method reports
 * the bytes as taken and asks for more, nothing is kept, and the results of toBuffer and
 * toCloneFactory are the shared empty constants.
 */
package ru.elteza.ae3.binary;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.ExecProcess;

/** The collector that takes all the bytes written and keeps none. */
final class NulCollector implements TransferCollector, TransferTarget {
	@Override
	public void abort(final String reason) {
		// nothing kept
	}

	@Override
	public boolean absorb(final int i) {
		return true;
	}

	@Override
	public boolean absorbArray(final byte[] array, final int off, final int len) {
		return true;
	}

	@Override
	public boolean absorbBuffer(final TransferBuffer buffer) {
		// The buffer's remaining bytes are dropped, so the caller sees them as taken.
		buffer.destroy();
		return true;
	}

	@Override
	public boolean absorbNio(final ByteBuffer buffer) {
		// Moving the position to the limit marks every remaining byte as read, the same as a real
		// write would.
		buffer.position(buffer.limit());
		return true;
	}

	@Override
	public void close() {
		// nothing kept
	}

	@Override
	public <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {
		// No bytes are ever pending, so the action is launched at once instead of waiting.
		Act.launch(process, function, argument);
		return true;
	}

	@Override
	public void force() {
		// nothing kept
	}

	@Override
	public OutputStream getOutputStream() {
		return OutputStream.nullOutputStream();
	}

	@Override
	public TransferTarget getTarget() {
		// The collector is its own target, so bytes written either way go to the same place.
		return this;
	}

	@Override
	public void reset() {
		// nothing kept
	}

	@Override
	public void startChunking(final int min, final int max) {
		// nothing kept
	}

	@Override
	public TransferBuffer toBuffer() {
		return TransferBuffer.NUL_BUFFER;
	}

	@Override
	public TransferCopier toCloneFactory() {
		return TransferCopier.NUL_COPIER;
	}
}
