package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A reply whose content is a copier; a file name, when given, names the content. */
final class ReplyCopier extends AbstractReplyAnswerMutable<ReplyCopier> implements BinaryReplyAnswer<ReplyCopier> {
	private final TransferCopier binary;

	private final String fileName;

	ReplyCopier(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final TransferCopier binary, final String fileName) {
		super(eventTypeId, query, attributes);
		this.binary = binary;
		this.fileName = fileName;
		if (fileName != null) {
			this.setAttribute("Content-Name", fileName);
			this.setAttribute("Content-Disposition", "file; filename=\"" + fileName + "\"");
		}
	}

	@Override
	public TransferCopier getBinary() {
		return this.binary;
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
		return new ReplyCopier(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.binary, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	@Override
	public ReplyCopier toBinary() {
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
