/*
 * Request holding a text form and a binary copier that are supplied separately at construction;
 * neither is derived from the other. Binary accessors read the copier, text accessors read the
 * text, and toBinary and toCharacter return the instance itself.
 */
package ru.elteza.ae3.serve;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Format;

class RequestBinaryAndCharacter extends AbstractServeRequestMutable<RequestBinaryAndCharacter>
		implements
			UniversalServeRequest<RequestBinaryAndCharacter> {
	private final CharSequence		text;

	private final TransferCopier	binary;

	protected RequestBinaryAndCharacter(
			final String identifier,
			final String verb,
			final BaseObject attributes,
			final CharSequence text,
			final TransferCopier binary) {
		super(identifier, verb, attributes);
		this.text = text;
		this.binary = binary;
	}

	/** @return transfer copier for future copying to destination */
	@Override
	public TransferCopier getBinary() {
		return this.binary;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<TransferCopier> getBinaryContent() {
		// The copier object itself is exposed as the Value through a raw cast.
		return (Value<TransferCopier>) (Value) this.binary;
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
	public long getCharacterContentLength() {
		return this.text.length();
	}

	@Override
	public CharSequence getText() {
		return this.text;
	}

	@SuppressWarnings("cast")
	@Override
	public Value<? extends CharSequence> getTextContent() {
		// The text is passed through Base.forString on each call.
		return (Value<? extends CharSequence>) (Value<?>) Base.forString(this.text);
	}

	@Override
	public boolean isBinary() {
		return true;
	}

	@Override
	public boolean isCharacter() {
		return true;
	}

	@Override
	@Deprecated
	public RequestBinaryAndCharacter toBinary() {
		return this;
	}

	@Override
	@Deprecated
	public RequestBinaryAndCharacter toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		// Both lengths are read here, so text and binary must be non-null; for example, 10 bytes
		// and 5 chars show binaryLength=10, textLength=5.
		return "["
				+ "request "
				+ this.getClass().getSimpleName()
				+ "("
				+ this.getVerb()
				+ ", "
				+ this.getResourcePrefix()
				+ this.getResourceIdentifier()
				+ ", binaryLength="
				+ this.binary.length()
				+ ", textLength="
				+ this.text.length()
				+ ", attributes="
				+ Format.Describe.toEcmaSource(this.getAttributes(), "\t")
				+ "]";
	}
}
