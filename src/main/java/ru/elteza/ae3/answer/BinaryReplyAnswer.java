package ru.elteza.ae3.answer;

import ru.elteza.ae3.flow.BinaryMessage;

/** A reply with a binary content, changing in place.
 * @param <T> the type the setters return */
public interface BinaryReplyAnswer<T> extends ReplyAnswerEditable<T>, BinaryMessage<T> {
	@Override
	UniversalReplyAnswer<?> toCharacter();
}
