package ru.elteza.ae3.ecma.object;

import ru.elteza.ae3.base.BaseObject;

/** Installs Object: the constructor with its static methods, and Object.prototype. */
public final class ImplBaseGlobalObject {
	/** Installs Object on the global object given; once, Object must be undefined there.
	 *
	 * @param global the global object */
	public static void initialize(final BaseObject global) {
		final BaseObject constructor = new BaseFunctionObjectConstructor();
		constructor.baseDefine("prototype", BaseObject.PROTOTYPE, (short) 0);
		constructor.baseDefine("assign", new BaseFunctionObjectAssign(), (short) 0);
		constructor.baseDefine("create", new BaseFunctionObjectCreate(), (short) 0);
		constructor.baseDefine("defineProperties", new BaseFunctionObjectDefineProperties(), (short) 0);
		constructor.baseDefine("defineProperty", new BaseFunctionObjectDefineProperty(), (short) 0);
		constructor.baseDefine("entries", new BaseFunctionObjectEntries(), (short) 0);
		constructor.baseDefine("isExtensible", new BaseFunctionObjectIsExtensible(), (short) 0);
		constructor.baseDefine("keys", new BaseFunctionObjectKeys(), (short) 0);
		constructor.baseDefine("values", new BaseFunctionObjectValues(), (short) 0);
		BaseObject.PROTOTYPE.baseDefine("constructor", constructor, (short) 0);
		assert global.baseGet("Object", BaseObject.UNDEFINED) == BaseObject.UNDEFINED : "Must be UNDEFINED!";
		global.baseDefine("Object", constructor, (short) 0);
	}

	private ImplBaseGlobalObject() {
		// static
	}
}
