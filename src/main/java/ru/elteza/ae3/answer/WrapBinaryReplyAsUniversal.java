/*
 * Adds a text body to a reply that has only binary content, so the pair can serve as a universal
 * reply. Binary accessors pass through to the wrapped reply, and text accessors use the text given
 * here.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

class WrapBinaryReplyAsUniversal extends AbstractWrapReplyAnswerWithOwnAttributes<WrapBinaryReplyAsUniversal, BinaryReplyAnswer<?>> implements UniversalReplyAnswer<WrapBinaryReplyAsUniversal> {
    private final CharSequence text;
    
    public WrapBinaryReplyAsUniversal(final BinaryReplyAnswer<?> message, final BaseObject attributes, final CharSequence text) {
        
        super(message, attributes);
        // The source must be binary-only and the text non-null and non-empty; ImplementReply sends
        // null or empty text to WrapEmptyReplyAsUniversal instead.
        assert message.isBinary();
        assert !message.isCharacter();
        assert text != null;
        assert text.length() > 0;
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
        
        return this.text;
    }
    
    @Override
    public Value<? extends CharSequence> getTextContent() {
        
        return Base.forString(this.text);
    }
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toBinary() {
        
        // Both views are already available, so the conversions return this wrapper unchanged.
        return this;
    }
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toCharacter() {
        
        return this;
    }
    
    @Override
    public String toString() {
        
        // Describes the wrapper through the wrapped reply's own string form.
        return "[reply " + this.getClass().getSimpleName() + "(" + this.wrapped + ")]";
    }
}
