package ru.elteza.ae3.transform;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;

/** Makes an object of bytes of a content type.
 * @param <T> the type of the objects */
public abstract class TransformMaterializer<T> {
	/** @param contentType the content type, without parameters
	 * @param attributes the attributes of the bytes
	 * @return true when it makes an object of such bytes: when the content type is one of
	 *         {@link #variety()}, or that is null */
	public boolean canMaterialize(final String contentType, final BaseObject attributes) {
		final String[] variety = this.variety();
		if (variety == null) {
			return true;
		}
		for (final String type : variety) {
			if (type.equalsIgnoreCase(contentType)) {
				return true;
			}
		}
		return false;
	}

	/** @param contentType the content type, without parameters
	 * @param buffer the bytes
	 * @param attributes the attributes of the bytes, as Content-Type with its parameters
	 * @return the object
	 * @throws IOException when the bytes cannot be read */
	protected abstract T materialize(String contentType, TransferBuffer buffer, BaseObject attributes) throws IOException;

	/** @return the classes of the objects it makes */
	public abstract Class<?>[] targets();

	/** @return the content types it reads, null for any */
	public abstract String[] variety();
}
