package ru.elteza.ae3.base;

/** A message that changes in place: its setters return the message itself.
 * @param <T> the type the setters return */
public interface BaseMessageEditable<T> extends BaseMessage<T> {
	// a mark
}
