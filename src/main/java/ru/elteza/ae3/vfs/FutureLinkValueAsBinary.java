/*
 * Gives the content of a pending link as binary. baseValue takes the reference from the future and
 * converts the target by its kind: binary comes from the store as it is, while a primitive or text
 * is encoded as the UTF-8 bytes of its string form. Nothing is cached, so each call reads again.
 */
package ru.elteza.ae3.vfs;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.FutureValue;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.vfs.ars.ArsArray;
import ru.elteza.ae3.vfs.ars.ArsInterface;
import ru.elteza.ae3.vfs.ars.ArsRecord;
import ru.elteza.ae3.vfs.ars.ArsReference;

/** The content of a link that is still being read, as binary. */
final class FutureLinkValueAsBinary<O extends ArsRecord, R extends ArsReference<O>, A extends ArsArray<R>> implements Value<TransferCopier> {

	private final ArsInterface<O, R, A> storage;

	private final FutureValue<R> future;

	FutureLinkValueAsBinary(final ArsInterface<O, R, A> storage, final FutureValue<R> future) {

		this.storage = storage;
		this.future = future;
	}

	@Override
	public TransferCopier baseValue() {

		final R reference = this.future.baseValue();
		final O target = reference == null
			? null
			: reference.getTarget();
		// A missing reference or a NULL target gives NULL.
		if (target == null) {
			return null;
		}
		if (target.isBinary()) {
			return this.storage.getBinary(target).baseValue();
		}
		if (target.isPrimitive()) {
			// String.valueOf turns 42 into "42", which is encoded as two bytes, and turns a NULL
			// value into "null".
			return Transfer.createCopierUtf8(String.valueOf(target.getPrimitiveValue()));
		}
		if (target.isCharacter()) {
			return Transfer.createCopierUtf8(this.storage.getText(target).baseValue());
		}
		// A record of no known kind throws.
		throw new IllegalArgumentException("Don't know how to materialize, record: " + target);
	}
}
