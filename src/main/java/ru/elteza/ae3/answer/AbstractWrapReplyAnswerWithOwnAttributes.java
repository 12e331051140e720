package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseMessageEditable;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.AbstractWrapMessageWithOwnAttributes;

/** A reply that shows another one with attributes, code and flags of its own.
 * @param <T> the type of the subclass, which the setters return
 * @param <W> the type of the wrapped reply */
public abstract class AbstractWrapReplyAnswerWithOwnAttributes<T, W extends ReplyAnswer<?>> extends AbstractWrapMessageWithOwnAttributes<T, W> implements ReplyAnswerEditable<T> {
	private int code;

	private int flags;

	/** @param wrapped the reply shown, changing in place
	 * @param attributes the attributes of this reply */
	protected AbstractWrapReplyAnswerWithOwnAttributes(final W wrapped, final BaseObject attributes) {
		super((BaseMessageEditable<?>) wrapped, attributes);
		this.code = wrapped.getCode();
		this.flags = wrapped.getFlags();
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
		return this.wrapped.getQuery();
	}

	/** @return a clone of the wrapped reply, with this code and flags */
	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		final ReplyAnswer clone = this.wrapped.nextClone(query);
		clone.setCode(this.code);
		clone.setFlags(this.flags);
		return clone;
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

	@Override
	public T useFlags(final int flags) {
		return this.setFlags(flags);
	}
}
