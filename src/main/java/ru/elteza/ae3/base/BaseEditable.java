package ru.elteza.ae3.base;

/** An object whose own properties can be set as property slots. */
public interface BaseEditable extends BaseObject {
	/** @param name property name
	 * @param property the slot
	 * @param attributes attributes
	 * @return false when it was not set */
	boolean setOwnProperty(BasePrimitiveString name, BaseProperty property, short attributes);

	/** @param name property name
	 * @param property the slot
	 * @param attributes attributes
	 * @return false when it was not set */
	boolean setOwnProperty(String name, BaseProperty property, short attributes);
}
