package ru.elteza.ae3.report;

/** Takes the events of one bus. */
public interface ReportReceiver {
	/** @param event the event
	 * @return true when it was taken */
	boolean event(Event event);

	/** Sends an event made of the given parts.
	 *
	 * @param owner who reports
	 * @param subject what about
	 * @param text the message
	 * @return true when it was taken */
	default boolean event(final String owner, final String subject, final String text) {
		return this.event(new Event(owner, subject, text));
	}
}
