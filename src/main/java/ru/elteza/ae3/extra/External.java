package ru.elteza.ae3.extra;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.BinaryMessage;

/** A value kept outside the engine and known by its identity. */
public interface External extends BaseObject, Value<Object> {
	/** External.prototype */
	BaseObject PROTOTYPE = BaseObject.createObject();

	@Override
	Object baseValue();

	/** @return the identity of the value */
	String getIdentity();

	/** @return the value as a message with a binary content: its attributes, as Content-Type, and
	 *         its bytes */
	BinaryMessage<?> toBinary();
}
