/*
 * Adds a text form to an existing binary-only request: byte accessors delegate to the wrapped
 * request, while text accessors read the wrapper's own text. The wrapper keeps its own attributes
 * alongside the wrapped request and reports both forms as present.
 */
package ru.elteza.ae3.serve;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

class WrapBinaryRequestAsUniversal
        extends AbstractWrapServeRequestWithOwnAttributes<WrapBinaryRequestAsUniversal, BinaryServeRequest<?>>
        implements
            UniversalServeRequest<WrapBinaryRequestAsUniversal> {
    private final CharSequence text;
    
    /**
     * @param message
     *            wrapped binary request
     * @param attributes
     *            own attributes of this wrapper
     * @param text
     *            of this wrapper
     */
    @SuppressWarnings("cast")
    public WrapBinaryRequestAsUniversal(final BinaryServeRequest<?> message, final BaseObject attributes,
            final CharSequence text) {
        // The message must also be editable, or the cast throws ClassCastException. Under -ea, the
        // assertions require a binary, non-character request and non-empty text.
        super((ServeRequestEditable<?>) message, attributes);
        assert message.isBinary();
        assert !message.isCharacter();
        assert text != null && text.length() > 0;
        this.text = text;
    }
    
    /** @return transfer copier for future copying to destination */
    @Override
    public TransferCopier getBinary() {
        // This call is delegated, so the bytes stay those of the wrapped request.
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
        return this.text;
    }
    
    @SuppressWarnings("cast")
    @Override
    public Value<? extends CharSequence> getTextContent() {
        // Base.forString is applied to the text on each call.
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
    
    /**
     * Both forms are present, so no conversion happens.
     */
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
        // Only the wrapped request is described, not this wrapper's text or attributes.
        return "[" + "request " + this.getClass().getSimpleName() + "(" + this.wrapped + ")]";
    }
}
