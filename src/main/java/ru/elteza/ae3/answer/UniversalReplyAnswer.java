package ru.elteza.ae3.answer;

/** A reply whose content is both binary and text.
 * @param <T> the type the setters return */
public interface UniversalReplyAnswer<T> extends BinaryReplyAnswer<T>, CharacterReplyAnswer<T> {
	@Override
	UniversalReplyAnswer<?> toBinary();

	@Override
	UniversalReplyAnswer<?> toCharacter();
}
