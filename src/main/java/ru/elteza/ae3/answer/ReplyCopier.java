/*
 * Holds a reply whose content is a copier kept as given, while the base class turns the file name
 * into attributes. nextClone builds the same reply to another query, sharing the copier and file
 * name and taking a new attributes object built from this one.
 */
package ru.elteza.ae3.answer;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;

/** A reply whose content is a copier; a file name, when given, names the content. */
final class ReplyCopier extends ReplyBinaryAbstract<ReplyCopier> {
	private final TransferCopier binary;

	ReplyCopier(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final TransferCopier binary, final String fileName) {
		super(eventTypeId, query, attributes, fileName);
		this.binary = binary;
	}

	@Override
	public TransferCopier getBinary() {
		return this.binary;
	}

	@Override
	public ReplyAnswer nextClone(final BaseMessage query) {
		// The constructor takes no code or flags, so they are copied over by chained setters that
		// return the new reply.
		return new ReplyCopier(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.binary, this.fileName).setCode(this.getCode()).setFlags(this.getFlags());
	}

	@Override
	public ReplyCopier toBinary() {
		return this;
	}
}
