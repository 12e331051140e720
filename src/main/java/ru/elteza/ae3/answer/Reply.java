package ru.elteza.ae3.answer;

import java.io.File;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.help.Message;

/** Makes replies. The charset of a text is the one the attributes name, UTF-8 when they name
 * none. */
public final class Reply {
	private static final AbstractReplyImpl IMPL = new ImplementReply();

	/** @param reply a reply with a text content
	 * @return the reply with its content also as binary */
	public static UniversalReplyAnswer<?> binaryWrapCharacter(final CharacterReplyAnswer<?> reply) {
		return Reply.IMPL.wrapCharacterReplyAsUniversal(reply, BaseObject.createObject(reply.getAttributes()), Transfer.createCopier(reply.getText(), Message.getCharset(reply.getAttributes())));
	}

	/** @param eventTypeId the title of the reply, as the text of its status line
	 * @param query the request replied to
	 * @param attributes the headers of the reply
	 * @param text the content
	 * @return a reply with a text content, an empty one when the text is empty */
	public static CharacterReplyAnswer<?> character(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final CharSequence text) {
		return Reply.IMPL.character(eventTypeId, query, attributes, text);
	}

	/** @param eventTypeId the title of the reply, as the text of its status line
	 * @param query the request replied to
	 * @param attributes the headers of the reply
	 * @param file the content
	 * @param fileName the name the content goes by, null for the file's
	 * @return a reply with the content of a file */
	public static ReplyAnswer file(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final File file, final String fileName) {
		return Reply.IMPL.file(eventTypeId, query, attributes, file, fileName);
	}

	/** @param eventTypeId the title of the reply, as the text of its status line
	 * @param query the request replied to
	 * @param attributes the headers of the reply
	 * @param object the content: bytes, a text, or an object the reply is serialized from
	 * @return a reply with that content, an empty one when it is null */
	public static ReplyAnswer object(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final Object object) {
		return Reply.IMPL.object(eventTypeId, query, attributes, object);
	}

	/** @param reply a reply with a binary content
	 * @return the reply with its content also as text */
	public static UniversalReplyAnswer<?> characterWrapBinary(final BinaryReplyAnswer<?> reply) {
		return Reply.IMPL.wrapBinaryReplyAsUniversal(reply, BaseObject.createObject(reply.getAttributes()), new String(reply.getBinary().nextDirectArray(), Message.getCharset(reply.getAttributes())));
	}

	private Reply() {
		// static
	}
}
