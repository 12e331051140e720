package ru.elteza.ae3.binary;

import java.io.OutputStream;

/** Gathers the bytes written to it, to be read back as a buffer or a copier. */
public interface TransferCollector {
	/** The collector that keeps nothing */
	TransferCollector NUL_COLLECTOR = new NulCollector();

	/** Ends the chunks, when chunking. */
	void close();

	/** @return a stream writing to this collector; closing it closes the collector */
	OutputStream getOutputStream();

	/** @return a target writing to this collector; closing it closes the collector */
	TransferTarget getTarget();

	/** Drops all the bytes written, and ends the chunking. */
	void reset();

	/** From now on, the bytes written are framed in HTTP chunks of min to max bytes (the last one may
	 * be shorter), ended on close by the chunk of length 0.
	 *
	 * @param min the least length of a chunk
	 * @param max the greatest length of a chunk */
	void startChunking(int min, int max);

	/** Closes the collector and gives out all the bytes written; the collector is empty after, to
	 * be used again.
	 *
	 * @return the bytes written */
	TransferBuffer toBuffer();

	/** Closes the collector and gives out all the bytes written; the collector is empty after, to
	 * be used again.
	 *
	 * @return a copier of the bytes written */
	TransferCopier toCloneFactory();
}
