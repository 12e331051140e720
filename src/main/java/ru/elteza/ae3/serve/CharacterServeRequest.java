package ru.elteza.ae3.serve;

import ru.elteza.ae3.flow.CharacterMessage;

/** A request with a text content.
 * @param <T> the type the setters return */
public interface CharacterServeRequest<T> extends ServeRequest<T>, CharacterMessage<T> {
	// both
}
