package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;

/** Makes requests; {@link Request} gives its calls to one. */
public abstract class AbstractRequestImpl {
	/** @param identifier the resource
	 * @param verb the verb
	 * @param message not used
	 * @param ownAttributes the attributes
	 * @return a request without content */
	public abstract UniversalServeRequest<?> empty(String identifier, String verb, BaseMessage message, BaseObject ownAttributes);

	/** @param request a request with a binary content only
	 * @param attributes the attributes of the result
	 * @param text the content as text
	 * @return the request with its content also as text */
	public abstract UniversalServeRequest<?> wrapBinaryRequestAsUniversal(BinaryServeRequest<?> request, BaseObject attributes, CharSequence text);
}
