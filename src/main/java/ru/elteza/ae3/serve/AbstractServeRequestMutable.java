package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.AbstractMessageMutable;

/** A request that changes in place, with a resource and a verb; subclasses give the content.
 * @param <T> the type of the subclass, which the setters return */
public abstract class AbstractServeRequestMutable<T> extends AbstractMessageMutable<T> implements ServeRequestEditable<T> {
	private final String identifier;

	private final String verb;

	/** @param identifier the resource
	 * @param verb the verb
	 * @param attributes the attributes, kept as they are; null for none yet */
	protected AbstractServeRequestMutable(final String identifier, final String verb, final BaseObject attributes) {
		super(attributes);
		this.identifier = identifier;
		this.verb = verb;
	}

	@Override
	public String getResourceIdentifier() {
		return this.identifier;
	}

	@Override
	public String getResourcePrefix() {
		return "";
	}

	@Override
	public String getTitle() {
		return this.verb + " " + this.identifier;
	}

	@Override
	public String getVerb() {
		return this.verb;
	}
}
