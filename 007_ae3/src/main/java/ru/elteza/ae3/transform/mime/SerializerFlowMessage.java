/*
 * Serializes a BaseMessage as a complete MIME message of type protocol/mime-message. serialize
 * tidies the message's attributes, cutting a path in Content-Disposition down to a bare file name
 * and deleting transport headers. It then hands the message to Protocol.render without connection
 * handling, so no Connection, chunking or range headers are added.
 */
package ru.elteza.ae3.transform.mime;

import java.io.IOException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.transform.AbstractSerializer;
import ru.elteza.ae3.transform.SerializationRequest;

public class SerializerFlowMessage extends AbstractSerializer {

	/**
	 * Connection-level and caching headers deleted before rendering; Date is removed here, but
	 * Protocol.addHeaders sets it again to the current time.
	 */
	private static final String[] REMOVE_HEADERS = new String[] {
			"Transfer-Encoding",
			"Connection",
			"Keep-Alive",
			"Accept-Ranges",
			"Cache-Control",
			"Date",
			"Expires",
			"Final",
			"Transfer-Class",
			"maxage", };

	/**
	 * Strips a path, checking backslash before slash: "C:\dir\a.txt" gives "a.txt", while "a\b/c"
	 * gives "b/c". Null or empty input yields null.
	 */
	private static final String contentName(final Object value) {

		if (value == null) {
			return null;
		}
		final String string = value.toString();
		if (string.length() == 0) {
			return null;
		}
		{
			final int pos1 = string.lastIndexOf('\\');
			if (pos1 != -1) {
				return string.substring(pos1 + 1);
			}
		}
		{
			final int pos2 = string.lastIndexOf('/');
			if (pos2 != -1) {
				return string.substring(pos2 + 1);
			}
		}
		return string;
	}

	@Override
	public boolean canSerialize(final SerializationRequest request) {

		return BaseMessage.class.isAssignableFrom(request.getObjectClass());
	}

	@Override
	public final boolean serialize(final SerializationRequest request) throws IOException {

		final BaseMessage message = (BaseMessage) request.getObject();
		final TransferCollector out = request.setResultType("protocol/mime-message");
		// With no writable target, the request still counts as handled.
		if (out == null || out == TransferCollector.NUL_COLLECTOR) {
			return true;
		}
		{
			final BaseObject attributes = message.getAttributes();
			if (attributes != null) {
				{
					// An empty filename drops the header; a name carrying a path is rewritten as
					// inline with the bare name, which is also stored as Content-Name.
					if (Base.getBoolean(attributes, "Content-Disposition", false)) {
						final String filename = Message.subAttributeValue(message, "Content-Disposition", "filename", "")
								.trim();
						if (filename.length() == 0) {
							attributes.baseDelete("Content-Disposition");
						} else {
							final String newName = contentName(filename);
							if (!newName.equals(filename)) {
								attributes
										.baseDefine("Content-Disposition", "inline; filename=\"" + newName + '"');
								attributes.baseDefine("Content-Name", newName);
							}
						}
					}
				}
				for (final String key : SerializerFlowMessage.REMOVE_HEADERS) {
					attributes.baseDelete(key);
				}
			}
			Protocol.render(message, attributes, null, false, false, out);
		}
		return true;
	}
}
