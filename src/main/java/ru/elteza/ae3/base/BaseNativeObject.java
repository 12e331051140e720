package ru.elteza.ae3.base;

/** A plain script object: 'new Object()' or '{}'. */
public class BaseNativeObject extends BaseEditableAbstract implements BaseMapEditable {
	private final BaseObject prototype;

	/** Creates an empty object with Object.prototype */
	public BaseNativeObject() {
		this.prototype = BaseObject.PROTOTYPE;
	}

	/** @param prototype the prototype, may be null */
	public BaseNativeObject(final BaseObject prototype) {
		this.prototype = prototype;
	}

	/** Creates an object with Object.prototype and one property.
	 *
	 * @param key property name
	 * @param value property value */
	public BaseNativeObject(final String key, final String value) {
		this.prototype = BaseObject.PROTOTYPE;
		this.baseDefine(key, value);
	}

	@Override
	public BaseNativeObject putAppend(final String key, final Object value) {
		this.baseDefine(key, Base.forUnknown(value));
		return this;
	}

	@Override
	public BaseObject basePrototype() {
		return this.prototype;
	}
}
