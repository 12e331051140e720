package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A reply whose content is a part of a byte array, kept as given; a file name, when given, names
 * the content. */
final class ReplyWrapBytes extends AbstractReplyAnswerMutable<ReplyWrapBytes> implements BinaryReplyAnswer<ReplyWrapBytes> {
	private final byte[] bytes;

	private final int offset;

	private final int length;

	private final String fileName;

	ReplyWrapBytes(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final byte[] bytes, final int offset, final int length, final String fileName) {
		super(eventTypeId, query, attributes);
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
		this.fileName = fileName;
		if (fileName != null) {
			this.setAttribute("Content-Name", fileName);
			this.setAttribute("Content-Disposition", "file; filename=\"" + fileName + "\"");
		}
	}

	@Override
	public TransferCopier getBinary() {
		return Transfer.wrapBuffer(this.bytes, this.offset, this.length).toBinary();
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
	public ReplyAnswer nextClone(final BaseMessage query) {
		return new ReplyWrapBytes(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.bytes, this.offset, this.length, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	@Override
	public ReplyWrapBytes toBinary() {
		return this;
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
