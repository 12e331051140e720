/*
 * Reply that already carries both a text body and its encoded bytes, so it answers binary and
 * character queries directly and both conversions return itself. Both parts are fixed at
 * construction. The accessors use them without null checks, so both must be non-null, as
 * ImplementReply and ReplyStringOptionalBinary supply them.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.ReflectionIgnore;

@ReflectionIgnore
final class ReplyBinaryAndCharacter extends AbstractReplyAnswerMutable<ReplyBinaryAndCharacter> implements UniversalReplyAnswer<ReplyBinaryAndCharacter> {
    /**
     * Package-visible text body, also reported as the reply's object value.
     */
    final CharSequence text;
    
    private final TransferCopier binary;
    
    ReplyBinaryAndCharacter(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final CharSequence text, final TransferCopier bytes) {
        
        super(eventTypeId, query, attributes);
        this.text = text;
        this.binary = bytes;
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
        
        return this.text.length();
    }
    
    @Override
    public Object getObject() {
        
        // The text, not the binary, is what getObject() reports.
        return this.text;
    }
    
    @Override
    public CharSequence getText() {
        
        return this.text;
    }
    
    @Override
    public Value<? extends CharSequence> getTextContent() {
        
        return Base.forString(this.text);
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
    public boolean isEmpty() {
        
        return false;
    }
    
    @Override
    public boolean isObject() {
        
        return false;
    }
    
    @Override
    public ReplyAnswer nextClone(final BaseMessage query) {
        
        // A clone for another query keeps the same text and bytes but gets a new BaseNativeObject
        // built from the current attributes instead of this reply's own attributes instance; code
        // and flags are copied across.
        return new ReplyBinaryAndCharacter(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.text, this.binary).setCode(this.getCode()).setFlags(this.getFlags());
    }
    
    @Override
    public ReplyBinaryAndCharacter toBinary() {
        
        // Both forms are already present, so toBinary() and toCharacter() return this instance.
        return this;
    }
    
    @Override
    public ReplyBinaryAndCharacter toCharacter() {
        
        return this;
    }
    
    @Override
    public String toString() {
        
        // The description reports the text length only; the binary length is not included.
        return new StringBuilder().append("[reply class=").append(this.getClass().getSimpleName()).append(", code=").append(this.getCode()).append("(").append(this.getTitle()).append(")").append(", textLength=").append(this.text.length()).append(", attributes=").append(Format.Describe.toEcmaSource(this.getAttributes(), "\t")).append("]")
                .toString();
    }
}
