package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.serve.ServeRequest;

/** A reply to a request: a message with a code and flags.
 * @param <T> the type the setters return */
public interface ReplyAnswer<T> extends BaseMessage<T> {
	/** @return the code, as 200 */
	int getCode();

	/** @return the flags */
	int getFlags();

	/** @return the protocol and its version: those of the request, MIME/1.1 when it is not a
	 *         server request */
	default String getProtocolVariant() {
		final BaseMessage<?> query = this.getQuery();
		return query instanceof ServeRequest<?>
			? ((ServeRequest<?>) query).getProtocolVariant()
			: "MIME/1.1";
	}

	/** @return the request replied to */
	BaseMessage getQuery();

	/** @param query another request
	 * @return a reply like this one to that request, with a copy of the attributes */
	ReplyAnswer nextClone(BaseMessage query);

	/** @param code the code
	 * @return the reply changed */
	T setCode(int code);

	/** @param flags the flags
	 * @return the reply changed */
	T setFlags(int flags);

	/** @param flags the flags
	 * @return the reply changed */
	T useFlags(int flags);
}
