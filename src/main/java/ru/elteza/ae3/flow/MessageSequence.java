/*
 * Carries an array of messages as its payload, together with an event type id, title and
 * attributes, and checks at construction that the id, title and array are not null. getObject and
 * getSequence both return the same array field directly, so changes made to that array are seen
 * through the message.
 */
package ru.elteza.ae3.flow;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;

final class MessageSequence extends AbstractMessageMutable<MessageSequence> {

	private final String eventTypeId;

	private final BaseMessage[] sequence;

	private final String title;

	/**
	 * @param eventTypeId never null
	 * @param title never null
	 * @param attributes
	 * @param sequence never null
	 */
	MessageSequence(final String eventTypeId, final String title, final BaseObject attributes, final BaseMessage[] sequence) {

		super( attributes );

		// A null title, type id or sequence each fails with a NullPointerException whose message
		// names that argument.
		if (title == null) {
			throw new NullPointerException( "Message title cannot be null!" );
		}

		if (eventTypeId == null) {
			throw new NullPointerException( "Message type id cannot be null!" );
		}

		if (sequence == null) {
			throw new NullPointerException( "Message sequence cannot be null!" );
		}

		this.eventTypeId = eventTypeId;
		this.sequence = sequence;
		this.title = title;
	}

	public final String getEventTypeId() {

		return this.eventTypeId;
	}

	@Override
	public final Object getObject() {

		return this.sequence;
	}

	/**
	 * @return BaseMessage[]
	 */
	public final BaseMessage[] getSequence() {

		return this.sequence;
	}

	@Override
	public final String getTitle() {

		return this.title;
	}

	public final boolean isSequence() {

		return true;
	}

	@Override
	public final String toString() {

		// Only the element count is printed, so an empty array shows sequence_size=0.
		return "MESSAGE_SEQUENCE{sequence_size=" + this.sequence.length + "}";
	}
}
