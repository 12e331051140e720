/*
 * Mirror of the binary wrapper: it adds a byte copier to a character-only request. Text accessors
 * delegate to the wrapped request, while byte accessors read the wrapper's own copier.
 */
package ru.elteza.ae3.serve;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

class WrapCharacterRequestAsUniversal
		extends
			AbstractWrapServeRequestWithOwnAttributes<WrapCharacterRequestAsUniversal, CharacterServeRequest<?>>
		implements
			UniversalServeRequest<WrapCharacterRequestAsUniversal> {
	private final TransferCopier binary;

	/** @param message
	 *            wrapped character request
	 * @param attributes
	 *            own attributes of this wrapper
	 * @param binary
	 *            of this wrapper */
	@SuppressWarnings("cast")
	public WrapCharacterRequestAsUniversal(final CharacterServeRequest<?> message, final BaseObject attributes,
			final TransferCopier binary) {
		// The message must be editable, or the cast throws ClassCastException. Under -ea, the
		// assertions demand a character, non-binary request and a copier with at least one byte.
		super((ServeRequestEditable<?>) message, attributes);
		assert message.isCharacter();
		assert !message.isBinary();
		assert binary != null && binary.length() > 0;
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
		// The copier itself is exposed as the Value through a raw cast.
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
		// Character length comes from the wrapped request and does not depend on the copier's byte
		// length.
		return this.wrapped.getCharacterContentLength();
	}

	@Override
	public CharSequence getText() {
		return this.wrapped.getText();
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {
		return this.wrapped.getTextContent();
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
	public UniversalServeRequest<?> toBinary() {
		return this;
	}

	@Override
	@Deprecated
	public UniversalServeRequest<?> toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		// Only the wrapped request is described; the added copier does not appear.
		return "[" + "request " + this.getClass().getSimpleName() + "(" + this.wrapped + ")]";
	}
}
