/*
 * Factory that turns raw reply content (buffers, copiers, text, files, vfs entries, byte arrays or
 * any object) into reply answer objects, choosing the concrete class by what the content is and
 * whether it is empty. In every method that takes buffer, copier, text, object or byte-array
 * content, null or zero-length content becomes ReplyEmpty, so callers never get a wrapper around
 * nothing. object() and binaryAndCharacter() route back through binary() and character(), so the
 * same emptiness rules apply from either entry point. The two wrap...AsUniversal methods supply
 * the missing half, text or binary, to a one-sided reply.
 */
package ru.elteza.ae3.answer;

import java.io.File;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.vfs.EntryBinary;

public final class ImplementReply extends AbstractReplyImpl {
    @Override
    public BinaryReplyAnswer<?> binary(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final TransferBuffer binaryBuffer, final String binaryFileName) {
        
        // A buffer with nothing remaining counts as no content; otherwise its content is taken as
        // a TransferCopier through toBinary() and held by ReplyCopier.
        return binaryBuffer == null || binaryBuffer.remaining() == 0L
            ? new ReplyEmpty(eventTypeId, query, attributes)
            : new ReplyCopier(eventTypeId, query, attributes, binaryBuffer.toBinary(), binaryFileName);
    }
    
    @Override
    public BinaryReplyAnswer<?> binary(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final TransferCopier binaryBuffer, final String binaryFileName) {
        
        // Same rule as the buffer overload, but the copier is stored as given; a length of 0 gives
        // ReplyEmpty.
        return binaryBuffer == null || binaryBuffer.length() == 0L
            ? new ReplyEmpty(eventTypeId, query, attributes)
            : new ReplyCopier(eventTypeId, query, attributes, binaryBuffer, binaryFileName);
    }
    
    @Override
    public UniversalReplyAnswer<?> binaryAndCharacter(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final TransferCopier binaryBuffer, final CharSequence textBuffer) {
        
        // With no binary part, null text gives ReplyEmpty and any other text gives a lazily
        // encoding text reply; unlike character(), empty non-null text here still yields
        // ReplyStringOptionalBinary.
        if (binaryBuffer == null) {
            return textBuffer == null
                ? new ReplyEmpty(eventTypeId, query, attributes)
                : new ReplyStringOptionalBinary(eventTypeId, query, attributes, textBuffer);
        }
        // Binary-only input goes through binary(), so a zero-length copier still ends as
        // ReplyEmpty before toCharacter() gives its character view; when both parts exist they are
        // held together.
        return textBuffer == null
            ? this.binary(eventTypeId, query, attributes, binaryBuffer, null).toCharacter()
            : new ReplyBinaryAndCharacter(eventTypeId, query, attributes, textBuffer, binaryBuffer);
    }
    
    @Override
    public CharacterReplyAnswer<?> character(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final CharSequence textBuffer) {
        
        // Empty text counts as no content: "" returns ReplyEmpty, while "ok" returns a
        // ReplyStringOptionalBinary whose bytes are produced only when toBinary() is called.
        return textBuffer == null || textBuffer.length() == 0
            ? new ReplyEmpty(eventTypeId, query, attributes)
            : new ReplyStringOptionalBinary(eventTypeId, query, attributes, textBuffer);
    }
    
    @Override
    public UniversalReplyAnswer<?> empty(final String eventTypeId, final BaseMessage query, final BaseObject attributes) {
        
        // Only this entry point sets code 204 on the empty reply; the ReplyEmpty instances chosen
        // inside the other methods keep the code they are constructed with.
        return new ReplyEmpty(eventTypeId, query, attributes).setCode(204);
    }
    
    @Override
    public ReplyAnswer entry(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final EntryBinary file, final String fileName) {
        
        // Entry and file replies are built with no emptiness check; the file name is passed
        // through unchanged.
        return new ReplyEntry(eventTypeId, query, attributes, file, fileName);
    }
    
    @Override
    public ReplyAnswer file(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final File file, final String fileName) {
        
        return new ReplyFile(eventTypeId, query, attributes, file, fileName);
    }
    
    @Override
    public ReplyAnswer object(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final Object replyObject) {
        
        // Type checks run in this order: a TransferCopier goes to binary() with no file name, any
        // CharSequence to character(), null to ReplyEmpty, and anything else to ReplyObject, so a
        // ReplyObject made here never holds a copier, text or null.
        return replyObject instanceof TransferCopier
            ? this.binary(eventTypeId, query, attributes, (TransferCopier)replyObject, null)
            : replyObject instanceof CharSequence
                ? this.character(eventTypeId, query, attributes, (CharSequence)replyObject)
                : replyObject == null
                    ? new ReplyEmpty(eventTypeId, query, attributes)
                    : new ReplyObject(eventTypeId, query, attributes, replyObject);
    }
    
    @Override
    public BinaryReplyAnswer<?> wrap(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final byte[] binaryContent, final String fileName) {
        
        // A non-empty array is wrapped over its whole range, from offset 0 for array.length bytes;
        // 10 bytes give the window 0 to 10.
        return binaryContent == null || binaryContent.length == 0
            ? new ReplyEmpty(eventTypeId, query, attributes)
            : new ReplyWrapBytes(eventTypeId, query, attributes, binaryContent, 0, binaryContent.length, fileName);
    }
    
    @Override
    public UniversalReplyAnswer<?> wrapBinaryReplyAsUniversal(final BinaryReplyAnswer<?> source, final BaseObject attributes, final CharSequence textContent) {
        
        // Non-empty text completes the binary reply into a universal one; null or empty text
        // yields the empty universal wrapper around the source instead.
        return textContent != null && textContent.length() != 0
            ? new WrapBinaryReplyAsUniversal(source, attributes, textContent)
            : new WrapEmptyReplyAsUniversal(source, attributes);
    }
    
    @Override
    public UniversalReplyAnswer<?> wrapCharacterReplyAsUniversal(final CharacterReplyAnswer<?> source, final BaseObject attributes, final TransferCopier binaryContent) {
        
        // Mirror of the previous method: a non-empty copier supplies the binary side, otherwise
        // the empty universal wrapper is used.
        return binaryContent != null && binaryContent.length() != 0
            ? new WrapCharacterReplyAsUniversal(source, attributes, binaryContent)
            : new WrapEmptyReplyAsUniversal(source, attributes);
    }
}
