package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;

/** Makes requests; {@link Request} gives its calls to one. */
public abstract class AbstractRequestImpl {
	/** @param identifier the resource
	 * @param verb the verb
	 * @param message not used
	 * @param ownAttributes the attributes
	 * @return a request without content */
	public abstract UniversalServeRequest<?> empty(String identifier, String verb, BaseMessage message, BaseObject ownAttributes);

	/** @param ctx the process to call in
	 * @param handler an object with a method 'handle'
	 * @param context the argument of 'handle'
	 * @return what 'handle' returns, or the reply it throws
	 * @throws Exception what else 'handle' throws */
	public abstract BaseObject queryHandler(ExecProcess ctx, BaseObject handler, BaseObject context) throws Exception;

	/** @param request a request with a binary content only
	 * @param attributes the attributes of the result
	 * @param text the content as text
	 * @return the request with its content also as text */
	public abstract UniversalServeRequest<?> wrapBinaryRequestAsUniversal(BinaryServeRequest<?> request, BaseObject attributes, CharSequence text);
}
