package ru.elteza.ae3.binary;

/** A traffic class: the priority and the rate limits of the sockets of the class. A limit of 0 means
 * no limit. */
public interface TransferDescription {
	/** @return bytes a second one socket may read, 0 for no limit */
	int getNetReadByteRateLimit();

	/** @param time now, milliseconds
	 * @return bytes all the sockets of the class may still read now: 0 for no limit, less than 0
	 *         when the sockets are to wait */
	int getNetReadByteRateLimitLeft(long time);

	/** @return bytes a second one socket may write, 0 for no limit */
	int getNetWriteByteRateLimit();

	/** @param time now, milliseconds
	 * @return bytes all the sockets of the class may still write now: 0 for no limit, less than 0
	 *         when the sockets are to wait */
	int getNetWriteByteRateLimitLeft(long time);

	/** @return the priority, 0 or less to delay the writes */
	int getPriority();

	/** @param bytes bytes a socket of the class read */
	void statsNetRead(int bytes);

	/** @param bytes bytes a socket of the class wrote */
	void statsNetWritten(int bytes);
}
