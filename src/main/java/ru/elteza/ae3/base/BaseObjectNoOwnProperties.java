package ru.elteza.ae3.base;

/** An object that has no own properties: all it has comes from its prototype. */
public interface BaseObjectNoOwnProperties extends BaseObject {
	@Override
	default boolean baseDefine(final String name, final BaseObject value, final short attributes) {
		return false;
	}

	@Override
	default BaseProperty baseGetOwnProperty(final String name) {
		return null;
	}

	@Override
	default boolean baseHasKeysOwn() {
		return false;
	}

	@Override
	default java.util.Iterator<String> baseKeysOwn() {
		return BaseObject.ITERATOR_EMPTY;
	}
}
