package ru.elteza.ae3.answer;

import ru.elteza.ae3.flow.CharacterMessage;

/** A reply with a text content, changing in place.
 * @param <T> the type the setters return */
public interface CharacterReplyAnswer<T> extends ReplyAnswerEditable<T>, CharacterMessage<T> {
	@Override
	UniversalReplyAnswer<?> toBinary();
}
