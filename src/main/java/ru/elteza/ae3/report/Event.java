package ru.elteza.ae3.report;

import java.util.Date;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;

/** One reported event: when, who, about what, and the message. */
public final class Event {
	/** Event.prototype, for scripts */
	public static final BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	private final Date date;

	private final String owner;

	private final String subject;

	private final String text;

	Event(final String owner, final String subject, final String text) {
		this.date = new Date(Engine.fastTime());
		this.owner = owner;
		this.subject = subject;
		this.text = text;
	}

	/** @return when it happened */
	public Date getDate() {
		return this.date;
	}

	/** Appends "owner subject: text".
	 *
	 * @param builder where to
	 * @return the builder */
	public StringBuilder formatAsLogEntry(final StringBuilder builder) {
		return builder.append(this.owner).append(' ').append(this.subject).append(": ").append(this.text);
	}
}
