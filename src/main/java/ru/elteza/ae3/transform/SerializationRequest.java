package ru.elteza.ae3.transform;

import ru.elteza.ae3.binary.TransferCollector;

/** An object to write as bytes, and where. */
public interface SerializationRequest {
	/** @return the content types the result may have, null for any */
	String[] getAcceptTypes();

	/** @return the object */
	Object getObject();

	/** @return the class of the object */
	Class<?> getObjectClass();

	/** @param contentType the content type of the result
	 * @return where to write the bytes; null or {@link TransferCollector#NUL_COLLECTOR} when only
	 *         the type is asked */
	TransferCollector setResultType(String contentType);
}
