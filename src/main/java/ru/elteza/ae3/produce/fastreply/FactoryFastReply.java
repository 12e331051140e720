/*
 * Registers a FASTREPLY stage for ServeRequest flows built around TargetFastReply.fastReplyHandle.
 * wrapTarget wraps the downstream target in TargetFastReply. wrapSource and produce first offer
 * the request to fastReplyHandle. When it returns true they return ObjectSource.NUL_SOURCE or null
 * instead of passing the request on.
 */
package ru.elteza.ae3.produce.fastreply;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.flow.fastreply.TargetFastReply;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.ae3.serve.ServeRequest;

public final class FactoryFastReply implements ObjectFactory<ServeRequest, ServeRequest> {

	private static final Class<?>[] TARGETS = new Class<?>[]{
			ServeRequest.class
	};

	private static final Class<?>[] SOURCES = new Class<?>[]{
			ServeRequest.class
	};

	private static final String[] VARIETY = new String[]{
			"FASTREPLY"
	};

	public final boolean accepts(final String variant, final BaseObject parameters, final Class<?> source) {

		// Every variant, parameter set and source class is accepted.
		return true;
	}

	public final ObjectTarget<ServeRequest> wrapTarget(
			final String variant,
			final BaseObject parameters,
			final Class<?> source,
			final ObjectTarget<ServeRequest> target) {

		return new TargetFastReply(target);
	}

	@Override
	public final ObjectSource<ServeRequest> wrapSource(
			final String variant,
			final BaseObject parameters,
			final ServeRequest query) {

		// A true result means fastReplyHandle took the request, so the caller gets the shared
		// NUL_SOURCE instead of a source that yields it.
		if (TargetFastReply.fastReplyHandle(query)) {
			return Convert.Any.toAny(ObjectSource.NUL_SOURCE);
		}
		// Otherwise the request is passed on unchanged, and next() returns it on every call.
		return new ObjectSource<>() {

			@Override
			public ServeRequest next() {

				return query;
			}

			@Override
			public String toString() {

				return "[object FastReplySource]";
			}
		};
	}

	@Override
	public final ServeRequest produce(final String variant, final BaseObject parameters, final ServeRequest query) {

		// A null return stands for a request taken by the fast-reply path; any other request is
		// returned as it came.
		return TargetFastReply.fastReplyHandle(query)
				? null
				: query;
	}

	public final Class<?>[] sources() {

		return FactoryFastReply.SOURCES;
	}

	public final Class<?>[] targets() {

		return FactoryFastReply.TARGETS;
	}

	public final String[] variety() {

		return FactoryFastReply.VARIETY;
	}
}
