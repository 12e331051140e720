/*
 * Plugs a pooling stage into a ServeRequest flow. wrapTarget wraps the downstream target in a
 * TargetNormal built from three parameters: limit, queue and timeout. wrapSource and produce hand
 * the same request straight back and only tag it in debug mode. The static arrays declare that the
 * stage takes and yields ServeRequest and is listed under the POOL variety.
 */
package ru.elteza.ae3.flow.pooling;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.serve.ServeRequest;

public final class FactoryPooling implements ObjectFactory<ServeRequest, ServeRequest> {

	private static final Class<?>[] TARGETS = new Class<?>[]{
			ServeRequest.class
	};

	private static final Class<?>[] SOURCES = new Class<?>[]{
			ServeRequest.class
	};

	private static final String[] VARIETY = new String[]{
			"POOL"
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

		// 16 is the fallback handed to Convert.MapEntry.toInt for the limit.
		final int limit = Convert.MapEntry.toInt(parameters, "limit", 16);
		// The default queue size is limit*8 clamped into 64..256: limit 16 gives 128, limit 4
		// gives 32 raised to 64, and limit 40 gives 320 capped to 256.
		final int capacity = Convert.MapEntry.toInt(parameters, "queue", Math.min(256, Math.max(64, limit * 8)));
		// 30000L is the fallback period handed to Convert.MapEntry.toPeriod.
		final long timeout = Convert.MapEntry.toPeriod(parameters, "timeout", 30000L);

		return new TargetNormal(target, limit, capacity, timeout);
	}

	@Override
	public final ObjectSource<ServeRequest> wrapSource(
			final String variant,
			final BaseObject parameters,
			final ServeRequest query) {

		// In debug mode the request records that it passed through this stage; produce adds the
		// same tag.
		if (Report.MODE_DEBUG) {
			query.addAttribute("X-Debug-Via", "POOL");
		}

		// next() returns the same request on every call and never returns null.
		return new ObjectSource<>() {

			@Override
			public ServeRequest next() {

				return query;
			}

			@Override
			public String toString() {

				return "[object PoolSource]";
			}
		};
	}

	@Override
	public final ServeRequest produce(final String variant, final BaseObject parameters, final ServeRequest query) {

		if (Report.MODE_DEBUG) {
			query.addAttribute("X-Debug-Via", "POOL");
		}
		return query;
	}

	public final Class<?>[] sources() {

		return FactoryPooling.SOURCES;
	}

	public final Class<?>[] targets() {

		return FactoryPooling.TARGETS;
	}

	public final String[] variety() {

		return FactoryPooling.VARIETY;
	}
}
