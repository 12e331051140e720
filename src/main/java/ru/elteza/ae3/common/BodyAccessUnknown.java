package ru.elteza.ae3.common;

import ru.elteza.ae3.flow.BinaryMessage;

/** A body whose content may be of any kind, to be read as binary. */
public interface BodyAccessUnknown {
	/** @return the body with a binary content: itself, or its content made binary */
	BinaryMessage<?> toBinary();
}
