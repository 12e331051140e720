/*
 * Text reply that produces its bytes only on request, picking a character set from the reply's own
 * headers or from the query's Accept-Charset. The root instance points parent at itself, and
 * clones made for later queries point at that root. The encoded bytes and the headers written
 * while encoding therefore live on the root and are seen by every clone. Until toBinary() has
 * stored bytes, isBinary() is false and the binary accessors dereference a null copier, so
 * toBinary() must run first. A charset chosen from Accept-Charset is not cached; that path returns
 * a separate ReplyBinaryAndCharacter.
 */
package ru.elteza.ae3.answer;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.util.StringTokenizer;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.CharacterMessage;
import ru.elteza.ae3.flow.Flow;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.reflect.ReflectionIgnore;

@ReflectionIgnore
final class ReplyStringOptionalBinary extends AbstractReplyAnswerMutable<ReplyStringOptionalBinary> implements UniversalReplyAnswer<ReplyStringOptionalBinary> {
    
    /**
     * Owner of the cached bytes and of the attributes written when encoding: this for the root,
     * the root for clones.
     */
    private final ReplyStringOptionalBinary parent;
    
    final CharSequence text;
    
    /**
     * Written only through parent.binary, so only the root's field is ever set; a clone's own
     * field stays null and is never read.
     */
    private TransferCopier binary;
    
    /**
     * Clone constructor
     */
    private ReplyStringOptionalBinary(final ReplyStringOptionalBinary that, final String eventTypeId, final BaseMessage query, final BaseObject attributes, final CharSequence text) {
        
        super(eventTypeId, query, attributes);
        // A clone shares the given parent, so encoding done through any clone fills the same
        // cache.
        this.parent = that;
        this.text = text;
    }
    
    ReplyStringOptionalBinary(final String eventTypeId, final BaseMessage query, final BaseObject attributes, final CharSequence text) {
        
        super(eventTypeId, query, attributes);
        this.parent = this;
        this.text = text;
    }
    
    @Override
    public TransferCopier getBinary() {
        
        // Every binary accessor reads the parent's cache, which is null until toBinary() has run.
        return this.parent.binary;
    }
    
    @Override
    public Value<TransferCopier> getBinaryContent() {
        
        return this.parent.binary;
    }
    
    @Override
    public long getBinaryContentLength() {
        
        return this.parent.binary.length();
    }
    
    @Override
    public MessageDigest getBinaryMessageDigest() {
        
        return this.parent.binary.getMessageDigest();
    }
    
    @Override
    public long getCharacterContentLength() {
        
        return this.text.length();
    }
    
    @Override
    public Object getObject() {
        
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
        
        // Turns true once toBinary() stores bytes on the parent, for the root and all its clones
        // alike.
        if (this.parent.binary == null) {
            return false;
        }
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
    public final ReplyAnswer nextClone(final BaseMessage query) {
        
        // Once bytes are cached, a clone becomes a plain ReplyBinaryAndCharacter with the same
        // text and bytes; before that it stays lazy and linked to the same parent. Attributes are
        // taken from the parent, not from this instance.
        return this.parent.binary != null
            ? new ReplyBinaryAndCharacter(this.eventTypeId, query, new BaseNativeObject(this.parent.attributes), this.text, this.parent.binary).setCode(this.getCode()).setFlags(this.getFlags())
            : new ReplyStringOptionalBinary(this.parent, this.eventTypeId, query, new BaseNativeObject(this.parent.attributes), this.text).setCode(this.getCode()).setFlags(this.getFlags());
    }
    
    @SuppressWarnings("null")
    @Override
    public UniversalReplyAnswer<?> toBinary() {
        
        // Already encoded, so there is nothing to redo.
        if (this.parent.binary != null) {
            return this;
        }
        CharacterMessage<?> contentType = null;
        final BaseObject ownAttributes = this.getAttributes();
        // First choice is a charset parameter inside Content-Type: a Content-Type that carries
        // charset=ISO-8859-1 encodes the text in ISO-8859-1 and sets Content-Length, leaving
        // Content-Type as it was.
        final String contentTypeString = Base.getString(ownAttributes, "Content-Type", "").trim();
        if (contentTypeString.length() > 0) {
            contentType = Flow.mimeAttribute("", "", contentTypeString);
            final String explicitEncoding = Base.getString(contentType.getAttributes(), "charset", "").trim();
            if (explicitEncoding.length() > 0) {
                // Charset.forName throws IllegalCharsetNameException or
                // UnsupportedCharsetException for bad names, and this path does not catch them.
                final Charset charset = Charset.forName(explicitEncoding);
                final TransferCopier binary = Transfer.createCopier(this.text, charset);
                this.parent.setAttribute("Content-Length", binary.length());
                this.parent.binary = binary;
                return this;
            }
        }
        // Second choice is a Content-Charset attribute. Content-Type is rewritten to the parsed
        // type, or text/plain when none was given, followed by "; charset=" and the
        // Content-Charset value exactly as written.
        final String contentCharset = Base.getString(ownAttributes, "Content-Charset", "").trim();
        if (contentCharset.length() > 0) {
            final Charset charset = Charset.forName(contentCharset);
            final TransferCopier binary = Transfer.createCopier(this.text, charset);
            this.parent.setAttribute("Content-Type", (contentType != null
                    ? new StringBuilder().append(contentType.getText()).append("; charset=").toString()
                    : "text/plain; charset=") + contentCharset);
            this.parent.setAttribute("Content-Length", binary.length());
            this.parent.binary = binary;
            return this;
        }
        // Third choice applies only when the query has an Accept-Charset with no '*'. The first
        // listed charset Java knows is kept, but if a name resolves to the same Charset instance
        // as Engine.CHARSET_UTF8, or is unknown or illegal, the loop stops and the UTF-8 default
        // below is used.
        final BaseMessage query = this.getQuery();
        if (query != null) {
            final String acceptCharset = Base.getString(query.getAttributes(), "Accept-Charset", "").trim();
            if (acceptCharset.length() != 0 && acceptCharset.lastIndexOf('*') == -1) {
                Charset charset = null;
                for (final StringTokenizer st = new StringTokenizer(acceptCharset, ","); st.hasMoreTokens();) {
                    final String headerItem = st.nextToken();
                    final int pos = headerItem.indexOf(';');
                    // Anything after ';', such as a q weight, is dropped, so only list order
                    // counts. "ISO-8859-1;q=0.2, US-ASCII" keeps ISO-8859-1 from the first token,
                    // and the second token does not replace it.
                    final String charsetName = pos == -1
                        ? headerItem.trim()
                        : headerItem.substring(0, pos).trim();
                    try {
                        final Charset tryCharset = Charset.forName(charsetName);
                        if (tryCharset == Engine.CHARSET_UTF8) {
                            // UTF-8 is acceptable: fall back to the UTF-8 default below
                            charset = null;
                            break;
                        }
                        if (charset == null) {
                            charset = tryCharset;
                        }
                    } catch (final UnsupportedCharsetException e) {
                        charset = null;
                        break;
                    } catch (final IllegalCharsetNameException e) {
                        charset = null;
                        break;
                    }
                }
                // A charset taken from the query is written into a copy of the attributes and
                // returned as a new ReplyBinaryAndCharacter; this reply and its parent stay
                // unencoded, so the next call negotiates again.
                if (charset != null) {
                    final TransferCopier binary = Transfer.createCopier(this.text, charset);
                    final String charsetName = charset.name();
                    final BaseObject tempAttributes = new BaseNativeObject(ownAttributes);
                    tempAttributes.baseDefine("Content-Charset", charsetName);
                    tempAttributes.baseDefine("Content-Type", "text/plain; charset=" + charsetName);
                    tempAttributes.baseDefine("Content-Length", Base.forLong(binary.length()));
                    return new ReplyBinaryAndCharacter(this.eventTypeId, this.getQuery(), tempAttributes, this.text, binary).setCode(this.getCode()).useFlags(this.getFlags());
                }
            }
        }
        // The default is UTF-8: Content-Type, Content-Charset and Content-Length are written on
        // the parent and the bytes are cached there, so later calls and clones reuse them.
        final TransferCopier binary = Transfer.createCopierUtf8(this.text);
        this.parent.setAttribute("Content-Type", contentType != null
                ? new StringBuilder().append(contentType.getText()).append("; charset=UTF-8").toString()
                : "text/plain; charset=UTF-8");
        this.parent.setAttribute("Content-Charset", Engine.ENCODING_UTF8);
        this.parent.setAttribute("Content-Length", binary.length());
        this.parent.binary = binary;
        return this;
    }
    
    @Override
    public ReplyStringOptionalBinary toCharacter() {
        
        return this;
    }
    
    @Override
    public String toString() {
        
        return new StringBuilder().append("[reply class=").append(this.getClass().getSimpleName()).append(", code=").append(this.getCode()).append("(").append(this.getTitle()).append(")").append(", textLength=").append(this.text.length()).append(", attributes=").append(
                Format.Describe.toEcmaSource(this.getAttributes(), "\t")).append("]").toString();
    }
}
