package ru.elteza.ae3.base;

import ru.elteza.ae3.exec.ExecCallable;

/** A function: an object that can be called. */
public interface BaseFunction extends BaseObject, ExecCallable {
	/** Function.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	@Override
	default BaseFunction baseCall() {
		return this;
	}

	@Override
	default String baseClass() {
		return "Function";
	}

	/** Any function can make objects with 'new'. */
	@Override
	default BaseFunction baseConstruct() {
		return this;
	}

	/** @return the prototype of the objects that 'new' with this function creates */
	default BaseObject baseConstructPrototype() {
		final BaseObject prototype = this.baseGet("prototype", BaseObject.UNDEFINED);
		return prototype.baseIsPrimitive()
			? BaseObject.PROTOTYPE
			: prototype;
	}

	/** @param value any value
	 * @return true when it was made by this function: 'instanceof' */
	default boolean baseHasInstance(final BaseObject value) {
		final BaseObject prototype = this.baseConstructPrototype();
		for (BaseObject object = value.basePrototype(); object != null; object = object.basePrototype()) {
			if (object == prototype) {
				return true;
			}
		}
		return false;
	}
}
