package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessageEditable;

/** A reply that changes in place.
 * @param <T> the type the setters return */
public interface ReplyAnswerEditable<T> extends ReplyAnswer<T>, BaseMessageEditable<T> {
	// a mark
}
