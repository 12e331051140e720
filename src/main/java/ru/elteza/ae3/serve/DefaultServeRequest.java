/*
 * Placeholder request identified only by a verb: it has no attributes, prints any reply sent to it
 * to standard output, and becomes editable by building an empty request with the same verb.
 */
package ru.elteza.ae3.serve;

import java.util.function.Function;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.BaseObject;

final class DefaultServeRequest<T extends UniversalServeRequest<T>> extends AbstractServeRequest<T> {
	private final String verb;

	DefaultServeRequest(final String verb) {
		this.verb = verb;
		this.setResponseTarget(new Function<ReplyAnswer, Boolean>() {

			@Override
			public Boolean apply(final ReplyAnswer o) {
				System.out.println("RESPONSE TO A DEFAULT REQUEST: " + o);
				return null;
			}

			@Override
			public String toString() {
				return "[object DefaultResponseTarget]";
			}
		});
	}

	@Override
	public BaseObject getAttributes() {
		return null;
	}

	public String getEventTypeId() {
		return "AE1/CORE:REQUEST";
	}

	public String getVerb() {
		return this.verb;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T toEditable() {
		return (T) Request.empty(this.getEventTypeId(), this.verb);
	}

	@Override
	public String toString() {
		// The host name is appended, so verb NULL gives "DEF_REQUEST(NULL@" followed by the host
		// name and ")".
		return "DEF_REQUEST(" + this.verb + "@" + Engine.HOST_NAME + ")";
	}
}
