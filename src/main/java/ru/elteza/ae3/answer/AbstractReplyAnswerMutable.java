package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.AbstractMessageMutable;

/** A reply that changes in place; subclasses give the content.
 * @param <T> the type of the subclass, which the setters return */
public abstract class AbstractReplyAnswerMutable<T> extends AbstractMessageMutable<T> implements ReplyAnswerEditable<T> {
	/** the type of the event */
	protected final String eventTypeId;

	/** the attributes */
	protected BaseObject attributes;

	private final BaseMessage query;

	private int code = 200;

	private int flags = 0;

	/** @param eventTypeId the type of the event
	 * @param query the request replied to
	 * @param attributes the attributes, kept as they are; null for none yet */
	protected AbstractReplyAnswerMutable(final String eventTypeId, final BaseMessage query, final BaseObject attributes) {
		super(attributes);
		this.eventTypeId = eventTypeId;
		this.query = query;
		this.attributes = super.getAttributes();
	}

	@Override
	public int getCode() {
		return this.code;
	}

	@Override
	public int getFlags() {
		return this.flags;
	}

	@Override
	public BaseMessage getQuery() {
		return this.query;
	}

	@Override
	public String getTitle() {
		return this.eventTypeId;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T setCode(final int code) {
		this.code = code;
		return (T) this;
	}

	@Override
	@SuppressWarnings("unchecked")
	public T setFlags(final int flags) {
		this.flags = flags;
		return (T) this;
	}

	/** Text is encoded in the charset its attributes name; no content gives an empty reply. */
	@Override
	public BinaryReplyAnswer<?> toBinary() {
		return this.isCharacter()
			? Reply.binaryWrapCharacter((CharacterReplyAnswer<?>) this)
			: new WrapEmptyReplyAsUniversal(this, BaseObject.createObject(this.attributes));
	}

	/** Binary is decoded in the charset its attributes name; no content gives an empty reply. */
	@Override
	public CharacterReplyAnswer<?> toCharacter() {
		return this.isBinary()
			? Reply.characterWrapBinary((BinaryReplyAnswer<?>) this)
			: new WrapEmptyReplyAsUniversal(this, BaseObject.createObject(this.attributes));
	}

	@Override
	public T useAttributes(final BaseObject attributes) {
		this.attributes = attributes;
		return super.useAttributes(attributes);
	}

	@Override
	public T useFlags(final int flags) {
		return this.setFlags(flags);
	}
}
