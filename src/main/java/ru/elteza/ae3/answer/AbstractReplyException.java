package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseObject;

/** Thrown to end the handling of a request with a reply. */
public abstract class AbstractReplyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** @return the reply */
	public abstract BaseObject getReply();
}
