package ru.elteza.ae3.flow;

import java.io.File;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseMessageEditable;
import ru.elteza.ae3.base.BaseObject;

/** A message that shows another one with attributes of its own: the title and the file or
 * object content are those of the wrapped message, the attributes are changed here only.
 * @param <T> the type of the subclass, which the setters return
 * @param <W> the type of the wrapped message */
public abstract class AbstractWrapMessageWithOwnAttributes<T, W extends BaseMessage<?>> extends AbstractMessageMutable<T> {
	/** the message shown */
	protected final W wrapped;

	/** @param wrapped the message shown
	 * @param attributes the attributes of this message */
	@SuppressWarnings("unchecked")
	protected AbstractWrapMessageWithOwnAttributes(final BaseMessageEditable<?> wrapped, final BaseObject attributes) {
		super(attributes);
		this.wrapped = (W) wrapped;
	}

	@Override
	public File getFile() {
		return this.wrapped.getFile();
	}

	@Override
	public Object getObject() {
		return this.wrapped.getObject();
	}

	@Override
	public String getTitle() {
		return this.wrapped.getTitle();
	}

	@Override
	public boolean isFile() {
		return this.wrapped.isFile();
	}

	@Override
	public boolean isObject() {
		return this.wrapped.isObject();
	}
}
