package ru.elteza.ae3.answer;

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

	/** @param reply a reply with a binary content
	 * @return the reply with its content also as text */
	public static UniversalReplyAnswer<?> characterWrapBinary(final BinaryReplyAnswer<?> reply) {
		return Reply.IMPL.wrapBinaryReplyAsUniversal(reply, BaseObject.createObject(reply.getAttributes()), new String(reply.getBinary().nextDirectArray(), Message.getCharset(reply.getAttributes())));
	}

	private Reply() {
		// static
	}
}
