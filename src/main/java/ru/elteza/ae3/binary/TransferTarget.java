package ru.elteza.ae3.binary;

import java.nio.ByteBuffer;
import java.util.function.Function;

import ru.elteza.ae3.exec.ExecProcess;

/** Where bytes are written to. Each absorb method returns false when the target takes no more
 * bytes. */
public interface TransferTarget extends Abortable, AutoCloseable {
	/** @param i the byte, in the low 8 bits
	 * @return true when taken */
	boolean absorb(int i);

	/** @param array the bytes
	 * @param off where they start
	 * @param len how many
	 * @return true when taken; the array may be reused at once */
	boolean absorbArray(byte[] array, int off, int len);

	/** @param buffer the bytes remaining in it
	 * @return true when taken */
	boolean absorbBuffer(TransferBuffer buffer);

	/** @param buffer the bytes remaining in it, read up to its limit
	 * @return true when taken, and the target wants more */
	boolean absorbNio(ByteBuffer buffer);

	/** Ends the writing, once the bytes taken are delivered. */
	@Override
	void close();

	/** @param process the process to run the function in
	 * @param function run once the bytes taken before are delivered
	 * @param argument given to the function
	 * @return true when queued */
	<A, R> boolean enqueueAction(ExecProcess process, Function<A, R> function, A argument);

	/** Delivers the bytes taken so far without waiting for more. */
	void force();
}
