/*
 * Registers a MODIFY stage that writes attributes taken from the stage parameters into a
 * ServeRequest. extractReplacements reads the "attribute" parameter into an array of key/value
 * entries with no duplicate keys. That parameter is either one object or an array of objects, each
 * with key and value. wrapSource and produce apply those entries with setAttribute before passing
 * the request on. wrapTarget hands them to TargetFilterQueryModifier, which wraps the downstream
 * target. The entries are extracted from the parameters again on every call.
 */
package ru.elteza.ae3.produce.modifier;

import java.util.Map;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseArray;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.help.Create;
import ru.elteza.ae3.produce.ObjectFactory;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.serve.ServeRequest;

public final class FactoryModifier implements ObjectFactory<ServeRequest, ServeRequest> {

	private static final Class<?>[] TARGETS = new Class<?>[]{
			ServeRequest.class
	};

	private static final Class<?>[] SOURCES = new Class<?>[]{
			ServeRequest.class
	};

	private static final String[] VARIETY = new String[]{
			"MODIFY"
	};

	/**
	 * Keys are trimmed, entries with an empty key are dropped, and a later entry with the same key
	 * replaces an earlier one in the map. Example: [{key:" a ", value:1}, {key:"", value:2},
	 * {key:"a", value:3}] yields the single entry a=3.
	 */
	@SuppressWarnings("unchecked")
	private static final Map.Entry<String, BaseObject>[] extractReplacements(final BaseObject parameters) {

		final BaseObject replacements = parameters
				.baseGet("attribute", BaseObject.UNDEFINED);
		assert replacements != null : "NULL java value";
		// A primitive "attribute" value yields an empty array, so callers apply no replacements.
		if (replacements.baseIsPrimitive()) {
			return (Map.Entry<String, BaseObject>[])Convert.Array.toAny(new Map.Entry<?, ?>[0]);
		}
		final Map<String, BaseObject> result = Create.treeMap();
		// When baseArray() is non-null, each element is read as a {key, value} object; otherwise
		// the value itself is treated as one such object.
		final BaseArray array = replacements.baseArray();
		if (array != null) {
			final int length = array.length();
			for (int i = 0; i < length; ++i) {
				final BaseObject item = array.baseGet(i, BaseObject.UNDEFINED);
				// A missing key becomes "", and trimming makes keys that are only whitespace
				// empty, so the length check below skips them.
				final String key = Base.getString(item, "key", "").trim();
				// A missing value defaults to UNDEFINED and is still stored when the key is
				// non-empty.
				final BaseObject value = item.baseGet("value", BaseObject.UNDEFINED);
				assert value != null : "NULL java value";
				if (key.length() > 0) {
					result.put(key, value);
				}
			}
		} else {
			final String key = Base.getString(replacements, "key", "").trim();
			final BaseObject value = replacements.baseGet("value", BaseObject.UNDEFINED);
			assert value != null : "NULL java value";
			if (key.length() > 0) {
				result.put(key, value);
			}
		}
		// The map entries are copied into an array, in the map's iteration order.
		return (Map.Entry<String, BaseObject>[])Convert.Array.toAny(result.entrySet().toArray(new Map.Entry[result.size()]));
	}

	public final boolean accepts(final String variant, final BaseObject parameters, final Class<?> source) {

		return true;
	}

	public final ObjectTarget<ServeRequest> wrapTarget(
			final String variant,
			final BaseObject parameters,
			final Class<?> source,
			final ObjectTarget<ServeRequest> target) {

		// The replacements are extracted once here and passed to the wrapping target.
		return new TargetFilterQueryModifier(target, FactoryModifier
				.extractReplacements(parameters));
	}

	@Override
	public final ObjectSource<ServeRequest> wrapSource(
			final String variant,
			final BaseObject parameters,
			final ServeRequest query) {

		{
			final Map.Entry<String, BaseObject>[] attributes;
			// Each extracted entry is written to the request with setAttribute before any source
			// is built around it.
			int i, length = (attributes = FactoryModifier.extractReplacements(parameters)).length;
			for (i = 0; i < length; ++i) {
				final Map.Entry<String, BaseObject> attribute = attributes[i];
				query.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		// The debug tag is added with addAttribute after the replacements have been applied.
		if (Report.MODE_DEBUG) {
			query.addAttribute("X-Debug-Via", "MODIFY");
		}
		// next() returns the same modified request on every call.
		return new ObjectSource<>() {

			@Override
			public ServeRequest next() {

				return query;
			}

			@Override
			public String toString() {

				return "[object ModifierSource]";
			}
		};
	}

	@Override
	public final ServeRequest produce(final String variant, final BaseObject parameters, final ServeRequest query) {

		{
			final Map.Entry<String, BaseObject>[] attributes;
			// The same replacements as in wrapSource, but the modified request is returned
			// directly.
			for (int i = 0, length = (attributes = FactoryModifier.extractReplacements(parameters)).length; i < length; ++i) {
				final Map.Entry<String, BaseObject> attribute = attributes[i];
				query.setAttribute(attribute.getKey(), attribute.getValue());
			}
		}
		if (Report.MODE_DEBUG) {
			query.addAttribute("X-Debug-Via", "MODIFY");
		}
		return query;
	}

	public final Class<?>[] sources() {

		return FactoryModifier.SOURCES;
	}

	public final Class<?>[] targets() {

		return FactoryModifier.TARGETS;
	}

	public final String[] variety() {

		return FactoryModifier.VARIETY;
	}
}
