/*
 * Stands for a reply with no content: each binary and text getter gives the shared empty copier or
 * the empty string, lengths are zero and isEmpty is true. Since it is both binary and text,
 * toBinary and toCharacter return this same reply. nextClone makes an equal empty reply to another
 * query, carrying code and flags and a new attributes object built from this one.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** A reply without content: its binary and text are empty. */
final class ReplyEmpty extends AbstractReplyAnswerMutable<ReplyEmpty> implements UniversalReplyAnswer<ReplyEmpty> {
	ReplyEmpty(final String eventTypeId, final BaseMessage query, final BaseObject attributes) {
		super(eventTypeId, query, attributes);
	}

	@Override
	public TransferCopier getBinary() {
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public Value<? extends TransferCopier> getBinaryContent() {
		return TransferCopier.NUL_COPIER;
	}

	@Override
	public long getBinaryContentLength() {
		return 0L;
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		// The digest comes from the shared empty copier, so it matches that of any other empty
		// binary from it.
		return TransferCopier.NUL_COPIER.getMessageDigest();
	}

	@Override
	public long getCharacterContentLength() {
		return 0L;
	}

	@Override
	public CharSequence getText() {
		return BaseString.EMPTY;
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {
		return BaseString.EMPTY;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		return new ReplyEmpty(this.eventTypeId, query, new BaseNativeObject(this.attributes)).setCode(this.getCode()).setFlags(this.getFlags());
	}

	@Override
	public ReplyEmpty toBinary() {
		return this;
	}

	@Override
	public ReplyEmpty toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		// There is no file name to show, unlike the binary replies.
		return "[reply class=" + this.getClass().getSimpleName() + ", code=" + this.getCode() + "(" + this.getTitle() + ")]";
	}
}
