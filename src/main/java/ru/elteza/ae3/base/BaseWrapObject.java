package ru.elteza.ae3.base;

/** An object made with Object.create from a prototype that is not a plain map. */
public final class BaseWrapObject extends BaseEditableAbstract implements BaseMapEditable {
	private final BaseObject parent;

	/** @param parent the prototype */
	public BaseWrapObject(final BaseObject parent) {
		this.parent = parent;
	}

	@Override
	public BaseObject basePrototype() {
		return this.parent;
	}
}
