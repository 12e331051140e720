/*
 * Reads one MIME message from a buffer and keeps it in query: an empty query when there is no body
 * copier, otherwise a binary one.
 */
package ru.elteza.ae3.transform.mime;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.binary.TransferCopier;

final class MessageReader extends BufferToMime {
  BaseMessage query = null;

  @Override
  protected boolean onDoneRead(final TransferCopier bc) {

    this.query = bc == null
      ? new MimeQueryEmpty(this.headers)
      : new MimeQueryBinary(this.headers, bc);
    return false;
  }

}
