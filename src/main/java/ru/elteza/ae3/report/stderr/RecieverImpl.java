/*
 * Prints each event to standard output as one line made of the bus name, the event date and the
 * event's log-entry text, then returns true.
 */
package ru.elteza.ae3.report.stderr;

import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Event;
import ru.elteza.ae3.report.ReportReceiver;

final class RecieverImpl implements ReportReceiver {
	
	private final String name;
	
	RecieverImpl(final String name) {
		
		this.name = name;
	}
	
	@Override
	public boolean event(final Event event) {
		
		System.out.println(this.name
				+ ": "
				+ Format.Ecma.date(event.getDate())
				+ " / "
				+ event.formatAsLogEntry(new StringBuilder()));
		return true;
	}
}
