/*
 * Turns a reply message into MIME bytes in a TransferCollector: header lines from the reply
 * attributes, a blank line, then a body chosen by what the reply holds. render dispatches on the
 * reply (empty, binary, file, character, object). It either writes the body itself or hands a
 * buffer to renderBuffer, which can cut the body at the start of a byte range. Paths that write
 * call startRender to emit headers first, which sets Connection and chunking, then close the
 * output.
 */
package ru.elteza.ae3.transform.mime;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.common.Value;
import ru.elteza.ae3.extra.External;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.mime.MimeType;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;
import ru.elteza.ae3.transform.SerializationRequest;
import ru.elteza.ae3.transform.Transform;

public class Protocol {

  /**
   * Statistics shared with MimeConnection: connections opened, requests read and bad requests.
   */
  static int stConnections = 0;

  static int stRequests = 0;

  static int stBadRequests = 0;

  static final long STARTED = Engine.fastTime();

  static final ReportReceiver LOG = Report.createReceiver("ae3.proto-mime");

  /**
   * A List value gives one header line per element, written from the last element to the first,
   * and nested lists recurse. A Date is formatted by Format.Web.date and anything else by
   * toString. For example, Set-Cookie with [a, b] writes Set-Cookie: b, then Set-Cookie: a.
   */
  private static final void addHeader(final StringBuilder head, final String key, final Object value) {

    if (value instanceof List<?>) {
      for (int i = ((List<?>) value).size() - 1; i >= 0; i--) {
        Protocol.addHeader(head, key, ((List<?>) value).get(i));
      }
    } else {
      head.append(key)
          .append(": ")
          .append(value instanceof Date
                  ? Format.Web.date((Date) value)
                  : value
                      .toString())
          .append("\r\n");
    }
  }

  static final StringBuilder addHeaders(final BaseObject attributes, final StringBuilder head) {

    // Date is set to the current engine time before the keys are listed, so every header block
    // carries it.
    attributes.baseDefine("Date", Format.Web.date(Engine.CURRENT_TIME));
    for (final Iterator<String> i = Base.keys(attributes); i.hasNext();) {
      final String name = i.next();
      Protocol.addHeader(head, name, Base.getJava(attributes, name, null));
    }
    return head;
  }

  /**
   * Writes the reply headers and body into the output collector.
   *
   * @return output
   * @throws IOException
   */
  static final TransferCollector render(final BaseMessage reply,
                                        final BaseObject replyAttributes,
                                        final BaseObject requestAttributes,
                                        final boolean forConnection,
                                        final boolean supportKeepAlive,
                                        final TransferCollector output)
      throws IOException {

    // With no attributes, the render is redone on a new empty map so that the defines below have
    // somewhere to go.
    if (replyAttributes == null) {
      return Protocol.render(reply, new BaseNativeObject(), requestAttributes, forConnection, supportKeepAlive, output);
    }
    try {
      replyAttributes.baseDefine("Server", "MIME Interface for AE2, Pure JAVA");
    } catch (final UnsupportedOperationException e) {
      return Protocol.render(reply,
          new BaseNativeObject(replyAttributes),
          requestAttributes,
          forConnection,
          supportKeepAlive,
          output);
    }
    // An empty reply gets headers only. Without a Content-Length in its attributes, startRender
    // still picks chunking under keep-alive.
    if (reply.isEmpty()) {
      Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
      output.close();
      return output;
    }
    if (reply.isBinary()) {
      final TransferBuffer message = reply.toBinary().getBinary().nextCopy();
      return Protocol.renderBuffer(replyAttributes, requestAttributes, forConnection, supportKeepAlive, output, message);
    }
    // The name, type, size and modification time come from the file itself, so Content-Length is
    // known and startRender never chunks a file.
    if (reply.isFile()) {
      final File file = reply.getFile();
      final String fileName = file.getName();
      if (fileName != null && fileName.length() > 0) {
        replyAttributes.baseDefine("Content-Name", fileName);
        replyAttributes.baseDefine("Content-Disposition", "file; filename=\"" + fileName + "\"");
      }
      final long fileSize = file.length();
      final long fileTime = file.lastModified();
      replyAttributes.baseDefine("Content-Type", MimeType.forFile(file, "application/octet-stream"));
      replyAttributes.baseDefine("Content-Length", Long.toString(fileSize));
      replyAttributes.baseDefine("Last-Modified", Format.Web.date(fileTime));
      Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
      output.getTarget().absorbBuffer(Transfer.createBuffer(file));
      output.close();
      return output;
    }
    if (reply.isCharacter()) {
      // A character reply is converted to binary and rendered again through the binary branch into
      // the same output.
      Protocol.render(reply.toBinary(), replyAttributes, requestAttributes, forConnection, supportKeepAlive, output);
      return output;
    }
    // A reply that is none of the kinds above gets an error text as its body, with a
    // Content-Length.
    if (!reply.isObject()) {
      final String error = "Unknown response type, class=" + reply.getClass().getName() + "!";
      replyAttributes.baseDefine("Content-Length", Integer.toString(error.length()));
      Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
      final byte[] bytes = error.getBytes();
      output.getTarget().absorbArray(bytes, 0, bytes.length);
      output.close();
      return output;
    }
    // External values are reduced to their binary form and Value wrappers to their base value; the
    // result picks the branch below.
    final Class<?> oc = reply.getObjectClass();
    final Object response;
    if (External.class.isAssignableFrom(oc)) {
      response = ((External) reply.getObject()).toBinary();
    } else if (Value.class.isAssignableFrom(oc)) {
      response = ((Value<?>) reply.getObject()).baseValue();
    } else {
      response = reply.getObject();
    }
    if (response instanceof BaseMessage) {
      final BaseMessage payload = (BaseMessage) response;
      final BaseObject data = payload.getAttributes();
      assert data != null : "NULL java value";
      // A nested message adds its attributes to the reply headers and supplies its body as the
      // buffer.
      replyAttributes.baseDefineImportAllEnumerable(data);
      final TransferBuffer message = payload.toBinary().getBinary().nextCopy();
      return Protocol.renderBuffer(replyAttributes,
          requestAttributes,
          forConnection,
          supportKeepAlive,
          output,
          message);
    }
    if (response instanceof byte[]) {
      final TransferBuffer message = Transfer.wrapBuffer((byte[]) response);
      return Protocol.renderBuffer(replyAttributes, requestAttributes, forConnection, supportKeepAlive, output, message);
    }
    if (response instanceof TransferBuffer) {
      return Protocol.renderBuffer(replyAttributes, requestAttributes, forConnection, supportKeepAlive, output, (TransferBuffer) response);
    }
    if (response instanceof TransferCopier) {
      final TransferBuffer message = ((TransferCopier) response).nextCopy();
      return Protocol.renderBuffer(replyAttributes, requestAttributes, forConnection, supportKeepAlive, output, message);
    }
    if (response instanceof FileInputStream) {
      try (FileInputStream is = (FileInputStream) response) {
        // Content-Length comes from available() on the stream. try-with-resources closes the
        // stream whether or not the copy runs.
        replyAttributes.baseDefine("Content-Length", String.valueOf(is.available()));
        final TransferCollector tc = Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
        // startRender returns output itself, so this check skips the body only when the caller
        // passed NUL_COLLECTOR.
        if (tc != TransferCollector.NUL_COLLECTOR) {
          Transfer.toStream(is, output.getOutputStream(), false);
        }
      }
      output.close();
      return output;
    }
    {
      // Any other object goes to Transform.serialize with no accept types. setResultType records
      // the chosen Content-Type, writes the headers and returns the collector for the body. No
      // Content-Length is set here, so under keep-alive the body goes out chunked.
      final boolean result = Transform.serialize(new SerializationRequest() {

        @Override
        public final String[] getAcceptTypes() {

          return null;
        }

        @Override
        public final Object getObject() {

          return response;
        }

        @Override
        public final Class<?> getObjectClass() {

          return response.getClass();
        }

        @Override
        public final TransferCollector setResultType(final String contentType) {

          replyAttributes.baseDefine("Content-Type", contentType);
          return Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
        }
      });
      // When the serializer does not take the object, the code falls through to a plain error
      // body.
      if (result) {
        output.close();
        return output;
      }
    }
    {
      final String error = "Cannot convert an object, class=" + response.getClass().getName() + "!";
      if (reply instanceof ReplyAnswer) {
        ((ReplyAnswer) reply).setCode(500);
      }
      replyAttributes.baseDefine("Content-Length", String.valueOf(error.length()));
      final TransferCollector tc = Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
      if (tc != TransferCollector.NUL_COLLECTOR) {
        final byte[] bytes = error.getBytes();
        output.getTarget().absorbArray(bytes, 0, bytes.length);
      }
      output.close();
      return output;
    }
  }

  private static final TransferCollector renderBuffer(final BaseObject replyAttributes,
                                                      final BaseObject requestAttributes,
                                                      final boolean forConnection,
                                                      final boolean supportKeepAlive,
                                                      final TransferCollector output,
                                                      final TransferBuffer bufferOriginal) {

    final TransferBuffer message;
    // Content-Length starts as the whole remaining buffer. Only a Range value that begins with
    // bytes= and holds a dash can change it.
    final long dataSize = bufferOriginal.remaining();
    replyAttributes.baseDefine("Content-Length", String.valueOf(dataSize));
    replyAttributes.baseDefine("Accept-Ranges", "bytes");
    final String rangeRequested = requestAttributes == null
        ? null
        : Base.getString(requestAttributes, "Range", null);
    if (rangeRequested != null && rangeRequested.toLowerCase().startsWith("bytes=")) {
      final String range = rangeRequested.substring(6).trim();
      final int delim = range.indexOf('-');
      if (delim != -1) {
        // Only the start of the range is used, and the body always runs to the end. For a
        // 1000-byte body and bytes=200-499: start is 200, Content-Length 800, Content-Range bytes
        // 200-999/1000. A suffix form such as bytes=-500 has an empty start, so the whole body is
        // sent.
        final int start = Protocol.rangeStart(range.substring(0, delim));
        if (start < 0) {
          message = bufferOriginal;
        } else {
          // A start at or past the end sends headers with Content-Length 0 and no body.
          if (start >= dataSize) {
            replyAttributes.baseDefine("Content-Length", "0");
            Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
            output.close();
            return output;
          }
          message = bufferOriginal.toSubBuffer(start, dataSize);
          replyAttributes.baseDefine("Content-Length", String.valueOf(dataSize - start));
          replyAttributes.baseDefine("Content-Range", "bytes " + start + "-" + (dataSize - 1) + "/" + dataSize);
        }
      } else {
        message = bufferOriginal;
      }
    } else {
      message = bufferOriginal;
    }
    final TransferCollector tc = Protocol.startRender(replyAttributes, forConnection, supportKeepAlive, output);
    if (tc != TransferCollector.NUL_COLLECTOR) {
      output.getTarget().absorbBuffer(message);
    }
    output.close();
    return output;
  }

  /**
   * Returns -1 for text that is not a decimal int, including an empty string or a value too large
   * for int.
   */
  private static final int rangeStart(final String text) {

    try {
      return Integer.parseInt(text);
    } catch (final NumberFormatException e) {
      return -1;
    }
  }

  protected static final TransferCollector startRender(final BaseObject attributes,
                                                       final boolean forConnection,
                                                       final boolean supportKeepAlive,
                                                       final TransferCollector output) {

    // Connection and chunking are only set for a live connection. With keep-alive, the body is
    // chunked when Content-Length is absent or negative. Without keep-alive, Connection is close
    // and there is no chunking.
    boolean chunked;
    if (forConnection) {
      if (supportKeepAlive) {
        attributes.baseDefine("Connection", "Keep-Alive");
        chunked = Base.getLong(attributes, "Content-Length", -1) < 0;
        if (chunked) {
          attributes.baseDefine("Transfer-Encoding", "chunked");
        }
      } else {
        attributes.baseDefine("Connection", "close");
        chunked = false;
      }
    } else {
      chunked = false;
    }
    // Headers and the blank line are written as UTF-8 before chunking starts, so only the body is
    // chunked.
    final byte[] bytes = Protocol.addHeaders(attributes, new StringBuilder(128)).append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
    output.getTarget().absorbArray(bytes, 0, bytes.length);
    if (chunked) {
      output.startChunking(2 * 1024, 8 * 1024);
    }
    return output;
  }
}
