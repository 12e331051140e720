/*
 * Presents a binary-only message as one that is both binary and character by pairing it with a
 * separately supplied non-empty text. Binary accessors forward to the wrapped message and
 * character accessors read the stored text. As a result both isBinary and isCharacter answer true,
 * and the deprecated conversions return this. The attributes are handed to the superclass along
 * with the wrapped message.
 */
package ru.elteza.ae3.flow;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessageEditable;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

/** @see Flow#characterWrapBinary(BinaryMessage)
 * 
 */
class WrapBinaryMessageAsUniversal extends
		AbstractWrapMessageWithOwnAttributes<WrapBinaryMessageAsUniversal, BinaryMessage<?>> implements UniversalMessage<WrapBinaryMessageAsUniversal> {

	private final CharSequence text;
	
	public WrapBinaryMessageAsUniversal(final BinaryMessage<?> wrapped, final BaseObject attributes, final CharSequence text) {
		// The cast throws ClassCastException unless the wrapped message is a BaseMessageEditable.
		// The assertions below run only when assertions are enabled, so otherwise a null or empty
		// text is stored as given.
		super((BaseMessageEditable) wrapped, attributes);
		assert wrapped.isBinary();
		assert !wrapped.isCharacter();
		assert text != null && text.length() > 0;
		this.text = text;
	}
	
	@Override
	public TransferCopier getBinary() {
		return this.wrapped.getBinary();
	}

	@Override
	public Value<? extends TransferCopier> getBinaryContent() {
		return this.wrapped.getBinaryContent();
	}

	@Override
	public long getBinaryContentLength() {
		return this.wrapped.getBinaryContentLength();
	}

	@Override
	public MessageDigest getBinaryMessageDigest() {
		return this.wrapped.getBinaryMessageDigest();
	}

	@Override
	public long getCharacterContentLength() {
		return this.text.length();
	}

	@Override
	public CharSequence getText() {
		return text;
	}

	@Override
	public Value<? extends CharSequence> getTextContent() {
		return Base.forString(text);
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
