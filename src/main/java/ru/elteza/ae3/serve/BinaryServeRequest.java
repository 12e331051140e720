package ru.elteza.ae3.serve;

import ru.elteza.ae3.flow.BinaryMessage;

/** A request with a binary content.
 * @param <T> the type the setters return */
public interface BinaryServeRequest<T> extends ServeRequest<T>, BinaryMessage<T> {
	// both
}
