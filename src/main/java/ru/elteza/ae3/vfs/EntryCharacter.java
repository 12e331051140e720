package ru.elteza.ae3.vfs;

import ru.elteza.ae3.common.Value;

/** An entry with text content. */
public interface EntryCharacter extends Entry {
	/** @return the length of the content in characters */
	long getCharacterContentLength();

	/** @return the content */
	CharSequence getText();

	/** @return the content, may be still coming */
	Value<? extends CharSequence> getTextContent();
}
