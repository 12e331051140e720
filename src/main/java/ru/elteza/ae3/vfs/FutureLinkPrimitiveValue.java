package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The primitive value of a link that is still being read; the default when there is no link. */
final class FutureLinkPrimitiveValue<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> extends FutureLinkValue<O, R, A> {

	private final BaseObject defaultValue;

	FutureLinkPrimitiveValue(final FutureValue<R> future, final BaseObject defaultValue) {

		super(null, future);
		this.defaultValue = defaultValue;
	}

	@Override
	BaseObject resolve(final R reference) {

		if (reference == null) {
			return this.defaultValue == null
				? BaseObject.UNDEFINED
				: this.defaultValue;
		}
		return Base.forUnknown(reference.getTarget().getPrimitiveValue());
	}
}
