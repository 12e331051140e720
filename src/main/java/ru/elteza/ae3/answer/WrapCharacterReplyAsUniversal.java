/*
 * Mirror of the binary wrapper: attaches a binary body to a text-only reply. Text accessors
 * forward to the wrapped reply, binary accessors use the copier given here, and both isBinary()
 * and isCharacter() report true.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

class WrapCharacterReplyAsUniversal extends AbstractWrapReplyAnswerWithOwnAttributes<WrapCharacterReplyAsUniversal, CharacterReplyAnswer<?>> implements UniversalReplyAnswer<WrapCharacterReplyAsUniversal> {
    private final TransferCopier binary;
    
    public WrapCharacterReplyAsUniversal(final CharacterReplyAnswer<?> message, final BaseObject attributes, final TransferCopier binary) {
        
        super(message, attributes);
        // The source must be text-only and the copier non-null with a length above zero;
        // ImplementReply does not build this wrapper for a null or zero-length copier.
        assert message.isCharacter();
        assert !message.isBinary();
        assert binary != null;
        assert binary.length() > 0L;
        this.binary = binary;
    }
    
    @Override
    public TransferCopier getBinary() {
        
        // The copier is also its own Value, so the same object serves as both the binary and the
        // binary content.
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
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toBinary() {
        
        // Nothing to convert, since both forms are present.
        return this;
    }
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toCharacter() {
        
        return this;
    }
    
    @Override
    public String toString() {
        
        // Described through the wrapped reply's own string form.
        return "[reply " + this.getClass().getSimpleName() + "(" + this.wrapped + ")]";
    }
}
