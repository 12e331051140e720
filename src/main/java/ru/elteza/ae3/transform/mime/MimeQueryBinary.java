/*
 * Holds a message read with a body: the headers are its attributes and the copier is its body. The
 * copier also supplies the binary content value, the length and the digest. It always reports
 * binary and never empty. toBinary returns the message itself, and toCharacter wraps it as a
 * character message through Flow.
 */
package ru.elteza.ae3.transform.mime;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.BinaryMessage;
import ru.elteza.ae3.flow.Flow;
import ru.elteza.ae3.flow.UniversalMessage;

final class MimeQueryBinary extends MimeQuery<MimeQueryBinary> implements BinaryMessage<MimeQueryBinary> {

  private final TransferCopier copier;

  /**
   * The copier is used as the body directly; both callers shown choose the empty variant instead
   * when no copier exists.
   */
  MimeQueryBinary(final BaseMap attributes, final TransferCopier copier) {

    super(attributes);
    this.copier = copier;
  }

  @Override
  public final TransferCopier getBinary() {

    return this.copier;
  }

  @Override
  public Value<TransferCopier> getBinaryContent() {

    return (Value) this.copier;
  }

  @Override
  public long getBinaryContentLength() {

    return this.copier.length();
  }

  @Override
  public MessageDigest getBinaryMessageDigest() {

    return this.copier.getMessageDigest();
  }

  @Override
  public final boolean isBinary() {

    return true;
  }

  @Override
  public final boolean isEmpty() {

    return false;
  }

  @Override
  @Deprecated
  public MimeQueryBinary toBinary() {

    return this;
  }

  @Override
  public UniversalMessage<?> toCharacter() {

    return Flow.characterWrapBinary(this);
  }
}
