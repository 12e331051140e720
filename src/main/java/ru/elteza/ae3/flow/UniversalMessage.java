package ru.elteza.ae3.flow;

/** A message whose content is both binary and text.
 * @param <T> the type the setters return */
public interface UniversalMessage<T extends UniversalMessage<?>> extends BinaryMessage<T>, CharacterMessage<T> {
	// both
}
