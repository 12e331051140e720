package ru.elteza.ae3.produce.modifier;

import java.util.Map;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectTarget;

/** Sets the attributes given on each query, then passes it on.
 * @param <T> the type of the queries */
public final class TargetFilterQueryModifier<T extends BaseMessage<?>> implements ObjectTarget<T> {
	private final ObjectTarget<T> target;

	private final Map.Entry<String, BaseObject>[] attributes;

	/** @param target where to pass the queries
	 * @param attributes the attributes to set, by name */
	public TargetFilterQueryModifier(final ObjectTarget<T> target, final Map.Entry<String, BaseObject>[] attributes) {
		this.target = target;
		this.attributes = attributes;
	}

	@Override
	public boolean absorb(final T query) {
		for (final Map.Entry<String, BaseObject> attribute : this.attributes) {
			query.setAttribute(attribute.getKey(), attribute.getValue());
		}
		return this.target.absorb(query);
	}

	@Override
	public Class<? extends T> accepts() {
		return this.target.accepts();
	}

	@Override
	public String toString() {
		return "[object ModifierTarget(attributes=" + this.attributes.length + ", target=" + this.target + ")]";
	}
}
