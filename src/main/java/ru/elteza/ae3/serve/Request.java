package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.exec.ExecProcess;

/** Makes requests. */
public final class Request {
	private static final AbstractRequestImpl IMPL = new ImplementRequest();

	/** @param identifier the resource
	 * @param verb the verb
	 * @return a request without content */
	public static UniversalServeRequest<?> empty(final String identifier, final String verb) {
		return Request.IMPL.empty(identifier, verb, null, null);
	}

	/** @param ctx the process to call in
	 * @param handler an object with a method 'handle'
	 * @param context the argument of 'handle', as the request
	 * @return what 'handle' returns, or the reply of an {@link ru.elteza.ae3.answer.AbstractReplyException} it throws
	 * @throws Exception what else 'handle' throws */
	public static BaseObject queryHandler(final ExecProcess ctx, final BaseObject handler, final BaseObject context) throws Exception {
		return Request.IMPL.queryHandler(ctx, handler, context);
	}

	/** @param request a request with a binary content only
	 * @param attributes the attributes of the result
	 * @param text the content as text
	 * @return the request with its content also as text */
	public static UniversalServeRequest<?> wrapBinaryRequestAsUniversal(final BinaryServeRequest<?> request, final BaseObject attributes, final CharSequence text) {
		return Request.IMPL.wrapBinaryRequestAsUniversal(request, attributes, text);
	}

	private Request() {
		// static
	}
}
