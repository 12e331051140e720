/*
 * Universal view of a reply with no body. Binary accessors give TransferCopier.NUL_COPIER with
 * length 0, and text accessors give BaseString.EMPTY with length 0, whatever the wrapped reply
 * holds.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;

class WrapEmptyReplyAsUniversal extends AbstractWrapReplyAnswerWithOwnAttributes<WrapEmptyReplyAsUniversal, ReplyAnswerEditable<?>> implements UniversalReplyAnswer<WrapEmptyReplyAsUniversal> {
    public WrapEmptyReplyAsUniversal(final ReplyAnswerEditable<?> message, final BaseObject attributes) {
        
        super(message, attributes);
        // The assertions require a binary-only source.
        assert message.isBinary();
        assert !message.isCharacter();
    }
    
    @Override
    public TransferCopier getBinary() {
        
        return TransferCopier.NUL_COPIER;
    }
    
    @Override
    public Value<? extends TransferCopier> getBinaryContent() {
        
        return TransferCopier.NUL_COPIER;
    }
    
    @Override
    public long getBinaryContentLength() {
        
        return 0L;
    }
    
    @Override
    public MessageDigest getBinaryMessageDigest() {
        
        // The digest comes from the shared empty copier, not from the wrapped reply.
        return TransferCopier.NUL_COPIER.getMessageDigest();
    }
    
    @Override
    public long getCharacterContentLength() {
        
        return 0L;
    }
    
    @Override
    public CharSequence getText() {
        
        return BaseString.EMPTY;
    }
    
    @Override
    public Value<? extends CharSequence> getTextContent() {
        
        return BaseString.EMPTY;
    }
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toBinary() {
        
        // Already universal, so the conversions return this wrapper.
        return this;
    }
    
    @Deprecated
    @Override
    public UniversalReplyAnswer<?> toCharacter() {
        
        return this;
    }
    
    @Override
    public String toString() {
        
        return "[reply " + this.getClass().getSimpleName() + "(" + this.wrapped + ")]";
    }
}
