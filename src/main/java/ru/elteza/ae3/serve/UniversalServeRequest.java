package ru.elteza.ae3.serve;

/** A request whose content is both binary and text.
 * @param <T> the type the setters return */
public interface UniversalServeRequest<T> extends BinaryServeRequest<T>, CharacterServeRequest<T> {
	// both
}
