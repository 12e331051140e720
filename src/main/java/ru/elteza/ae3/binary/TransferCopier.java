package ru.elteza.ae3.binary;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.common.Value;

/** Binary data that can be read again and again: each read gets a new buffer or stream. A script
 * value of its own, of the prototype {@link #PROTOTYPE}. */
public interface TransferCopier extends BaseObject, Value<TransferCopier> {
	/** The prototype of the binary values */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	/** No bytes */
	TransferCopier NUL_COPIER = new WrapCopier(new byte[0]);

	@Override
	default BaseObject basePrototype() {
		return TransferCopier.PROTOTYPE;
	}

	@Override
	default TransferCopier baseValue() {
		return this;
	}

	/** @return a new digest, given all the bytes */
	default MessageDigest getMessageDigest() {
		final MessageDigest digest = Engine.getMessageDigestInstance();
		try (final InputStream stream = this.nextInputStream()) {
			final byte[] buffer = new byte[Transfer.BUFFER_MEDIUM];
			for (int read; (read = stream.read(buffer)) != -1;) {
				digest.update(buffer, 0, read);
			}
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		return digest;
	}

	/** @return the number of bytes */
	long length();

	/** @return a new buffer of all the bytes */
	TransferBuffer nextCopy();

	/** @return all the bytes */
	default byte[] nextDirectArray() {
		return this.nextCopy().toDirectArray();
	}

	/** @return a new stream of all the bytes */
	default InputStream nextInputStream() {
		return this.nextCopy().toInputStream();
	}

	/** @return the bytes as UTF-8 text */
	default String toStringUtf8() {
		return new String(this.nextDirectArray(), StandardCharsets.UTF_8);
	}
}
