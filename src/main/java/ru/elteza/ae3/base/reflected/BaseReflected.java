package ru.elteza.ae3.base.reflected;

import ru.elteza.ae3.base.BaseAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.common.Value;

/** A Java value as a script object. It has no properties of its own: it reads them from its
 * prototype, the reflection of its class, whose members work on the value, and it writes them
 * through the setters found there.
 *
 * @param <J> the type of the value held
 * @param <V> the type of the value given */
public abstract class BaseReflected<J, V> extends BaseAbstract implements Value<V> {
	/** the value */
	protected final J value;

	/** the prototype */
	protected final BaseObject prototype;

	/** @param value the value
	 * @param prototype the prototype */
	protected BaseReflected(final J value, final BaseObject prototype) {
		this.value = value;
		this.prototype = prototype;
	}

	/** has no own properties: nothing to remove */
	@Override
	public void baseClear() {
		// nothing
	}

	/** Sets a property through the setter its prototype has for it. */
	@Override
	public boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		final BaseProperty property = this.prototype.baseFindProperty(name);
		return property != null && property.propertySet(this, name, value, attributes);
	}

	@Override
	public BaseObject basePrototype() {
		return this.prototype;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V baseValue() {
		return (V) this.value;
	}
}
