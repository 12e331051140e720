/*
 * Presents a character-only message as one that is both character and binary by pairing it with a
 * separately supplied non-empty TransferCopier. Text accessors forward to the wrapped message,
 * while the binary accessors, including length and digest, read the stored copier. As a result
 * both type tests answer true, and the deprecated conversions return this.
 */
package ru.elteza.ae3.flow;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMessageEditable;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** @see Flow#binaryWrapCharacter(CharacterMessage)
 * 
 */
class WrapCharacterMessageAsUniversal extends
		AbstractWrapMessageWithOwnAttributes<WrapCharacterMessageAsUniversal, CharacterMessage<?>> implements UniversalMessage<WrapCharacterMessageAsUniversal> {

	private final TransferCopier binary;
	
	public WrapCharacterMessageAsUniversal(final CharacterMessage<?> wrapped, final BaseObject attributes, final TransferCopier binary) {
		// As in the binary counterpart, the cast requires a BaseMessageEditable. The checks on the
		// wrapped message's type and on the copier's length are enforced only when assertions are
		// enabled.
		super((BaseMessageEditable) wrapped, attributes);
		assert wrapped.isCharacter();
		assert !wrapped.isBinary();
		assert binary != null && binary.length() > 0;
		this.binary = binary;
	}
	
	@Override
	public TransferCopier getBinary() {
		return this.binary;
	}

	@Override
	public Value<TransferCopier> getBinaryContent() {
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
	public long getCharacterContentLength() {
		// The length comes from the wrapped message, not from the stored binary, so the character
		// and binary lengths are independent of each other.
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
	public UniversalMessage<?> toBinary() {
		return this;
	}

	@Override
	@Deprecated
	public UniversalMessage<?> toCharacter() {
		return this;
	}

	@Override
	public String toString() {
		return "[message " + this.getClass().getSimpleName() + "(" + this.wrapped + ")" + "]";
	}
}
