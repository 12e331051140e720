/*
 * Gives the content of a pending link as text. baseValue takes the reference from the future and
 * converts the target by its kind: text comes from the store, a primitive goes through its base
 * string form, and binary is decoded as UTF-8. With no target it returns the default given at
 * construction.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The content of a link that is still being read, as text; the default when there is no link. */
final class FutureLinkValueAsText<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> implements Value<CharSequence> {

	private final ArsInterface<O, R, A> storage;

	private final FutureValue<R> future;

	private final CharSequence defaultValue;

	FutureLinkValueAsText(final ArsInterface<O, R, A> storage, final FutureValue<R> future, final CharSequence defaultValue) {

		this.storage = storage;
		this.future = future;
		this.defaultValue = defaultValue;
	}

	@Override
	public CharSequence baseValue() {

		final R reference = this.future.baseValue();
		final O target = reference == null
			? null
			: reference.getTarget();
		// A missing link and an unstored reference (NULL target) both give the default, which may
		// itself be NULL.
		if (target == null) {
			return this.defaultValue;
		}
		// Text is checked first here, while the binary view checks binary first, so each view
		// takes its own kind straight from the store.
		if (target.isCharacter()) {
			return this.storage.getText(target).baseValue();
		}
		if (target.isPrimitive()) {
			return Base.forUnknown(target.getPrimitiveValue()).baseToJavaString();
		}
		if (target.isBinary()) {
			return this.storage.getBinary(target).baseValue().toStringUtf8();
		}
		// A record that is not text, primitive or binary throws.
		throw new IllegalArgumentException("Don't know how to materialize, record: " + target);
	}
}
