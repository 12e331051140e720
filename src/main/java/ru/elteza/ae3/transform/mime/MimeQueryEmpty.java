/*
 * Holds a message read without a body. Every binary view returns the shared NUL_COPIER, both
 * lengths are zero, and the text is the empty BaseString. It reports itself as neither binary nor
 * character but empty. So when it is rendered, Protocol.render takes its empty branch and writes
 * only the headers.
 */
package ru.elteza.ae3.transform.mime;

import java.security.MessageDigest;

import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseString;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.flow.UniversalMessage;

final class MimeQueryEmpty extends MimeQuery<MimeQueryEmpty> implements UniversalMessage<MimeQueryEmpty> {

  MimeQueryEmpty(final BaseMap attributes) {

    super(attributes);
  }

  @Override
  public final TransferCopier getBinary() {

    return TransferCopier.NUL_COPIER;
  }

  @Override
  public Value<TransferCopier> getBinaryContent() {

    return (Value) TransferCopier.NUL_COPIER;
  }

  @Override
  public long getBinaryContentLength() {

    return 0L;
  }

  @Override
  public MessageDigest getBinaryMessageDigest() {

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

    return (Value) BaseString.EMPTY;
  }

  @Override
  public final boolean isBinary() {

    return false;
  }

  @Override
  public final boolean isCharacter() {

    return false;
  }

  @Override
  public final boolean isEmpty() {

    return true;
  }

}
