package ru.elteza.ae3.binary;

import java.io.File;
import java.nio.file.Path;

/** What an implementation behind {@link Transfer} gives. */
public abstract class AbstractTransferImpl {
	/** @param bytes the bytes
	 * @param offset where they start
	 * @param length how many
	 * @return a buffer of its own copy of the bytes */
	public abstract TransferBuffer createBuffer(byte[] bytes, int offset, int length);

	/** @param file the file
	 * @return a buffer of the whole file, null when there is no such file */
	public abstract TransferBuffer createBuffer(File file);

	/** @param file the file
	 * @param skip the offset of the first byte
	 * @param limit the offset after the last byte
	 * @return a buffer of the bytes of the file from skip to limit */
	public abstract TransferBuffer createBuffer(File file, long skip, long limit);

	/** @param base58 base58 text
	 * @return a buffer of the bytes */
	public abstract TransferBuffer createBufferFromBase58(CharSequence base58);

	/** @param base64 base64 text
	 * @return a buffer of the bytes */
	public abstract TransferBuffer createBufferFromBase64(CharSequence base64);

	/** @return a new empty collector */
	public abstract TransferCollector createCollector();

	/** @param bytes the bytes
	 * @param offset where they start
	 * @param length how many
	 * @return a copier of its own copy of the bytes */
	public abstract TransferCopier createCopier(byte[] bytes, int offset, int length);

	/** @param file the file
	 * @return a copier of the whole file */
	public abstract TransferCopier createCopier(File file);

	/** @param file the file
	 * @param skip the offset of the first byte
	 * @param limit the offset after the last byte
	 * @return a copier of the bytes of the file from skip to limit */
	public abstract TransferCopier createCopier(File file, long skip, long limit);

	/** @param path the file
	 * @return a copier of the whole file */
	public abstract TransferCopier createCopier(Path path);

	/** @param base58 base58 text
	 * @return a copier of the bytes */
	public abstract TransferCopier createCopierFromBase58(CharSequence base58);

	/** @param base64 base64 text
	 * @return a copier of the bytes */
	public abstract TransferCopier createCopierFromBase64(CharSequence base64);

	/** @param name the name of the traffic class
	 * @param priority its priority
	 * @return a traffic class */
	public abstract TransferDescription createDescription(String name, int priority);

	/** @return the size of a large buffer */
	public abstract int getBufferLarge();

	/** @return the most bytes kept in memory, more go to a temporary file */
	public abstract int getBufferMax();

	/** @return the size of a medium buffer */
	public abstract int getBufferMedium();

	/** @return the size of a small buffer */
	public abstract int getBufferSmall();

	/** @param oneByte the byte
	 * @return a buffer of the byte */
	public abstract TransferBuffer singletonBuffer(byte oneByte);

	/** @param oneByte the byte
	 * @return a copier of the byte */
	public abstract TransferCopier singletonCopier(byte oneByte);

	/** @param bytes the bytes, not copied
	 * @param offset where they start
	 * @param length how many
	 * @return a buffer over the bytes */
	public abstract TransferBuffer wrapBuffer(byte[] bytes, int offset, int length);

	/** @param bytes the bytes, not copied
	 * @param offset where they start
	 * @param length how many
	 * @return a copier over the bytes */
	public abstract TransferCopier wrapCopier(byte[] bytes, int offset, int length);
}
