package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A reply whose content is binary, given by {@link #getBinary()}; a file name, when given, names
 * the content.
 * @param <T> the type of the subclass */
abstract class ReplyBinaryAbstract<T> extends AbstractReplyAnswerMutable<T> implements BinaryReplyAnswer<T> {
	/** the name of the content, null for none */
	final String fileName;

	ReplyBinaryAbstract(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final String fileName) {
		super(eventTypeId, query, attributes);
		this.fileName = fileName;
		if (fileName != null) {
			this.setAttribute("Content-Name", fileName);
			this.setAttribute("Content-Disposition", "file; filename=\"" + fileName + "\"");
		}
	}

	@Override
	public Value<? extends TransferCopier> getBinaryContent() {
		return this.getBinary();
	}

	@Override
	public long getBinaryContentLength() {
		return this.getBinary().length();
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return this.getBinary().getMessageDigest();
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public UniversalReplyAnswer<?> toCharacter() {
		return Reply.characterWrapBinary(this);
	}

	@Override
	public String toString() {
		return "[reply class=" + this.getClass().getSimpleName() + ", code=" + this.getCode() + "(" + this.getTitle() + "), fileName=" + this.fileName + "]";
	}
}
