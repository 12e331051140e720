/*
 * Reply that holds an arbitrary Java value, whose binary and character views depend on the value's
 * runtime type. The type tests in isBinary() and isCharacter() guard the casting accessors.
 * toBinary() and toCharacter() use the same tests to return this reply, wrap it through the Reply
 * helpers, or fall back to the base-class conversion. Clones share the same value with rebuilt
 * attributes.
 */
package ru.elteza.ae3.answer;

import java.security.MessageDigest;
import java.util.Map;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.help.Format;

final class ReplyObject extends AbstractReplyAnswerMutable<ReplyObject> implements UniversalReplyAnswer<ReplyObject> {
    private final Object object;
    
    ReplyObject(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final Object object) {
        
        super(eventTypeId, query, attributes);
        // These asserts run only when assertions are enabled; they reject copiers and strings,
        // which ImplementReply routes to their own reply classes.
        assert !(object instanceof TransferCopier);
        assert !(object instanceof String);
        this.object = object;
    }
    
    @Override
    public TransferCopier getBinary() {
        
        // The binary accessors cast without checking; call them only after isBinary() returns
        // true, otherwise the cast throws ClassCastException.
        return (TransferCopier)this.object;
    }
    
    @Override
    public Value<TransferCopier> getBinaryContent() {
        
        return (TransferCopier)this.object;
    }
    
    @Override
    public long getBinaryContentLength() {
        
        return ((TransferCopier)this.object).length();
    }
    
    @Override
    public MessageDigest getBinaryMessageDigest() {
        
        return ((TransferCopier)this.object).getMessageDigest();
    }
    
    @Override
    public long getCharacterContentLength() {
        
        // Same precondition as the binary accessors, here isCharacter(); the cast throws for
        // values that are not text.
        return ((CharSequence)this.object).length();
    }
    
    @Override
    public Object getObject() {
        
        return this.object;
    }
    
    @Override
    public Class<?> getObjectClass() {
        
        // A null value gives a null class instead of throwing.
        return this.object == null
            ? null
            : this.object.getClass();
    }
    
    @Override
    public CharSequence getText() {
        
        return (CharSequence)this.object;
    }
    
    @Override
    public Value<? extends CharSequence> getTextContent() {
        
        return Base.forString(this.getText());
    }
    
    @Override
    public boolean isBinary() {
        
        return this.object instanceof TransferCopier;
    }
    
    @Override
    public boolean isCharacter() {
        
        return this.object instanceof CharSequence;
    }
    
    @Override
    public boolean isEmpty() {
        
        // isEmpty() and isObject() are exact opposites: a null value is empty, and any other
        // value, text and copiers included, counts as an object.
        if (this.object == null) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean isObject() {
        
        if (this.object == null) {
            return false;
        }
        return true;
    }
    
    @Override
    public ReplyAnswer nextClone(final BaseMessage query) {
        
        // The clone shares the same value instance; only the attributes object is rebuilt, and
        // code and flags are copied.
        return new ReplyObject(this.eventTypeId, query, new BaseNativeObject(this.attributes), this.object).setCode(this.getCode()).setFlags(this.getFlags());
    }
    
    @Override
    public UniversalReplyAnswer<?> toBinary() {
        
        // Binary values are returned as they are, text values are wrapped by
        // Reply.binaryWrapCharacter, and any other value takes the base-class binary conversion,
        // whose result is then turned into its character view.
        if (this.isBinary()) {
            return this;
        }
        if (this.isCharacter()) {
            return Reply.binaryWrapCharacter(this);
        }
        return super.toBinary().toCharacter();
    }
    
    @Override
    public UniversalReplyAnswer<?> toCharacter() {
        
        // Mirror of toBinary(): text is returned as it is, binary is wrapped by
        // Reply.characterWrapBinary, and otherwise the base conversion is followed by toBinary().
        if (this.isCharacter()) {
            return this;
        }
        if (this.isBinary()) {
            return Reply.characterWrapBinary(this);
        }
        return super.toCharacter().toBinary();
    }
    
    @Override
    public String toString() {
        
        // Map values are described by their contents in ECMA source form; other values only by
        // their simple class name.
        return new StringBuilder().append("[reply class=").append(this.getClass().getSimpleName()).append(", code=").append(this.getCode()).append("(").append(this.getTitle()).append(")").append(
                Map.class.isAssignableFrom(this.getObjectClass())
                        ? new StringBuilder().append(", map=").append(Format.Describe.toEcmaSource(Base.forUnknown(this.getObject()), "\t")).toString()
                        : new StringBuilder().append(", replyClass=").append(this.getObjectClass().getSimpleName()).toString()).append(", attributes=").append(
                                Format.Describe.toEcmaSource(this.getAttributes(), "\t")).append("]").toString();
    }
}
