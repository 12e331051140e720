package ru.elteza.ae3.serve;

import ru.elteza.ae3.base.BaseObject;

/** Makes requests. */
public final class Request {
	private static final AbstractRequestImpl IMPL = new ImplementRequest();

	/** @param identifier the resource
	 * @param verb the verb
	 * @return a request without content */
	public static UniversalServeRequest<?> empty(final String identifier, final String verb) {
		return Request.IMPL.empty(identifier, verb, null, null);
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
