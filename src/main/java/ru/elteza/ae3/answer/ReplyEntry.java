package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.vfs.EntryBinary;

/** A reply whose content is the binary of a vfs entry, read when the reply is sent; a file name,
 * when given, names the content. */
final class ReplyEntry extends ReplyBinaryAbstract<ReplyEntry> {
	private final EntryBinary entry;

	ReplyEntry(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final EntryBinary entry, final String fileName) {
		super(eventTypeId, query, attributes, fileName);
		this.entry = entry;
	}

	@Override
	public TransferCopier getBinary() {
		return this.entry.getBinary();
	}

	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		return new ReplyEntry(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.entry, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	@Override
	public ReplyEntry toBinary() {
		return this;
	}
}
