package ru.elteza.ae3.binary;

import java.io.File;

/** A copier of a range of a file, read on each copy. */
class CopierFilePart implements TransferCopier {
	private final File file;

	private final long skip;

	private final long limit;

	CopierFilePart(final File file, final long skip, final long limit) {
		this.file = file;
		this.skip = skip;
		this.limit = limit;
	}

	@Override
	public final long length() {
		return this.limit - this.skip;
	}

	@Override
	public final TransferBuffer nextCopy() {
		return new BufferFilePart(this.file, this.skip, this.limit);
	}
}
