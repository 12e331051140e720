package ru.elteza.ae3.extra;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;

/** A value kept outside the engine and known by its identity. */
public interface External extends BaseObject, Value<Object> {
	/** External.prototype */
	BaseObject PROTOTYPE = BaseObject.createObject();

	@Override
	Object baseValue();

	/** @return the identity of the value */
	String getIdentity();
}
