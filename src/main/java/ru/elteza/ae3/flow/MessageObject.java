/*
 * Holds one arbitrary payload object with an event type id, title and attributes, and answers
 * every content query by casting that payload. Binary accessors assume a TransferCopier and
 * character accessors a CharSequence, so callers should test isBinary or isCharacter first,
 * because a mismatched call throws ClassCastException. The deprecated conversions return this when
 * the payload already has the requested form. Otherwise they convert through the superclass and
 * wrap the result, so a UniversalMessage is still returned.
 */
package ru.elteza.ae3.flow;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

final class MessageObject extends AbstractMessageMutable<MessageObject> implements UniversalMessage<MessageObject> {

	private final String eventTypeId;

	private final String title;

	/**
	 * Payload; its runtime type alone decides which of the accessors below succeed.
	 */
	private final Object obj;

	/**
	 * @param eventTypeId never null
	 * @param title never null
	 * @param attributes
	 * @param obj never null
	 */
	MessageObject(final String eventTypeId, final String title, final BaseObject attributes, final Object obj) {

		super( attributes );

		if (title == null) {
			throw new NullPointerException( "Message title cannot be null!" );
		}

		if (eventTypeId == null) {
			throw new NullPointerException( "Message type id cannot be null!" );
		}

		if (obj == null) {
			throw new NullPointerException( "Object cannot be null!" );
		}

		this.eventTypeId = eventTypeId;
		this.title = title;
		this.obj = obj;
	}

	/**
	 * The cast fails with ClassCastException unless isBinary() is true; getBinaryContent and the
	 * length and digest methods follow the same rule.
	 */
	@Override
	public TransferCopier getBinary() {

		return (TransferCopier) this.obj;
	}

	@Override
	public Value<TransferCopier> getBinaryContent() {

		return (TransferCopier) this.obj;
	}

	@Override
	public long getBinaryContentLength() {

		return ((TransferCopier) this.obj).length();
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {

		return ((TransferCopier) this.obj).getMessageDigest();
	}

	/**
	 * Throws ClassCastException when the payload is not a CharSequence, for example when it is a
	 * TransferCopier.
	 */
	@Override
	public long getCharacterContentLength() {

		return ((CharSequence) this.obj).length();
	}

	public final String getEventTypeId() {

		return this.eventTypeId;
	}

	@Override
	public final Object getObject() {

		return this.obj;
	}

	@Override
	public final CharSequence getText() {

		return (CharSequence) this.obj;
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {

		return Base.forString( (CharSequence) this.obj );
	}

	@Override
	public final String getTitle() {

		return this.title;
	}

	@Override
	public final boolean isBinary() {

		return this.obj instanceof TransferCopier;
	}

	@Override
	public final boolean isCharacter() {

		return this.obj instanceof CharSequence;
	}

	@Override
	public final boolean isEmpty() {

		return false;
	}

	@Override
	public final boolean isObject() {

		return true;
	}

	@Override
	@Deprecated
	public UniversalMessage<?> toBinary() {

		if (this.obj instanceof TransferCopier) {
			return this;
		}

		// For a non-binary payload the superclass does the conversion, and a result that is only a
		// BinaryMessage is wrapped by Flow.characterWrapBinary so that the return type holds.
		final BinaryMessage<?> binary = super.toBinary();
		return binary instanceof UniversalMessage
				? (UniversalMessage<?>) binary
				: Flow.characterWrapBinary( binary );
	}

	@Override
	@Deprecated
	public UniversalMessage<?> toCharacter() {

		if (this.obj instanceof CharSequence) {
			return this;
		}

		// Mirror of toBinary: a result that is only a CharacterMessage is wrapped by
		// Flow.binaryWrapCharacter.
		final CharacterMessage<?> character = super.toCharacter();
		return character instanceof UniversalMessage
				? (UniversalMessage<?>) character
				: Flow.binaryWrapCharacter( character );
	}

	@Override
	public final String toString() {

		return "MESSAGE_OBJECT{object=" + this.obj + "}";
	}
}
