package ru.elteza.ae3.serve;

import java.util.function.Function;

import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;

/** A request to a server: a message with a verb and a resource.
 * @param <T> the type the setters return */
public interface ServeRequest<T> extends BaseMessage<T> {
	/** ServeRequest.prototype */
	BaseObject PROTOTYPE = new BaseNativeObject(BaseObject.PROTOTYPE);

	/** @return the protocol and its version, as MIME/1.1 */
	default String getProtocolVariant() {
		return "MIME/1.1";
	}

	/** @return the resource, after the prefix */
	String getResourceIdentifier();

	/** @return the part of the resource the handler was reached by */
	String getResourcePrefix();

	/** @return the function replies to this request are given to, null when there is none; it
	 *         returns whether the connection stays open */
	default Function<ReplyAnswer, Boolean> getResponseTarget() {
		return null;
	}

	/** @return the address the request came from, null when unknown */
	default String getSourceAddress() {
		return null;
	}

	/** @return the resource: prefix and identifier */
	default String getUrl() {
		return this.getResourcePrefix() + this.getResourceIdentifier();
	}

	/** @return the verb, as GET */
	String getVerb();

	/** @return the verb as the client gave it */
	default String getVerbOriginal() {
		return this.getVerb();
	}
}
