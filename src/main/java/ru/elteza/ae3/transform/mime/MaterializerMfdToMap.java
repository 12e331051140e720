/*
 * Turns a multipart/form-data body into a map from field name to value. Parsing is left to
 * MaterializerMfdToRequests.matQueries, which returns one message per part. Each part is then read
 * for its Content-Disposition name, its filename and its Content-Type. Plain-text fields without a
 * filename are converted to String. All other parts are stored as the message itself, so callers
 * can read headers and bytes. Repeated names are gathered by addToMap into a MultipleList, in the
 * order the parts appear.
 */
package ru.elteza.ae3.transform.mime;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.help.Create;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.transform.Transform;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

/** Turns a multipart/form-data body into a map of field names to values or parts.
 *
 * @see TransformMaterializerSimple
 * @see MaterializerMfdToRequests
 * @see Map */
public final class MaterializerMfdToMap
		extends
		TransformMaterializerSimple<Map<String, Object>> {

	/** Repeated names are collected into a MultipleList. */
	private static final void addToMap(final Map<String, Object> map, final String name, final Object o) {

		// Example: adding "a"→"x" stores "x" as is. Adding "a"→"y" then replaces it with a
		// MultipleList [x, y], and a third "a"→"z" is appended to that list. Values inside lists
		// are wrapped with Base.forUnknown, whereas a single value is stored unwrapped.
		final Object prev = map.get(name);
		if (prev == null) {
			map.put(name, o);
			return;
		}
		if (prev instanceof MultipleList) {
			final MultipleList list = (MultipleList) prev;
			list.add(Base.forUnknown(o));
			return;
		}
		final List<Object> list = new MultipleList();
		list.add(Base.forUnknown(prev));
		list.add(Base.forUnknown(o));
		map.put(name, list);
		return;
	}

	/** @param index
	 * @param contentType
	 * @param data
	 * @param attributes
	 * @return result
	 * @throws IOException */
	protected static Map<String, Object> matMap(
			final int index,
			final String contentType,
			final TransferBuffer data,
			final BaseObject attributes) throws IOException {

		final ReportReceiver log = Protocol.LOG;

		if (Report.MODE_DEBUG) {
			log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "entered, index="
					+ index
					+ ", type="
					+ contentType
					+ ", attributes="
					+ attributes);
		}

		// Each part arrives as a message with its own headers. A null body yields an empty array.
		final BaseMessage[] queries = MaterializerMfdToRequests.matQueries(index, contentType, data, attributes);

		{
			if (Report.MODE_DEBUG) {
				log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "[" + index
						+ "] QueryToMap started, query count="
						+ (queries == null
								? "NULL"
								: Integer.toString(queries.length)));
			}
			if (queries == null || queries.length == 0) {
				if (Report.MODE_DEBUG) {
					log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
							+ index
							+ "] zero length - exiting with an empty map as result!");
				}
				// When there are no parts, an empty map from Collections.emptyMap is returned,
				// which cannot be modified.
				return Collections.emptyMap();
			}
			final Map<String, Object> result = Create.treeMap();
			if (Report.MODE_DEBUG) {
				log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "[" + index + "], tempMap=" + result);
			}
			{
				try {
					for (int i = 0; i < queries.length; ++i) {
						final BaseMessage currentQuery = queries[i];
						if (Report.MODE_DEBUG) {
							log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
									+ index
									+ "], NEXT QUERY, query="
									+ currentQuery);
						}
						// Null entries are skipped without affecting the entries around them.
						if (currentQuery == null) {
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
										+ index
										+ "], ZERO QUERY (entry #"
										+ i
										+ ") - skipping!");
							}
							continue;
						}
						final String name = Message.subAttributeValue(currentQuery, "Content-Disposition", "name", null);
						if (Report.MODE_DEBUG) {
							log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
									+ index
									+ "], RETRIEVING ENTRY NAME, name="
									+ name
									+ ", attribute="
									+ currentQuery.getAttributes().baseGet("Content-Disposition", BaseObject.UNDEFINED)
									+ ", keys="
									+ currentQuery.getAttributes());
						}
						// A part without a name in Content-Disposition cannot be keyed, so it is
						// dropped.
						if (name == null) {
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
										+ index
										+ "], no name found (entry #"
										+ i
										+ ") - skipping!");
							}
							continue;
						}
						// A missing filename becomes "", and trimming makes a blank filename count
						// as none. A missing Content-Type counts as text/plain.
						final String fileName = Message.subAttributeValue(currentQuery, "Content-Disposition", "filename", "").trim();
						final String fileContentType = Message.cleanAttributeValue(currentQuery, "Content-Type", "text/plain");
						if (Report.MODE_DEBUG) {
							log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
									+ index
									+ "], contentType="
									+ fileContentType);
						}
						// Example: a part with filename="a.txt" and type text/plain has a
						// non-empty filename, so the whole message is stored. A part with no
						// filename and type text/plain is turned into a String instead.
						if (fileName.length() != 0 || !fileContentType.equals("text/plain")) {
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
										+ index
										+ "], name="
										+ name
										+ ", not a text - just adding to a result map.");
							}
							MaterializerMfdToMap.addToMap(result, name, currentQuery);
						} else {
							if (Report.MODE_DEBUG) {
								log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
										+ index
										+ "], Type is test, trying materialization to a String.class...");
							}
							// The part's bytes are converted with its own attributes, so its
							// headers are available to the String conversion.
							final String value = Transform.materialize(
									String.class,
									fileContentType,
									currentQuery.getAttributes(),
									currentQuery.toBinary().getBinary());
							// A field whose conversion gives null is left out of the map entirely.
							if (value == null) {
								if (Report.MODE_DEBUG) {
									log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "[" + index + "], value is NULL - skipping!");
								}
								continue;
							}
							// Both branches add the same value. The 128-character limit only
							// decides whether the debug log shows the value or just its length.
							if (value.length() < 128) {
								if (Report.MODE_DEBUG) {
									log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
											+ index
											+ "], name="
											+ name
											+ ", resultValue="
											+ value);
								}
								MaterializerMfdToMap.addToMap(result, name, value);
							} else {
								if (Report.MODE_DEBUG) {
									log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "["
											+ index
											+ "], name="
											+ name
											+ ", resultValue.length="
											+ value.length());
								}
								MaterializerMfdToMap.addToMap(result, name, value);
							}

						}
					}
				} catch (final Throwable t) {
					// The stack trace is printed and the same throwable is rethrown unchanged.
					t.printStackTrace();
					throw t;
				}
			}
			if (Report.MODE_DEBUG) {
				log.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "[" + index + "], QueryToMap finished, Map<?,?> size=" + result.size());
			}
			return result;
		}
	}

	public MaterializerMfdToMap() {

		super("multipart/form-data", Map.class);
	}

	@Override
	public Map<String, Object> materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes)
			throws IOException {

		if (Report.MODE_DEBUG) {
			Protocol.LOG.event("PROTOCOL/MIME/MAT_MFD_MAP", "DEBUG", "materialize() request");
		}
		// The shared request counter is bumped and its new value is passed as the log index.
		return MaterializerMfdToMap.matMap(++Protocol.stRequests, contentType, buffer, attributes);
	}
}
