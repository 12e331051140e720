package ru.elteza.ae3.answer;

import java.io.File;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.vfs.EntryBinary;

/** Makes replies; {@link Reply} gives its calls to one. Each method takes the type of the event,
 * the request replied to and the attributes of the reply. */
public abstract class AbstractReplyImpl {
	/** @return a binary reply, an empty one for no bytes */
	public abstract BinaryReplyAnswer<?> binary(String eventTypeId, BaseMessage query, BaseObject attributes, TransferBuffer binaryBuffer, String binaryFileName);

	/** @return a binary reply, an empty one for no bytes */
	public abstract BinaryReplyAnswer<?> binary(String eventTypeId, BaseMessage query, BaseObject attributes, TransferCopier binaryBuffer, String binaryFileName);

	/** @return a reply with both contents as given */
	public abstract UniversalReplyAnswer<?> binaryAndCharacter(String eventTypeId, BaseMessage query, BaseObject attributes, TransferCopier binaryBuffer, CharSequence textBuffer);

	/** @return a text reply, an empty one for no text */
	public abstract CharacterReplyAnswer<?> character(String eventTypeId, BaseMessage query, BaseObject attributes, CharSequence textBuffer);

	/** @return a reply without content */
	public abstract UniversalReplyAnswer<?> empty(String eventTypeId, BaseMessage query, BaseObject attributes);

	/** @return a reply whose content is the entry */
	public abstract ReplyAnswer entry(String eventTypeId, BaseMessage query, BaseObject attributes, EntryBinary file, String fileName);

	/** @return a reply whose content is the file */
	public abstract ReplyAnswer file(String eventTypeId, BaseMessage query, BaseObject attributes, File file, String fileName);

	/** @return a reply whose content is the object */
	public abstract ReplyAnswer object(String eventTypeId, BaseMessage query, BaseObject attributes, Object replyObject);

	/** @return a binary reply over the bytes, kept as given */
	public abstract BinaryReplyAnswer<?> wrap(String eventTypeId, BaseMessage query, BaseObject attributes, byte[] binaryContent, String fileName);

	/** @return the binary reply with its content also as the text */
	public abstract UniversalReplyAnswer<?> wrapBinaryReplyAsUniversal(BinaryReplyAnswer<?> source, BaseObject attributes, CharSequence textContent);

	/** @return the text reply with its content also as the binary */
	public abstract UniversalReplyAnswer<?> wrapCharacterReplyAsUniversal(CharacterReplyAnswer<?> source, BaseObject attributes, TransferCopier binaryContent);
}
