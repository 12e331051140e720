package ru.elteza.ae3.transform;

import java.io.IOException;

/** Writes objects as bytes. */
public abstract class AbstractSerializer {
	/** @param request the object and the types asked for
	 * @return true when it writes the object */
	public abstract boolean canSerialize(SerializationRequest request);

	/** @param request the object and where to write it
	 * @return true when written
	 * @throws IOException when the bytes cannot be written */
	public abstract boolean serialize(SerializationRequest request) throws IOException;
}
