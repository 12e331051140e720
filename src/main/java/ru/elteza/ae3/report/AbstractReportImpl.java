package ru.elteza.ae3.report;

/** What an implementation behind {@link Report} gives. */
public abstract class AbstractReportImpl {
	/** @param busName the name of the bus, not null
	 * @return the receiver of the bus */
	public abstract ReportReceiver createReciever(String busName);

	/** @return the log level set, 0..3: the ordinal of an {@link EventLevel} */
	public abstract int getLogLevel();

	/** Reports an exception as an event.
	 *
	 * @param reciever where to, null for the log of the current process
	 * @param owner who reports
	 * @param subject what about
	 * @param text a message before the exception, may be null
	 * @param t the exception */
	public abstract void reportException(ReportReceiver reciever, String owner, String subject, String text, Throwable t);
}
