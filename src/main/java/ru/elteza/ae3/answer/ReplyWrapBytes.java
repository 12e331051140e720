/*
 * Keeps a byte array reference with an offset and length, and on each getBinary call wraps that
 * range through Transfer. nextClone shares the same array and range with the new reply, along with
 * the file name, code and flags.
 */
package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;

/** A reply whose content is a part of a byte array, kept as given; a file name, when given, names
 * the content. */
final class ReplyWrapBytes extends ReplyBinaryAbstract<ReplyWrapBytes> {
	private final byte[] bytes;

	private final int offset;

	private final int length;

	ReplyWrapBytes(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final byte[] bytes, final int offset, final int length, final String fileName) {
		super(eventTypeId, query, attributes, fileName);
		this.bytes = bytes;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public TransferCopier getBinary() {
		// A new wrapper and copier are made on every call, not kept.
		return Transfer.wrapBuffer(this.bytes, this.offset, this.length).toBinary();
	}

	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		return new ReplyWrapBytes(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.bytes, this.offset, this.length, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	/**
	 * Already binary, so no conversion is needed.
	 */
	@Override
	public ReplyWrapBytes toBinary() {
		return this;
	}
}
