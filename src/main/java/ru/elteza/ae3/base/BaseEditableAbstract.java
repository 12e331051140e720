/*
 * Keeps an object's own properties in a LinkedHashMap keyed by name, so keys come back in the
 * order they were first defined. The map is created on the first write and set back to null by
 * baseClear. A new name is added only while the object is extensible; a name that already exists
 * is handed to its slot. Deleting and listing keys read the attribute bits, 4 for configurable and
 * 2 for enumerable. baseSeal stops new names and drops the configurable bit from data slots.
 */
package ru.elteza.ae3.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Base class of objects that keep their own properties, in the order they were defined. */
public abstract class BaseEditableAbstract extends BaseAbstract implements BaseEditable {
	/**
	 * Cleared only by baseSeal. Once false, new names are refused, but slots under names already
	 * present can still be replaced.
	 */
	private boolean extensible = true;

	/**
	 * Null while the object has no properties, so every reader checks for null before using it.
	 */
	private Map<String, BaseProperty> properties;

	@Override
	public void baseClear() {
		this.properties = null;
	}

	@Override
	public boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		final BaseProperty property = this.properties == null
			? null
			: this.properties.get(name);
		if (property == null) {
			if (!this.extensible) {
				return false;
			}
			if (this.properties == null) {
				this.properties = new LinkedHashMap<>();
			}
			this.properties.put(name, new PropertyData(value, attributes));
			return true;
		}
		// An existing slot takes the new value and attributes and gives the answer itself, so this
		// path does not check extensibility.
		return property.propertySet(this, name, value, attributes);
	}

	@Override
	public boolean baseDelete(final String name) {
		final BaseProperty property = this.properties == null
			? null
			: this.properties.get(name);
		if (property == null) {
			return true;
		}
		// Bit 4 is configurable: without it the property stays and the delete fails. An absent
		// name counts as deleted.
		if ((property.propertyAttributes(name) & 4) == 0) {
			return false;
		}
		this.properties.remove(name);
		return true;
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {
		return this.properties == null
			? null
			: this.properties.get(name);
	}

	@Override
	public boolean baseIsExtensible() {
		return this.extensible;
	}

	@Override
	public Iterator<String> baseKeysOwn() {
		if (this.properties == null) {
			return BaseObject.ITERATOR_EMPTY;
		}
		// Shows only entries whose attributes have bit 2, enumerable: attributes 5 are hidden, 7
		// are shown. baseKeysOwnAll lists every name.
		return this.properties.entrySet().stream().filter(e -> (e.getValue().propertyAttributes(e.getKey()) & 2) != 0).map(Map.Entry::getKey).iterator();
	}

	@Override
	public Iterator<? extends CharSequence> baseKeysOwnAll() {
		return this.properties == null
			? BaseObject.ITERATOR_EMPTY
			: this.properties.keySet().iterator();
	}

	/** Makes the object not extensible and its properties not configurable. */
	void baseSeal() {
		this.extensible = false;
		if (this.properties != null) {
			for (final Map.Entry<String, BaseProperty> entry : this.properties.entrySet()) {
				final BaseProperty property = entry.getValue();
				if (property instanceof PropertyData) {
					// The mask 3 keeps writable and enumerable and drops configurable, so 7
					// becomes 3; the current value is read and written back. Accessor slots are
					// left as they are.
					property.propertySet(this, entry.getKey(), property.propertyGet(this, entry.getKey()), (short) (property.propertyAttributes(entry.getKey()) & 3));
				}
			}
		}
	}

	@Override
	public boolean setOwnProperty(final BasePrimitiveString name, final BaseProperty property, final short attributes) {
		return this.setOwnProperty(name.toString(), property, attributes);
	}

	@Override
	public boolean setOwnProperty(final String name, final BaseProperty property, final short attributes) {
		// A sealed object may still replace the slot under a name it already has.
		if (!this.extensible && (this.properties == null || !this.properties.containsKey(name))) {
			return false;
		}
		if (this.properties == null) {
			this.properties = new LinkedHashMap<>();
		}
		this.properties.put(name, property);
		return true;
	}
}
