package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.AbstractWrapMessageWithOwnAttributes;

/** A request that shows another one with attributes of its own: verb and resource are those of
 * the wrapped request.
 * @param <T> the type of the subclass, which the setters return
 * @param <W> the type of the wrapped request */
public abstract class AbstractWrapServeRequestWithOwnAttributes<T, W extends ServeRequest<?>> extends AbstractWrapMessageWithOwnAttributes<T, W> implements ServeRequestEditable<T> {
	/** @param wrapped the request shown
	 * @param attributes the attributes of this request */
	protected AbstractWrapServeRequestWithOwnAttributes(final ServeRequestEditable<?> wrapped, final BaseObject attributes) {
		super(wrapped, attributes);
	}

	@Override
	public String getProtocolVariant() {
		return this.wrapped.getProtocolVariant();
	}

	@Override
	public String getResourceIdentifier() {
		return this.wrapped.getResourceIdentifier();
	}

	@Override
	public String getResourcePrefix() {
		return this.wrapped.getResourcePrefix();
	}

	@Override
	public String getSourceAddress() {
		return this.wrapped.getSourceAddress();
	}

	@Override
	public String getUrl() {
		return this.wrapped.getUrl();
	}

	@Override
	public String getVerb() {
		return this.wrapped.getVerb();
	}

	@Override
	public String getVerbOriginal() {
		return this.wrapped.getVerbOriginal();
	}
}
