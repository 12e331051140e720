package ru.elteza.ae3.binary;

/** A traffic class with a name and a priority, and no rate limits. */
final class DescriptionWritable implements TransferDescription {
	private final String name;

	private final int priority;

	DescriptionWritable(final String name, final int priority) {
		this.name = name;
		this.priority = priority;
	}

	@Override
	public int getNetReadByteRateLimit() {
		return 0;
	}

	@Override
	public int getNetReadByteRateLimitLeft(final long time) {
		return 0;
	}

	@Override
	public int getNetWriteByteRateLimit() {
		return 0;
	}

	@Override
	public int getNetWriteByteRateLimitLeft(final long time) {
		return 0;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	@Override
	public void statsNetRead(final int bytes) {
		// no limit to count against
	}

	@Override
	public void statsNetWritten(final int bytes) {
		// no limit to count against
	}

	@Override
	public String toString() {
		return this.name + "(" + this.priority + ")";
	}
}
