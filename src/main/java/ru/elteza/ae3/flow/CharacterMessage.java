package ru.elteza.ae3.flow;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.common.Value;

/** A message with a text content.
 * @param <T> the type the setters return */
public interface CharacterMessage<T> extends BaseMessage<T> {
	/** @return the number of characters of the content */
	long getCharacterContentLength();

	/** @return the content */
	CharSequence getText();

	/** @return the content, as a value */
	Value<? extends CharSequence> getTextContent();
}
