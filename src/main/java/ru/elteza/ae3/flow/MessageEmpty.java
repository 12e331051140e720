/*
 * A message with an event type, a title and attributes but no content. Every content getter
 * answers with the shared empty binary or empty text, and every length is zero. Both conversions
 * return the same instance, since there is nothing to convert. The attributes are kept by the
 * mutable base class.
 */
package ru.elteza.ae3.flow;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A message with attributes and no content: its binary and text are empty.
 * @see Flow#empty(String, String, BaseObject) */
final class MessageEmpty extends AbstractMessageMutable<MessageEmpty> implements UniversalMessage<MessageEmpty> {
	private final String eventTypeId;

	private final String title;

	MessageEmpty(final String eventTypeId, final String title, final BaseObject attributes) {
		super(attributes);
		this.eventTypeId = eventTypeId;
		this.title = title;
	}

	@Override
	public TransferCopier getBinary() {
		// The binary and its content are the same constant, so no copy is made for each message.
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public Value<TransferCopier> getBinaryContent() {
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public long getBinaryContentLength() {
		return 0L;
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return TransferCopier.NUL_COPIER.getMessageDigest();
	}

	@Override
	public long getCharacterContentLength() {
		return 0L;
	}

	/** @return the type of the event */
	public String getEventTypeId() {
		return this.eventTypeId;
	}

	@Override
	public CharSequence getText() {
		return BaseString.EMPTY;
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {
		return BaseString.EMPTY;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public MessageEmpty toBinary() {
		// With no content, both forms are already empty, so the message converts to itself.
		return this;
	}

	@Override
	public MessageEmpty toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		// Only the title is written; the event type and attributes are left out.
		return "MESSAGE_EMPTY{title=" + this.title + "}";
	}
}
