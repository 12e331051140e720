/*
 * Picks a stderr or file receiver factory from a system property when the class loads, then caches
 * one receiver per bus name so repeated lookups return the same instance. implementInitialize sets
 * up the reflected Event prototype and registers the String-to-receiver factory, and
 * implementStart starts the chosen factory. Exception reports are built into one text body,
 * usually with the current process dump appended, and sent to the given receiver or to the current
 * process's receiver. The log level is read from a system property on each call.
 */
package ru.elteza.ae3.report;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import ru.elteza.ae3.AbstractSAPI;
import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.ImplementBase;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecNonMaskedException;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.produce.Produce;
import ru.elteza.ae3.report.files.ImplementReportFiles;
import ru.elteza.ae3.report.stderr.ImplementReportStderr;

public final class ImplementReport extends AbstractReportImpl {

	/**
	 * Set once in the static block below and shared by every instance of this class.
	 */
	private static final RecieverFactory LOG_TYPE;

	public final static void implementInitialize() {

		ImplementBase.setupReflectedMethods(Event.class, Event.PROTOTYPE);
		assert AbstractSAPI.logDebug( "Report Event.prototype set up." );

		Produce.registerFactory(new FactoryReciever());
		assert AbstractSAPI.logDebug( "Report Factory Registered." );
	}

	public final static void implementStart() {

		assert AbstractSAPI.logDebug( "Report Factory Starting: class=" + LOG_TYPE.getClass().getName() );
		ImplementReport.LOG_TYPE.start();
		assert AbstractSAPI.logDebug( "Report Factory Started, Registering..." );
	}

	/**
	 * Case-insensitive search that returns the position of value in variants, or defaultValue when
	 * value is empty or matches nothing. The scan runs from the end, so a duplicate entry resolves
	 * to its last index; value must be non-null.
	 */
	private static final int indexInStringArray(final String value, final String[] variants, final int defaultValue) {

		if (value.length() == 0) {
			return defaultValue;
		}
		for (int i = variants.length - 1; i >= 0; --i) {
			if (value.equalsIgnoreCase(variants[i])) {
				return i;
			}
		}
		return defaultValue;
	}

	private final Map<String, ReportReceiver>	all;

	final File									logRoot;

	static {
		// 0 - as stderr
		// 1 - as files

		final String logType = System.getProperty("ru.elteza.ae3.properties.log.type", "").trim();

		assert AbstractSAPI.logDebug( "Creating Report Factory: type=" + logType + ", default='stderr'" );

		// Example: "Files" gives index 1, which selects the file factory, while "" or "syslog"
		// gives the default 0, which selects stderr.
		LOG_TYPE = ImplementReport.indexInStringArray(logType, new String[]{
				"stderr",
				"files"
		}, 0) == 0
			? new ImplementReportStderr()
			: new ImplementReportFiles();

		assert AbstractSAPI.logDebug( "Report Factory: class=" + ImplementReport.LOG_TYPE.getClass().getName() );
	}

	public ImplementReport() {

		super();

		// A concurrent map lets the unlocked first read in createReciever run safely alongside
		// writers.
		this.all = new ConcurrentHashMap<>();

		assert Engine.PATH_LOGS != null : "Must not be NULL!";

		this.logRoot = Engine.PATH_LOGS;
	}

	@Override
	public ReportReceiver createReciever(final String busName) {

		assert busName != null : "NULL value is not expected here!";
		{
			// Fast path without the lock for bus names that already have a receiver.
			ReportReceiver result = this.all.get(busName);
			if (result != null) {
				return result;
			}
		}
		synchronized (this.all) {
			// Checked again under the lock so that two threads racing on a new bus name create
			// only one receiver, and the losing thread gets the cached one.
			ReportReceiver result = this.all.get(busName);
			if (result != null) {
				return result;
			}
			/**
			 * Report type factory creates the receiver.
			 */
			result = ImplementReport.LOG_TYPE.createReciever(busName);
			this.all.put(busName, result);
			return result;
		}
	}

	@Override
	public int getLogLevel() {

		// Read on every call, so a change to the property affects later calls.
		final String logLevelString = System.getProperty("ru.elteza.ae3.properties.log.level", "").trim();
		// An empty or unknown name gives 1, e.g. "" gives 1; a name matching a LEVEL_NAMES entry
		// past index 3 gives its index, which is then replaced below.
		final int logLevelSpecified = ImplementReport
				.indexInStringArray(logLevelString, Report.LEVEL_NAMES, 1);
		// levels outside 0..3 fall back to 2
		final int logLevelChosen = logLevelSpecified < 0 ? 2
													   : logLevelSpecified > 3
														   ? 2
														   : logLevelSpecified;
		assert AbstractSAPI.logDebug( "Defining Report Log Level: value: " + logLevelSpecified + ", raw: " + logLevelString + ", selected: " + logLevelChosen );
		return logLevelChosen;
	}

	@Override
	public final void reportException(final ReportReceiver reciever,
			final String eOwner,
			final String eSubject,
			final String text,
			final Throwable t) {

		final StringBuilder sb = new StringBuilder(2048);

		// Lines end in CRLF, and text, when present, is followed by a blank line.
		sb.append(eOwner).append(": ").append(eSubject).append("\r\n");
		if (text != null) {
			sb.append(text).append("\r\n\r\n");
		}
		sb.append(Format.Throwable.toText(t)).append("\r\n");

		final ExecProcess process = Exec.currentProcess();
		// The process dump is left out for ExecNonMaskedException, so the body then holds only the
		// header, the optional text and the throwable text.
		if (!(t instanceof ExecNonMaskedException)) {
			process.dump(sb);
			sb.append("\r\n");
		}

		// With a null receiver the event goes to the current process's log receiver, and the event
		// type is the owner with ":EXCEPTION" appended.
		final String body = sb.toString();

		(reciever == null
			? Report.currentReceiverLog(process)
			: reciever).event(eOwner + ":EXCEPTION", eSubject, body);
	}

	@Override
	public String toString() {

		return "LogWriter reciever, folder=" + this.logRoot.getAbsolutePath();
	}
};
