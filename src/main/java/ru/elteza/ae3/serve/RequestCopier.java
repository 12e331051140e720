package ru.elteza.ae3.serve;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.CharacterMessage;
import ru.elteza.ae3.help.Message;

/** A request whose content is a copier, not empty. */
final class RequestCopier extends AbstractServeRequestMutable<RequestCopier> implements BinaryServeRequest<RequestCopier> {
	private final TransferCopier binary;

	/** @param identifier the resource
	 * @param verb the verb
	 * @param attributes the attributes
	 * @param binary the content
	 * @param charsetName the charset of the content as text, null when the attributes name it */
	RequestCopier(final String identifier, final String verb, final BaseObject attributes, final TransferCopier binary, final String charsetName) {
		super(identifier, verb, attributes);
		this.binary = binary;
		if (charsetName != null) {
			this.setEncoding(charsetName);
		}
	}

	@Override
	public TransferCopier getBinary() {
		return this.binary;
	}

	@Override
	public Value<? extends TransferCopier> getBinaryContent() {
		return this.binary;
	}

	@Override
	public long getBinaryContentLength() {
		return this.binary.length();
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return this.binary.getMessageDigest();
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public RequestCopier toBinary() {
		return this;
	}

	/** The content is decoded in the charset the attributes name, UTF-8 when they name none. */
	@Override
	public CharacterMessage<?> toCharacter() {
		return Request.wrapBinaryRequestAsUniversal(this, BaseObject.createObject(this.getAttributes()), new String(this.binary.nextDirectArray(), Message.getCharset(this.getAttributes())));
	}

	@Override
	public String toString() {
		return "[request " + this.getClass().getSimpleName() + "(" + this.getVerb() + ", " + this.getResourceIdentifier() + ", binaryLength=" + this.binary.length() + ")]";
	}
}
