/*
 * Serializes a BaseMessage value as a protocol/mime-message body. setResultType writes the outer
 * headers first. Then the inner message's attributes are cleaned, and Protocol.render writes the
 * message with forConnection false and no request attributes. So no Connection or chunking headers
 * are added and no Range applies.
 */
package ru.elteza.ae3.transform.mime;

import java.io.IOException;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.transform.AbstractSerializer;
import ru.elteza.ae3.transform.SerializationRequest;

public class SerializerFlowMessage extends AbstractSerializer {

  private static final String[] REMOVE_HEADERS = new String[] { "Transfer-Encoding", "Connection", "Keep-Alive", "Accept-Ranges", "Cache-Control", "Date", "Expires", "Final",
      "Transfer-Class", "maxage" };

  /**
   * Keeps the part after the last backslash, or after the last slash when there is none; null or
   * empty input gives null. C:\dir\a.txt gives a.txt, and x/y.txt gives y.txt.
   */
  private static final String contentName(final Object value) {

    if (value == null) {
      return null;
    }
    final String text = value.toString();
    if (text.length() == 0) {
      return null;
    }
    final int pos1 = text.lastIndexOf('\\');
    if (pos1 != -1) {
      return text.substring(pos1 + 1);
    }
    final int pos2 = text.lastIndexOf('/');
    if (pos2 != -1) {
      return text.substring(pos2 + 1);
    }
    return text;
  }

  @Override
  public boolean canSerialize(final SerializationRequest request) {

    return BaseMessage.class.isAssignableFrom(request.getObjectClass());
  }

  @Override
  public final boolean serialize(final SerializationRequest request) throws IOException {

    final BaseMessage message = (BaseMessage) request.getObject();
    {
      final TransferCollector out = request.setResultType("protocol/mime-message");
      // With nowhere to write, it still reports success.
      if (out == null || out == TransferCollector.NUL_COLLECTOR) {
        return true;
      }
      {
        final BaseObject attributes = message.getAttributes();
        if (attributes != null) {
          if (Base.getBoolean(attributes, "Content-Disposition", false)) {
            // A blank filename drops Content-Disposition. A name with a path is cut to its last
            // segment and rewritten as inline, with a matching Content-Name.
            final String filename = Message.subAttributeValue(message, "Content-Disposition", "filename", "").trim();
            if (filename.length() == 0) {
              attributes.baseDelete("Content-Disposition");
            } else {
              final String newName = SerializerFlowMessage.contentName(filename);
              if (!newName.equals(filename)) {
                attributes.baseDefine("Content-Disposition", "inline; filename=\"" + newName + "\"");
                attributes.baseDefine("Content-Name", newName);
              }
            }
          }
          // Connection and caching headers in REMOVE_HEADERS are deleted from the message's own
          // attributes before rendering.
          for (final String key : SerializerFlowMessage.REMOVE_HEADERS) {
            attributes.baseDelete(key);
          }
        }
        Protocol.render(message, attributes, null, false, false, out);
      }
      return true;
    }
  }

}
