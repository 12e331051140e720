/*
 * Acts as a BaseObject for a link whose reference comes from a future: every BaseObject method
 * forwards to a value that is resolved on first use and then kept. resolve maps the target record
 * to a base value by its kind, taking a primitive directly and text or binary content through the
 * store. Subclasses override resolve to change that mapping, as the primitive variant does to
 * supply a default.
 */
package ru.elteza.ae3.vfs;

import java.util.Iterator;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BasePrimitive;
import ru.elteza.ae3.base.BasePrimitiveBoolean;
import ru.elteza.ae3.base.BaseProperty;
import ru.elteza.ae3.base.ToPrimitiveHint;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The value of a link that is still being read: acts as the value once it is there. */
class FutureLinkValue<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> implements BaseObject {

	private final ArsInterface<O, R, A> storage;

	private final FutureValue<R> future;

	/**
	 * The resolved value, kept after the first resolve so that the future and the store are read
	 * only once per object.
	 */
	private BaseObject value;

	FutureLinkValue(final ArsInterface<O, R, A> storage, final FutureValue<R> future) {

		this.storage = storage;
		this.future = future;
	}

	@Override
	public String baseClass() {

		return this.value().baseClass();
	}

	@Override
	public BaseProperty baseGetOwnProperty(final String name) {

		return this.value().baseGetOwnProperty(name);
	}

	@Override
	public Iterator<String> baseKeysOwn() {

		return this.value().baseKeysOwn();
	}

	@Override
	public BaseObject basePrototype() {

		return this.value().basePrototype();
	}

	@Override
	public BasePrimitiveBoolean baseToBoolean() {

		return this.value().baseToBoolean();
	}

	@Override
	public BasePrimitive<?> baseToPrimitive(final ToPrimitiveHint hint) {

		return this.value().baseToPrimitive(hint);
	}

	@Override
	public Object baseValue() {

		return this.value().baseValue();
	}

	/** @param reference the link read, NULL when there is none
	 * @return the value of the link */
	BaseObject resolve(final R reference) {

		// A missing reference and a reference without a target (one that isn't stored) both
		// resolve to UNDEFINED.
		final O target = reference == null
			? null
			: reference.getTarget();
		if (target == null) {
			return BaseObject.UNDEFINED;
		}
		// The checks run primitive, then text, then binary; a record of none of these kinds
		// throws.
		if (target.isPrimitive()) {
			return Base.forUnknown(target.getPrimitiveValue());
		}
		if (target.isCharacter()) {
			return Base.forUnknown(this.storage.getText(target).baseValue());
		}
		if (target.isBinary()) {
			return Base.forUnknown(this.storage.getBinary(target).baseValue());
		}
		throw new IllegalArgumentException("Don't know how to materialize, record: " + target);
	}

	@Override
	public String toString() {

		return String.valueOf(this.value());
	}

	/**
	 * Called by every forwarding method, so the first of them to run triggers the resolve, and
	 * later calls reuse the stored result.
	 */
	private BaseObject value() {

		if (this.value == null) {
			this.value = this.resolve(this.future.baseValue());
		}
		return this.value;
	}
}
