package ru.elteza.ae3.report.stderr;

import ru.elteza.ae3.report.RecieverFactory;
import ru.elteza.ae3.report.ReportReceiver;

/** Dumps all reports to System.out */
public final class ImplementReportStderr implements RecieverFactory {
	@Override
	public ReportReceiver createReciever(final String busName) {
		
		// Every call builds a new receiver; nothing is cached per bus name.
		return new RecieverImpl(busName);
	}
	
	@Override
	public void start() {
		
		// nothing to start
	}
}
