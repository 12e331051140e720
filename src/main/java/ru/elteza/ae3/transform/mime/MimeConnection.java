/*
 * Serves one socket. onDoneRead turns each parsed message into a request and hands it to the
 * target, with this connection as the place its replies go, so replies come back through apply.
 * apply renders the reply under the connection lock, writes the status line and the rendered bytes
 * to the socket, and logs the result. It closes the socket unless the rendered reply says
 * Keep-Alive.
 */
package ru.elteza.ae3.transform.mime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import ru.elteza.ae3.answer.ReplyAnswer;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.serve.ServeRequest;

public final class MimeConnection extends BufferToMime implements Function<ReplyAnswer, Boolean> {

  private static final byte[] ERROR_400 = "MIME/1.1 400 BAD REQUEST\r\nConnection: close\r\nContent-Type: text/plain\r\nContent-Length: 0\r\n\r\n".getBytes();

  private final TransferSocket socket;

  private final ObjectTarget<BaseMessage> target;

  MimeConnection(final TransferSocket connection, final ObjectTarget<BaseMessage> target) {

    Protocol.stConnections++;

    this.socket = connection;
    this.target = target;
  }

  @Override
  public final void abort(final String message) {

    super.abort(message);
    this.socket.abort(message);
  }

  @Override
  public final Boolean apply(final ReplyAnswer reply) {

    // A reply with code 111 is answered TRUE at once, and nothing is written to the socket.
    if (reply.getCode() == 111) {
      return Boolean.TRUE;
    }

    final ServeRequest event = (ServeRequest) reply.getQuery();
    // Keep-alive is the default for a variant ending in /1.1, and close is the default for any
    // other variant; an explicit Connection header wins either way. So HTTP/1.1 with no Connection
    // header gives true, and HTTP/1.0 with none gives false.
    final boolean keep = event.getProtocolVariant().endsWith("/1.1")
      ? Base.getString(event.getAttributes(), "Connection", "keep-alive").equalsIgnoreCase("Keep-Alive")
      : Base.getString(event.getAttributes(), "Connection", "close").equalsIgnoreCase("Keep-Alive");

    final TransferBuffer message;
    byte[] status = null;
    // The lock keeps concurrent replies on this connection from rendering into the shared
    // collector at the same time.
    synchronized (this) {
      final TransferCollector c;
      // The first reply stores a new collector for reuse. When mode is 2, 3 or 4, a fresh
      // collector serves only this reply and the stored one is left alone.
      if (this.collector == null) {
        this.collector = c = Transfer.createCollector();
      } else if (this.mode == 2 || //
          this.mode == 4 || //
          this.mode == 3) {
        c = Transfer.createCollector();
      } else {
        c = this.collector;
      }

      TransferBuffer br;
      try {
        br = Protocol.render(reply, reply.getAttributes(), event.getAttributes(), true, keep, c).toBuffer();
        // The status line goes before the headers, with the code render leaves on the reply.
        status = (reply.getProtocolVariant() + " " + reply.getCode() + " " + reply.getTitle() + "\r\n").getBytes(StandardCharsets.UTF_8);
      } catch (final IOException e) {
        // On a render failure the collector is reset and the reply becomes a plain-text 500 with
        // the exception class and message. Its Connection header comes from keep. status stays
        // null because that text carries its own status line.
        e.printStackTrace();
        try {
          c.reset();
        } catch (final Throwable t) {
          t.printStackTrace();
        }
        final String error = "Internal server error\r\n" + e.getClass().getName() + " (" + e.getMessage() + ")";
        if (Report.MODE_DEBUG) {
          Protocol.LOG.event("PROTOCOL/MIME", "DEBUG", "ERROR RESPONSE - " + error);
        }
        br = Transfer.wrapBuffer(("HTTP/1.1 500 Error\r\nConnection: "
          + (keep
            ? "Keep-Alive"
            : "close")
          + "\r\nContent-Type: text/plain\r\nContent-Length: "
          + error.getBytes(StandardCharsets.UTF_8).length
          + "\r\n\r\n"
          + error).getBytes(StandardCharsets.UTF_8));

      }
      message = br;
    }

    final long size = message.remaining();
    // Whether to stay open is read from the reply attributes after render, where startRender
    // defines Connection; a missing header counts as close.
    final boolean answerKeepAlive = Base.getString(reply.getAttributes(), "Connection", "close").equalsIgnoreCase("Keep-Alive");
    try {
      if (status != null) {
        this.socket.getTarget().absorbArray(status, 0, status.length);
      }
      this.socket.getTarget().absorbBuffer(message);

      // The socket is closed and FALSE returned unless the reply kept Connection: Keep-Alive.
      if (!answerKeepAlive) {
        this.socket.close();
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    } catch (final Throwable t) {
      // Any failure while writing aborts the connection and returns FALSE.
      t.printStackTrace();
      this.abort("Transmit Error");
      return Boolean.FALSE;
    } finally {
      Protocol.LOG.event("PROTOCOL/MIME", "RESPONSE", reply.getCode()
        + " "
        + reply.getProtocolVariant()
        + " "
        + event.getVerbOriginal()
        + " "
        + event.getUrl()
        + " "
        + event.getSourceAddress()
        + " "
        + answerKeepAlive
        + " "
        + size);
    }
  }

  protected final void onBadRequest(final String MESSAGE) {

    Protocol.stBadRequests++;
    Protocol.stRequests++;

    Protocol.LOG.event("PROTOCOL/HTTP", "INFO", "BAD REQUEST: " + MESSAGE);

    this.socket.getTarget().absorbArray(MimeConnection.ERROR_400, 0, MimeConnection.ERROR_400.length);
    this.socket.close();
  }

  @Override
  protected final boolean onDoneRead(final TransferCopier bc) {

    Protocol.stRequests++;

    try {
      {
        // A message with no body copier becomes an empty query, otherwise a binary query over the
        // copier.
        final MimeQuery<?> query = bc == null
          ? new MimeQueryEmpty(this.headers)
          : new MimeQueryBinary(this.headers, bc);
        // Passing this connection as the response target is what routes replies to the query back
        // into apply.
        query.setRequest(this.verb, this.url, this.variant, this.socket.getRemoteAddress(), this);
        if (!Report.MODE_DEBUG) {
          return this.target.absorb(query);
        }
        // In debug mode the request is logged after the target has taken it, even when absorb
        // throws.
        try {
          return this.target.absorb(query);
        } finally {
          if (Report.MODE_DEBUG) {
            Protocol.LOG.event("PROTOCOL/MIME", "DEBUG", "REQUEST " + query);
          }
        }
      }
    } catch (final RuntimeException e) {
      throw e;
    } catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

}
