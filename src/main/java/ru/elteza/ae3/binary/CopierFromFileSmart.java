package ru.elteza.ae3.binary;

import java.io.File;

/** A copier of a range of a file that reads the file for the first copies, and keeps the bytes in
 * memory from then on. */
final class CopierFromFileSmart implements TransferCopier {
	private TransferCopier copier;

	private byte loadCount;

	/** @param loadCount the number of copies read from the file; the last of them loads the bytes */
	CopierFromFileSmart(final File file, final long skip, final long limit, final byte loadCount) {
		this.copier = new CopierFilePart(file, skip, limit);
		this.loadCount = loadCount;
	}

	private synchronized TransferCopier nextCopier() {
		if (this.loadCount > 0 && --this.loadCount == 0) {
			this.copier = new WrapCopier(this.copier.nextDirectArray());
		}
		return this.copier;
	}

	@Override
	public long length() {
		return this.copier.length();
	}

	@Override
	public TransferBuffer nextCopy() {
		return this.nextCopier().nextCopy();
	}

	@Override
	public byte[] nextDirectArray() {
		return this.nextCopier().nextDirectArray();
	}
}
