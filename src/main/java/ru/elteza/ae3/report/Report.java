package ru.elteza.ae3.report;

import java.util.Arrays;

import ru.elteza.ae3.exec.ExecProcess;

/** Reporting: the receivers of events by bus, and the log level (setting
 * ru.elteza.ae3.properties.log.level, one of {@link #LEVEL_NAMES}). */
public final class Report {
	/** the names of the log levels, from the most detailed: the names of {@link EventLevel} */
	public static final String[] LEVEL_NAMES = Arrays.stream(EventLevel.values()).map(Enum::name).toArray(String[]::new);

	private static final AbstractReportImpl IMPL = new ImplementReport();

	private static final int LEVEL = Report.IMPL.getLogLevel();

	/** the name of the log level set */
	public static final String LEVEL_NAME = Report.LEVEL_NAMES[Report.LEVEL];

	/** true when assertions are on */
	public static final boolean MODE_ASSERT = Report.class.desiredAssertionStatus();

	/** true when the log level is DEBUG */
	public static final boolean MODE_DEBUG = Report.LEVEL == EventLevel.DEBUG.ordinal();

	/** true when developing: the log level is DEBUG and assertions are on */
	public static final boolean MODE_DEVEL = Report.MODE_DEBUG && Report.MODE_ASSERT;

	private static final String BUS_DEFAULT = "default";

	/** @param bus the name of the bus, null for the default one
	 * @return the receiver of the bus */
	public static ReportReceiver createReceiver(final String bus) {
		return Report.IMPL.createReciever(bus == null
			? Report.BUS_DEFAULT
			: bus);
	}

	/** @param process a process
	 * @return the receiver of the log of the process: the default bus */
	public static ReportReceiver currentReceiverLog(final ExecProcess process) {
		return Report.createReceiver(null);
	}

	/** Sends an event of level INFO to the default bus; dropped when the level set is higher.
	 *
	 * @param owner who reports
	 * @param subject what about
	 * @param text the message */
	public static void event(final String owner, final String subject, final String text) {
		if (Report.LEVEL <= EventLevel.INFO.ordinal()) {
			Report.createReceiver(null).event(owner, subject, text);
		}
	}

	/** Reports an exception to the log of the current process.
	 *
	 * @param owner who reports
	 * @param subject what about
	 * @param t the exception */
	public static void exception(final String owner, final String subject, final Throwable t) {
		Report.IMPL.reportException(null, owner, subject, null, t);
	}

	private Report() {
		// static
	}
}
