/*
 * Wraps a byte-stream socket in TLS using an SSLEngine, and the same object serves as the
 * application-facing source and target. Outgoing plaintext from the absorb methods is gathered in
 * a collect buffer, or queued in writePending when that buffer is full or a queue already exists.
 * internEncode wraps it into an encoded buffer and internTxFlushEncoded writes it to the
 * underlying socket's target. Incoming ciphertext is unwrapped by internDecode into a decoded
 * buffer and handed by internFlushDecoded to the connected application target. Handshake steps are
 * driven by internTlsLoop from both directions; delegated tasks run inline or are handed to
 * TlsTaskProcessor and finished in executeTask, after which reconnect re-attaches reading. A
 * lifecycle byte only ever moves forward, from initial to cleaned, and gates the write, close,
 * abort and decode paths.
 */
package ru.elteza.ae3.transfer.tls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Function;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.binary.Abortable;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferDescription;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.binary.TransferSource;
import ru.elteza.ae3.binary.TransferTarget;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Convert;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

final class TlsSocket implements TransferSocket, TransferSource, TransferTarget {

    /**
     * Empty source passed to wrap while the engine asks for handshake output, so only handshake
     * records are produced and no application bytes are consumed.
     */
    private static final ByteBuffer ZERO_BUFFER = ByteBuffer.allocate(0);

    /**
     * Owner tag passed with every log event written by this class.
     */
    private static final String OWNER = "TLS/SOCKET";

    /**
     * Lifecycle states are ordered numerically and tested with < and >=, so the relative order of
     * the values is what the code relies on. Initial means the handshake has not yet reported
     * NOT_HANDSHAKING or FINISHED.
     */
    private static final byte LS0_INITIAL = 0;

    /**
     * Entered the first time the handshake reports NOT_HANDSHAKING or FINISHED; at that point the
     * session is registered with TlsStatusProvider.
     */
    private static final byte LS1_ESTABLISHED = 1;

    private static final byte LS2_READ_EOF = 2;

    /**
     * Local close requested. The absorb methods, connectTarget and enqueueAction refuse new work
     * from here on, while already buffered output may still be flushed before the engine is
     * closed.
     */
    private static final byte LS3_CLOSE = 3;

    /**
     * Engine shutdown under way; reconnect, force's later steps and the deferred close stop doing
     * work from this state.
     */
    private static final byte LS4_CLOSING = 4;

    /**
     * Engine closed; encode, decode and the handshake loop return failure at their next check.
     */
    private static final byte LS5_CLOSED = 5;

    /**
     * Pending write queue destroyed; abort, close and closeFromSocket return at once from here.
     */
    private static final byte LS6_CLEANED = 6;

    /**
     * Plaintext waiting to be wrapped. Kept in write mode, so position() is the number of bytes
     * held; every encode flips it and compacts it afterwards, leaving any bytes the engine did not
     * take at the front.
     */
    private final ByteBuffer bufferCollectEncode;

    /**
     * Plaintext produced by unwrap that the connected target has not yet absorbed; it stays here
     * while no target is connected and is delivered by the next internFlushDecoded.
     */
    private final ByteBuffer bufferDecoded;

    /**
     * TLS records produced by wrap that the underlying socket target has not yet absorbed; kept in
     * write mode like the other two buffers.
     */
    private final ByteBuffer bufferEncoded;

    /**
     * Application target for decrypted bytes. Null pauses delivery, and reconnect uses its
     * presence to decide whether the network side should keep reading.
     */
    private TransferTarget connected = null;

    private final SSLEngine engine;

    /**
     * Receive-side target that reconnect attaches to the underlying source while reading is
     * wanted; its flushCollected is called whenever the handshake needs an unwrap outside the
     * decode path.
     */
    private final TlsSocketRxTarget rxTarget;

    /**
     * Lifecycle state. Several methods read it without the lock as a quick early exit and then
     * re-check it inside the monitor before acting.
     */
    private byte lcs = LS0_INITIAL;

    /**
     * Underlying socket; cleared by close and abort, after which the identity and address getters
     * return null values.
     */
    private TransferSocket socket;

    private final TransferSource socketSource;

    private final TransferTarget socketTarget;

    /**
     * Whether rxTarget is currently attached to the underlying source. reconnect compares it with
     * the wanted state to skip redundant connect calls, and the task hand-off clears it after
     * detaching.
     */
    private boolean interestReadDecode;

    /**
     * FIFO of TransferBuffer and Launcher entries that could not go straight into the collect
     * buffer. Non-null means older output is still waiting, so each writer appends here instead of
     * overtaking it; it is reset to null once drained.
     */
    private Deque<Object> writePending = null;

    /**
     * Caches the underlying source and target and allocates three 32768-byte buffers. No handshake
     * step happens here, and reading stays detached until connectTarget or executeTask calls
     * reconnect.
     */
    TlsSocket(final TransferSocket socket, final SSLEngine engine) {

        this.socket = socket;
        this.engine = engine;
        this.socketSource = socket.getSource();
        this.socketTarget = socket.getTarget();
        this.rxTarget = new TlsSocketRxTarget(this);

        this.bufferDecoded = ByteBuffer.allocate(32768);
        this.bufferEncoded = ByteBuffer.allocate(32768);
        this.bufferCollectEncode = ByteBuffer.allocate(32768);

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(TlsSocket.OWNER, "INIT", "parent=" + socket);
        }

        this.interestReadDecode = false;
    }

    /**
     * Local abort. Under the monitor it walks the lifecycle forward to CLEANED, closing both
     * engine directions if no close was under way, destroys each queued buffer and launcher, and
     * detaches the application target and the underlying socket. Both are aborted with the same
     * reason only after the lock is released; a failure from the target is logged, not rethrown. A
     * call after cleanup does nothing.
     */
    @Override
    public final void abort(final String reason) {

        // Unsynchronized fast exit; each step below is guarded again under the lock.
        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        TransferTarget connected;
        TransferSocket socket;
        {
            synchronized (this) {
                // From any state before CLOSED: close the engine if no close is in progress, then
                // mark it CLOSED.
                if (this.lcs < TlsSocket.LS5_CLOSED) {
                    // Skipped when CLOSING was already reached, because the path that set it has
                    // already shut down its side of the engine.
                    if (this.lcs < TlsSocket.LS4_CLOSING) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(TlsSocket.OWNER, "ABORT(SERVER)", "state=" + this.engine.getHandshakeStatus());
                        }
                        this.lcs = TlsSocket.LS4_CLOSING;
                        try {
                            // closeInbound throws when the peer's close_notify was never received,
                            // which is the normal case on an abort, so the exception is ignored.
                            this.engine.closeInbound();
                        } catch (final SSLException e) {
                            // ignore
                        }
                        try {
                            this.engine.closeOutbound();
                        } catch (final Throwable e) {
                            // ignore
                        }
                    }
                    this.lcs = TlsSocket.LS5_CLOSED;
                }
                if (this.lcs < TlsSocket.LS6_CLEANED) {
                    this.lcs = TlsSocket.LS6_CLEANED;
                    // Queued entries are destroyed rather than sent, since encoding fails once the
                    // state is CLOSED.
                    if (this.writePending != null) {
                        Object object;
                        while (null != (object = this.writePending.pollFirst())) {
                            if (object instanceof Launcher) {
                                ((Launcher) object).destroy();
                            }
                            if (object instanceof TransferBuffer) {
                                ((TransferBuffer) object).destroy();
                            }
                        }
                        this.writePending = null;
                    }
                }
                // Both references are taken and cleared under the lock, so concurrent aborts
                // notify each of them at most once.
                connected = this.connected;
                if (connected != null) {
                    this.connected = null;
                }
                socket = this.socket;
                if (socket != null) {
                    this.socket = null;
                }
            }
        }
        if (connected != null) {
            try {
                connected.abort(reason);
            } catch (final Throwable t) {
                TlsPack.LOG.event(TlsSocket.OWNER, "ERROR", "Socket Abort, " + this + ", reason: " + reason + ", Error aborting the target: " + Format.Throwable.toText(t));
            }
        }
        // The underlying socket is aborted last, outside the lock, with the caller's reason.
        if (socket != null) {
            socket.abort(reason);
        }
    }

    /**
     * Abort reported by the underlying socket. It performs the same engine close and queue cleanup
     * as abort but keeps the socket reference and never calls back into the socket; only the
     * connected target is notified. Unlike abort, it closes both engine directions even when the
     * state is already CLOSING.
     */
    final void abortFromSocket(final String reason) {

        final TransferTarget connected;
        synchronized (this) {
            if (this.lcs < TlsSocket.LS5_CLOSED) {
                if (this.lcs < TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "ABORT(CLIENT)", "state=" + this.engine.getHandshakeStatus());
                    }
                    this.lcs = TlsSocket.LS4_CLOSING;
                }
                {
                    try {
                        this.engine.closeInbound();
                    } catch (final SSLException e) {
                        // ignore
                    }
                    try {
                        this.engine.closeOutbound();
                    } catch (final Throwable e) {
                        // ignore
                    }
                }
                this.lcs = TlsSocket.LS5_CLOSED;
            }
            if (this.lcs < TlsSocket.LS6_CLEANED) {
                this.lcs = TlsSocket.LS6_CLEANED;
                if (this.writePending != null) {
                    Object object;
                    while (null != (object = this.writePending.pollFirst())) {
                        if (object instanceof Launcher) {
                            ((Launcher) object).destroy();
                        }
                        if (object instanceof TransferBuffer) {
                            ((TransferBuffer) object).destroy();
                        }
                    }
                    this.writePending = null;
                }
            }
            connected = this.connected;
            if (connected != null) {
                // disconnect
                this.connected = null;
            }
        }
        if (connected != null) {
            try {
                // A null reason gives just "Aborted From Socket"; otherwise the reason is appended
                // after a colon.
                connected.abort(reason == null
                        ? "Aborted From Socket"
                        : "Aborted From Socket: " + reason);
            } catch (final Throwable t) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "ERROR",
                        "Socket Abort, " + this + ", reason: " + reason + ", Error aborting the target: " + Format.Throwable.toText(t));
            }
        }
    }

    /**
     * Writes one byte. If older output is queued or the collect buffer is full, the byte becomes a
     * one-byte queued buffer so ordering is kept; otherwise it is appended to the collect buffer,
     * which is encoded at once with delegated tasks deferred. Returns false once a local close has
     * begun or encoding fails.
     */
    @Override
    public final boolean absorb(final int i) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(TlsSocket.OWNER, "ABSORB-ONE", "buffer, i=0x" + Integer.toHexString(i) + ", collected=" + collected.position());
        }
        synchronized (this) {
            // Queue present or collector full: the byte joins the queue so it cannot overtake
            // earlier data.
            if (this.writePending != null || !collected.hasRemaining()) {
                this.buffersAdd(Transfer.singletonBuffer((byte) i));
                return true;
            }
            // internEncode writes its records as it goes, so no separate encoded flush is
            // requested here.
            collected.put((byte) i);
            return this.internTxFlushCollected(true, false, false);
        }
    }

    /**
     * Wraps the array slice as a TransferBuffer and takes the buffer path.
     */
    @Override
    public final boolean absorbArray(final byte[] array, final int off, final int len) {

        return this.absorbBuffer(Transfer.wrapBuffer(array, off, len));
    }

    /**
     * Copies the buffer into the collect buffer chunk by chunk and encodes after each chunk. As
     * soon as a queue exists or the collector is full, the remaining part is queued whole and the
     * call reports success. An IOException fails the write without aborting; any other throwable
     * is logged with the buffer positions and aborts the socket.
     */
    @Override
    public final boolean absorbBuffer(final TransferBuffer buffer) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(TlsSocket.OWNER, "ABSORB-BUF", "buffer, remaining=" + buffer.remaining() + ", collected=" + collected.position());
        }
        TransferBuffer current = buffer;
        while (current != null && current.hasRemaining()) {
            try {
                synchronized (this) {
                    if (this.writePending != null || !collected.hasRemaining()) {
                        this.buffersAdd(current);
                        return true;
                    }
                    // The returned buffer is what the loop continues with, so it stands for the
                    // part that did not fit into the collector.
                    current = current.toNioBuffer(collected);
                    if (!this.internTxFlushCollected(true, false, false)) {
                        return false;
                    }
                    continue;
                }
            } catch (final IOException e) {
                TlsPack.LOG.event(TlsSocket.OWNER, "EXCEPTION/L-W", Format.Throwable.toText(e));
                return false;
            } catch (final Throwable e) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "EXCEPTION/L-W",
                        Format.Throwable.toText(
                                "sbrb=" + current.remaining() + ", tbrb=" + collected.remaining() + ", tbrp=" + collected.position() + ", tbrl=" + collected.limit() + ", id=" + System.identityHashCode(
                                        this),
                                e));
                this.abort("Throwable");
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a NIO buffer, first trying to wrap straight from the caller's buffer without copying.
     * Bytes the engine will not take are copied into the collect buffer, or into a queued array
     * when the collector is full, so the caller's buffer is never kept by reference.
     */
    @Override
    public final boolean absorbNio(final ByteBuffer buffer) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(TlsSocket.OWNER, "ABSORB-NIO", "buffer, remaining=" + buffer.remaining() + ", collected=" + collected.position());
        }
        synchronized (this) {
            // With output already queued, the bytes are copied out and appended behind it to keep
            // their order.
            if (this.writePending != null) {
                final byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                this.buffersAdd(Transfer.wrapBuffer(bytes));
                return true;
            }
            // collect switches the loop into store-only mode: after a direct wrap made no
            // progress, the next pass copies into the collector and returns without encoding
            // again.
            boolean collect = false;
            while (true) {
                final int inboundRemaining = buffer.remaining();
                final int collectedBytes = collected.position();
                // Direct path, taken only while nothing is collected, because wrapping from the
                // caller's buffer ahead of collected bytes would reorder the stream.
                if (!collect && collectedBytes <= 0) {
                    if (inboundRemaining == 0) {
                        return true;
                    }
                    if (!this.internEncode(buffer, false)) {
                        return false;
                    }
                    final int inboundLeft = buffer.remaining();
                    // The engine took nothing, for example while the handshake is waiting, so the
                    // bytes must be kept: copied into the collector if it has room, otherwise
                    // queued as an array.
                    if (inboundLeft == inboundRemaining) {
                        final int weMayConsume = collected.remaining();
                        if (weMayConsume > 0) {
                            collect = true;
                            continue;
                        }
                        final byte[] bytes = new byte[inboundLeft];
                        buffer.get(bytes);
                        this.buffersAdd(Transfer.wrapBuffer(bytes));
                        return true;
                    }
                } else {
                    // Collect path: top up the collector with as much of the caller's buffer as
                    // fits, then wrap from the collector.
                    if (inboundRemaining > 0) {
                        final int weMayConsume = collected.remaining();
                        if (weMayConsume > 0) {
                            // Example: with 32000 bytes collected and 1000 incoming, remaining()
                            // is 768, so 768 bytes are copied and 232 stay in the caller's buffer.
                            final int weWillConsume = weMayConsume >= inboundRemaining
                                    ? inboundRemaining
                                    : weMayConsume;
                            // Bulk copy into the backing array at the current position; the
                            // position is then advanced by hand, because writing to the array does
                            // not move it.
                            buffer.get(collected.array(), collected.arrayOffset() + collectedBytes, weWillConsume);
                            collected.position(collectedBytes + weWillConsume);
                        }
                    }
                    if (collect) {
                        return true;
                    }
                    // Flip for reading, wrap, then compact in finally so the collector is back in
                    // write mode even if encoding throws.
                    collected.flip();
                    try {
                        if (!this.internEncode(collected, false)) {
                            return false;
                        }
                    } finally {
                        collected.compact();
                    }
                    // Stops when the collector holds as many bytes after wrapping as before the
                    // top-up. Example: 100 collected plus 50 incoming makes 150; if the wrap takes
                    // all 150 the position is 0, not 100, so the loop runs again, finds nothing on
                    // either side and returns true.
                    if (collected.position() == collectedBytes) {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * Appends a launcher to the pending queue, creating the queue on first use; each caller holds
     * the monitor.
     */
    private final void buffersAdd(final Launcher launcher) {

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(TlsSocket.OWNER, "DEBUG", "BUFFER ADD " + this + ", launcher=" + launcher);
        }
        if (this.writePending == null) {
            this.writePending = new LinkedList<>();
        }
        this.writePending.addLast(launcher);
    }

    /**
     * Buffer variant; the buffer is queued as is, not copied, and is destroyed if the socket is
     * aborted before it is sent.
     */
    private final void buffersAdd(final TransferBuffer buffer) {

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(TlsSocket.OWNER, "DEBUG", "BUFFER ADD " + this + ", size=" + buffer.remaining());
        }
        if (this.writePending == null) {
            this.writePending = new LinkedList<>();
        }
        this.writePending.addLast(buffer);
    }

    /**
     * Two-phase graceful close. The first call moves the state to CLOSE and closes the connected
     * application target outside the lock. If the handshake is still running, collected plaintext
     * could not all be encoded, or writes are queued, it returns and keeps the socket alive;
     * internCheckServerCloseCondition calls close again once everything has drained. Otherwise it
     * enters CLOSING, closes the outbound engine side and the underlying socket, and finishes with
     * abort("Normal Close") to release the rest.
     */
    @Override
    public final void close() {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        // Phase one runs only once; later calls go straight to the flush attempt.
        if (this.lcs < TlsSocket.LS3_CLOSE) {
            TransferTarget connected;
            {
                synchronized (this) {
                    // Re-checked inside the lock so only one caller performs the transition and
                    // closes the target.
                    if (this.lcs >= TlsSocket.LS3_CLOSE) {
                        return;
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "DEBUG", "Socket Close, " + this);
                    }
                    this.lcs = TlsSocket.LS3_CLOSE;
                    connected = this.connected;
                    if (connected != null) {
                        this.connected = null;
                    }
                }
            }
            if (connected != null) {
                try {
                    connected.close();
                } catch (final Throwable t) {
                    TlsPack.LOG.event(TlsSocket.OWNER, "ERROR", "Socket Close, " + this + ", Error closing the target: " + Format.Throwable.toText(t));
                }
            }
        }
        {
            TransferSocket socket;
            {
                synchronized (this) {
                    // Another path already started closing the engine, so there is nothing left
                    // for this call.
                    if (this.lcs >= TlsSocket.LS4_CLOSING) {
                        return;
                    }
                    // Forces an encode pass with tasks inline and writes the records. If this
                    // flush fails, the handshake and collector checks are skipped and only the
                    // queue decides whether to proceed.
                    if (this.internTxFlushCollected(true, true, true)) {
                        final SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
                        switch (status) {
                        case NOT_HANDSHAKING:
                        case FINISHED: {
                            // Plaintext left in the collector means the engine or the network
                            // would not take it yet; closing now would drop it.
                            if (this.bufferCollectEncode.position() > 0) {
                                if (Report.MODE_DEBUG) {
                                    TlsPack.LOG.event(TlsSocket.OWNER, "DEBUG", "Socket Close, keeping alive, encodeBuffer is not empty, " + this);
                                }
                                return;
                            }
                            break;
                        }
                        // Any other handshake status means the exchange is unfinished, so the
                        // close waits for a later call.
                        default: {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(TlsSocket.OWNER, "DEBU", "Socket Close: close deferred, state incomplete: " + status);
                            }
                            return;
                        }
                        }
                    }
                    // Queued writes still need to pass through the collector; close is retried by
                    // internCheckServerCloseCondition once they have.
                    if (this.writePending != null) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(TlsSocket.OWNER, "DEBUG", "Socket Close, keeping alive, write buffers pending, " + this);
                        }
                        return;
                    }
                    // From here the engine is shut and any further encode work fails.
                    this.lcs = TlsSocket.LS4_CLOSING;
                    try {
                        this.engine.closeOutbound();
                    } catch (final Throwable e) {
                        // ignore
                    }
                    // Cleared under the lock so only this call closes the socket; errors from
                    // closing it are ignored.
                    socket = this.socket;
                    if (socket != null) {
                        this.socket = null;
                    }
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (final Throwable t) {
                    // ignore
                }
            }
            // abort now finds CLOSING, so it skips the engine close, moves on to CLOSED and
            // CLEANED, and finds both references already cleared.
            this.abort("Normal Close");
        }
    }

    /**
     * Orderly end of stream from the underlying socket. Under the lock it enters CLOSING, delivers
     * already-decoded plaintext before closing the inbound engine side, detaches the application
     * target and then runs abortFromSocket for cleanup. Because the target was detached first,
     * abortFromSocket does not abort it; the target is instead closed normally after the lock is
     * released.
     */
    final void closeFromSocket() {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        TransferTarget connected;
        {
            synchronized (this) {
                if (this.lcs < TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "CLOSE(CLIENT)", "state=" + this.engine.getHandshakeStatus());
                    }
                    this.lcs = TlsSocket.LS4_CLOSING;
                    // Delivered before closeInbound so bytes already decrypted still reach the
                    // application.
                    this.internFlushDecoded();
                    try {
                        this.engine.closeInbound();
                    } catch (final SSLException e) {
                        // ignore
                    }
                }
                connected = this.connected;
                if (connected != null) {
                    this.connected = null;
                }
                // abortFromSocket reenters the monitor this thread already holds; with the target
                // cleared above, it only closes the engine and releases the queue.
                if (this.lcs < TlsSocket.LS6_CLEANED) {
                    this.abortFromSocket("Socket Close (from WAN)");
                }
            }
        }
        if (connected != null) {
            try {
                connected.close();
            } catch (final Throwable t) {
                TlsPack.LOG.event(TlsSocket.OWNER, "ERROR", "Socket Close, " + this + ", Error closing the target: " + Format.Throwable.toText(t));
            }
        }
    }

    /**
     * Attaches, replaces or, with null, detaches the application target for decrypted data. Checks
     * outside the lock answer repeated calls quickly and are repeated inside it. Replacing one
     * target with another returns without calling reconnect; a first attachment or a detachment
     * falls through to reconnect when the read interest is out of step. Returns false once a local
     * close has begun.
     */
    @Override
    public final boolean connectTarget(final TransferTarget target) throws IllegalStateException {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        {
            if (target == null) {
                if (this.connected == null) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(
                                TlsSocket.OWNER,
                                "DISCONNECT",
                                "target already disconnected" + ", decoded=" + this.bufferDecoded.position());
                    }
                    return true;
                } else {
                    synchronized (this) {
                        if (this.connected != null) {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(
                                        TlsSocket.OWNER,
                                        "DISCONNECT",
                                        "target disconnected" + ", target=" + this.connected + ", decoded=" + this.bufferDecoded.position());
                            }
                            this.connected = null;
                        } else {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(
                                        TlsSocket.OWNER,
                                        "DISCONNECT",
                                        "target is already disconnected, 2nd attempt" + ", decoded=" + this.bufferDecoded.position());
                            }
                            return true;
                        }
                    }
                }
            } else if (this.connected == target) {
                // Same target again is a no-op; this line is logged even outside debug mode.
                TlsPack.LOG.event(TlsSocket.OWNER, "RECONNECT", "same target is already connected, target=" + target + ", decoded=" + this.bufferDecoded.position());
                return true;
            } else {
                synchronized (this) {
                    if (this.connected == target) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(
                                    TlsSocket.OWNER,
                                    "RECONNECT",
                                    "same target is already connected, 2nd attempt" + ", target=" + target + ", decoded=" + this.bufferDecoded.position());
                        }
                        return true;
                    }
                    if (this.connected != null) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG
                                    .event(
                                            TlsSocket.OWNER,
                                            "RECONNECT",
                                            "another target is already connected, replacing"
                                                    + ", target="
                                                    + target
                                                    + ", previous="
                                                    + this.connected
                                                    + ", decoded="
                                                    + this.bufferDecoded.position());
                        }
                        this.connected = target;
                        return true;
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "CONNECT", "new connection, target=" + target + ", decoded=" + this.bufferDecoded.position());
                    }
                    this.connected = target;
                }
            }
        }
        // Interest equal to (target == null) means it is out of step. Example: attaching on a
        // fresh socket has interest false and a non-null target, so false == false holds and
        // reconnect starts reading; detaching while reading gives true == true.
        if (this.interestReadDecode == (target == null)) {
            return this.reconnect();
        }
        return true;
    }

    /**
     * Runs an action in order with outgoing data. If any plaintext is collected or queued, the
     * function is wrapped in a Launcher and queued behind it, to be launched once that data has
     * been encoded; otherwise it is launched immediately through Act.launch. Returns false once a
     * local close has begun.
     */
    @Override
    public final <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        {
            synchronized (this) {
                if (this.lcs >= TlsSocket.LS3_CLOSE) {
                    return false;
                }
                if (this.writePending != null || this.bufferCollectEncode.position() != 0) {
                    // Converted to an Object-to-Object function, the form the Launcher constructor
                    // takes here.
                    final Function<Object, Object> converted = Convert.Any.toAny(function);
                    this.buffersAdd(new Launcher(process, converted, argument));
                    return true;
                }
                Act.launch(process, function, argument);
                return true;
            }
        }
    }

    /**
     * Resumes the handshake after it was handed off for delegated tasks, holding the monitor
     * throughout. It follows internTlsLoop but always runs inline: tasks run until the engine has
     * none left, handshake records are wrapped from an empty buffer and written, and NEED_UNWRAP
     * calls the receive target's flushCollected. Unless closing has begun, it ends with reconnect.
     * Returns false on failure and true without reconnecting when a close is triggered or already
     * under way.
     */
    final boolean executeTask() throws SSLException {

        synchronized (this) {
            SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
            // A status other than NEED_TASK on entry means another invocation already ran the
            // tasks; this is only logged and the loop proceeds from the current status.
            if (status != SSLEngineResult.HandshakeStatus.NEED_TASK && Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "EXEC-LOOP-RACE",
                        "concurrent async 'executeTask' invocation, status=" + status);
            }
            loop: while (true) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(TlsSocket.OWNER, "EXEC-LOOP", "status=" + status);
                }
                {
                    switch (status) {
                    case NOT_HANDSHAKING: {
                        // The first time the handshake is seen complete, the socket becomes
                        // established and the session is registered with TlsStatusProvider.
                        if (this.lcs == TlsSocket.LS0_INITIAL) {
                            this.lcs = TlsSocket.LS1_ESTABLISHED;
                            TlsStatusProvider.register(this.engine.getSession());
                        }
                        break;
                    }
                    case FINISHED: {
                        if (this.lcs == TlsSocket.LS0_INITIAL) {
                            this.lcs = TlsSocket.LS1_ESTABLISHED;
                            TlsStatusProvider.register(this.engine.getSession());
                        }
                        // Plaintext collected during the handshake is now encoded and written; if
                        // a close was waiting and everything has drained, close runs and the task
                        // ends here.
                        if (!this.internTxFlushCollected(false, true, true)) {
                            return false;
                        }
                        if (!this.internCheckServerCloseCondition(true)) {
                            return true;
                        }
                        break;
                    }
                    case NEED_TASK: {
                        // getDelegatedTask returns null once no tasks remain; only then is the
                        // status re-read and the outer loop resumed.
                        while (true) {
                            final Runnable task = this.engine.getDelegatedTask();
                            if (task == null) {
                                if (Report.MODE_DEBUG) {
                                    TlsPack.LOG.event(TlsSocket.OWNER, "EXEC-TASK", "done with tasks");
                                }
                                status = this.engine.getHandshakeStatus();
                                break;
                            }
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(TlsSocket.OWNER, "EXEC-TASK", "task=" + task);
                            }
                            task.run();
                        }
                        continue loop;
                    }
                    case NEED_WRAP: {
                        final ByteBuffer encodeBuffer = this.bufferEncoded;
                        drain: while (true) {
                            final SSLEngineResult result = this.engine.wrap(TlsSocket.ZERO_BUFFER, encodeBuffer);
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(TlsSocket.OWNER, "EXEC-WRAP", "need wrap, wrap result: " + result);
                            }
                            switch (result.getStatus()) {
                            // With nothing to wrap, the loop resumes with the new status unless
                            // the engine still wants to wrap.
                            case BUFFER_UNDERFLOW: {
                                status = result.getHandshakeStatus();
                                if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                                    continue loop;
                                }
                                break drain;
                            }
                            // An empty encode buffer that still overflows means a single record
                            // cannot fit, which aborts the socket. Otherwise the records are
                            // written out and the wrap is retried only if the network took some
                            // bytes.
                            case BUFFER_OVERFLOW: {
                                final int length = encodeBuffer.position();
                                if (length == 0) {
                                    if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                                        TlsPack.LOG.event(
                                                TlsSocket.OWNER,
                                                "EXEC-WRAP",
                                                "Buffer is too small" + ", tgt=" + encodeBuffer + ", abs=" + this.engine
                                                        .getSession()
                                                        .getApplicationBufferSize());
                                    }
                                    this.abort("Buffer is too small" + ", tgt=" + encodeBuffer + ", abs=" + this.engine
                                            .getSession()
                                            .getApplicationBufferSize());
                                    return false;
                                }
                                if (!this.internTxFlushEncoded()) {
                                    this.close();
                                    return false;
                                }
                                if (length != encodeBuffer.position()) {
                                    continue drain;
                                }
                                break drain;
                            }
                            // OK with NEED_WRAP still pending wraps the next record; once the
                            // status moves on, the encoded records are written before handling it.
                            case OK: {
                                status = result.getHandshakeStatus();
                                if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                                    if (!this.internTxFlushEncoded()) {
                                        this.close();
                                        return false;
                                    }
                                    continue loop;
                                }
                                continue drain;
                            }
                            // The engine reports its outbound side closed: close this socket and
                            // stop.
                            case CLOSED: {
                                this.close();
                                return false;
                            }
                            default: {
                                break drain;
                            }
                            }
                        }
                        break;
                    }
                    case NEED_UNWRAP: {
                        // Unwrap goes through the receive target with everything inline; if the
                        // engine still needs unwrap afterwards, the loop stops and reconnect
                        // re-attaches reading.
                        this.rxTarget.flushCollected(true, true, true);
                        status = this.engine.getHandshakeStatus();
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(TlsSocket.OWNER, "EXEC-UNWRAP", "new status: " + status);
                        }
                        if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != status) {
                            continue loop;
                        }
                        break;
                    }
                    default:
                        continue loop;
                    }
                }
                // Closing was reached while the handshake ran, so reconnect is skipped and reading
                // stays detached.
                if (this.lcs >= TlsSocket.LS4_CLOSING) {
                    return true;
                }
                break loop;
            }
        }
        // reconnect restores the read interest dropped before the hand-off and flushes whatever
        // piled up meanwhile.
        return this.reconnect();
    }

    /**
     * Last-chance cleanup for a socket dropped while its outbound engine side is still open; any
     * error is swallowed so super.finalize is still reached.
     */
    @Override
    protected void finalize() throws Throwable {

        try {
            if (!this.engine.isOutboundDone()) {
                TlsPack.LOG.event(TlsSocket.OWNER, "FINALIZE", "non closed socket, abort on finalize");
                this.abort("Finalized");
            }
        } catch (final Throwable t) {
            // ignore
        }
        super.finalize();
    }

    /**
     * Pushes everything out: forces an encode pass on collected plaintext with tasks inline,
     * writes the records, and only if that succeeded asks the underlying target to flush, outside
     * the lock.
     */
    @Override
    public final void force() {

        if (this.lcs >= TlsSocket.LS5_CLOSED) {
            return;
        }
        synchronized (this) {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return;
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(TlsSocket.OWNER, "FORCE-NIO", "buffer, collected=" + this.bufferCollectEncode.position());
            }
            if (!this.internTxFlushCollected(true, true, true)) {
                return;
            }
            // flush socket!
        }
        this.socketTarget.force();
    }

    /**
     * Flush signal from the network side: delivers decrypted bytes still waiting to the connected
     * target unless the socket is already closed.
     */
    final void forceFromSocket() {

        if (this.lcs < TlsSocket.LS5_CLOSED) {
            this.internFlushDecoded();
        }
    }

    /**
     * Prefixes the underlying identity with "TLS:"; once the socket reference has been cleared the
     * result is "TLS:null".
     */
    @Override
    public final String getIdentity() {

        final TransferSocket socket = this.socket;
        return "TLS:" + (socket == null
                ? null
                : socket.getIdentity());
    }

    /**
     * Delegates to the underlying socket; null once the reference has been cleared.
     */
    @Override
    public final String getLocalAddress() {

        final TransferSocket socket = this.socket;
        return socket == null
                ? null
                : socket.getLocalAddress();
    }

    /**
     * Delegates to the underlying socket; null once the reference has been cleared.
     */
    @Override
    public final String getRemoteAddress() {

        final TransferSocket socket = this.socket;
        return socket == null
                ? null
                : socket.getRemoteAddress();
    }

    /**
     * This object itself receives data for the application side.
     */
    @Override
    public final TransferSource getSource() {

        return this;
    }

    /**
     * This object itself accepts data from the application side.
     */
    @Override
    public final TransferTarget getTarget() {

        return this;
    }

    @Override
    public final TransferDescription getTransferDescription() {

        return this.socket.getTransferDescription();
    }

    /**
     * Completes a deferred close(). When a local close was requested and there is no queued
     * output, no handshake and both the collect and encoded buffers are empty, it calls close
     * inline or schedules it on TlsPack.CTX. Returns false in that case so the caller stops its
     * loop, true otherwise; encode rounds, the FINISHED handling and reconnect all consult it.
     */
    private boolean internCheckServerCloseCondition(final boolean taskInline) {

        if (this.lcs == TlsSocket.LS3_CLOSE
                && this.writePending == null
                && this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                && this.bufferCollectEncode.position() == 0
                && this.bufferEncoded.position() == 0) {
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(TlsSocket.OWNER, "FLUSH-COLLECTED", "Close condition met" + ", inline=" + taskInline);
            }
            if (taskInline) {
                this.close();
            } else {
                Act.launch(TlsPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
            }
            return false;
        }
        return true;
    }

    /**
     * Unwraps ciphertext from source into the decoded buffer and delivers it to the connected
     * target, looping while a target is attached. Without exactUnwrap, each round first lets
     * internTlsLoop process handshake steps on the same source; NEED_TASK hands the socket to
     * TlsTaskProcessor, and NEED_WRAP or an empty source ends the call. Returns false when the
     * socket or engine is closed, the engine throws, a record cannot fit, or the target refuses
     * data; true means stop for now.
     */
    final boolean internDecode(final ByteBuffer source, final boolean exactUnwrap, final boolean taskInline) {

        final ByteBuffer target = this.bufferDecoded;
        do {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return false;
            }
            SSLEngineResult result;
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "DECODE",
                        "decode next"
                                + ", unwrap="
                                + exactUnwrap
                                + ", src="
                                + source.remaining()
                                + " bytes"
                                + ", tgt="
                                + target.position()
                                + " bytes");
            }
            try {
                if (!exactUnwrap) {
                    SSLEngineResult.HandshakeStatus hstatus = this.internTlsLoop(source, taskInline);
                    if (hstatus == null) {
                        return false;
                    }
                    switch (hstatus) {
                    case NEED_TASK:
                        // Reading is detached before the hand-off and the interest flag cleared,
                        // so reconnect re-attaches it after executeTask.
                        if (!this.socketSource.connectTarget(null)) {
                            return false;
                        }
                        this.interestReadDecode = false;
                        TlsTaskProcessor.enqueueSocket(this);
                        return true;
                    case NEED_WRAP:
                        return true;
                    default: {
                        if (!source.hasRemaining()) {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(
                                        TlsSocket.OWNER,
                                        "DECODE",
                                        "buffers are empty -> stopping"
                                                + ", src="
                                                + source.remaining()
                                                + " bytes"
                                                + ", tgt="
                                                + target.position()
                                                + " bytes");
                            }
                            return true;
                        }
                        break;
                    }
                    }
                }
                // Reached in exactUnwrap mode, or when the handshake loop returned a status other
                // than NEED_TASK or NEED_WRAP and source still has bytes.
                result = this.engine.unwrap(source, target);
            } catch (final Throwable e) {
                if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            TlsSocket.OWNER,
                            "DECODE-EXCEPTION",
                            Format.Throwable
                                    .toText("src=" + source + ", tgt=" + target + ", abs=" + this.engine.getSession()
                                            .getApplicationBufferSize() + ", id=" + System.identityHashCode(this), e));
                }
                // Inline callers abort directly; otherwise the abort is scheduled on TlsPack.CTX,
                // as the deferred close is.
                if (taskInline) {
                    this.abort("Throwable on SSL Unwrap: " + e.getMessage());
                } else {
                    Act.launch(TlsPack.CTX, Abortable.ABORT_FUNCTION, this);
                }
                return false;
            }
            final SSLEngineResult.Status status = result.getStatus();
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "DECODE",
                        "decode "
                                + status
                                + ", src="
                                + source.remaining()
                                + " bytes"
                                + ", tgt="
                                + target.position()
                                + " bytes"
                                + ", handshake="
                                + this.engine.getHandshakeStatus());
            }
            switch (status) {
            // Incomplete record: deliver what has been decoded so far and return, waiting for more
            // ciphertext.
            case BUFFER_UNDERFLOW: {
                if (!this.internFlushDecoded()) {
                    return false;
                }
                return true;
            }
            // Decoded buffer full. Empty yet overflowing means one record cannot fit, so decoding
            // fails; otherwise the bytes are offered to the target and the unwrap is retried only
            // if it took some. Example: 20000 decoded, target takes 12000, position drops to 8000,
            // so the retry has 24768 bytes free.
            case BUFFER_OVERFLOW: {
                final int length = target.position();
                if (length == 0) {
                    if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                        TlsPack.LOG.event(
                                TlsSocket.OWNER,
                                "DECODE",
                                "Buffer is too small"
                                        + ", tgt="
                                        + target
                                        + ", abs="
                                        + this.engine.getSession().getApplicationBufferSize());
                    }
                    return false;
                }
                if (!this.internFlushDecoded()) {
                    return false;
                }
                if (length == target.position()) {
                    return true;
                }
                break;
            }
            case CLOSED:
                return false;
            default:
                break;
            }
            // exactUnwrap ends after one successful unwrap, without delivering its output to the
            // target.
            if (exactUnwrap) {
                return true;
            }
            if (!this.internFlushDecoded()) {
                return false;
            }
        } while (this.connected != null);
        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(TlsSocket.OWNER, "DECODE", "target disconnected, stop decoding");
        }
        return true;
    }

    /**
     * Wraps plaintext from source into the encoded buffer and writes the records to the underlying
     * target, repeating until source is used up, progress stalls or a deferred close fires. Each
     * round first runs internTlsLoop with no ciphertext source, so handshake steps come before
     * application data; NEED_TASK hands the socket to TlsTaskProcessor and NEED_UNWRAP returns
     * true with source untouched. Callers pass a flipped buffer and compact it afterwards, so
     * unconsumed bytes stay for the next attempt.
     */
    final boolean internEncode(final ByteBuffer source, final boolean taskInline) {

        final ByteBuffer target = this.bufferEncoded;
        do {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return false;
            }
            SSLEngineResult result;
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "ENCODE",
                        "encode next" + ", src=" + source.remaining() + " bytes" + ", tgt=" + target.position() + " bytes");
            }
            try {
                SSLEngineResult.HandshakeStatus hstatus = this.internTlsLoop(null, taskInline);
                if (hstatus == null) {
                    return false;
                }
                switch (hstatus) {
                case NEED_TASK:
                    if (!this.socketSource.connectTarget(null)) {
                        return false;
                    }
                    this.interestReadDecode = false;
                    TlsTaskProcessor.enqueueSocket(this);
                    return true;
                // Application data waits while the engine needs input from the peer; callers keep
                // the unread bytes.
                case NEED_UNWRAP:
                    return true;
                default: {
                    if (!source.hasRemaining()) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(
                                    TlsSocket.OWNER,
                                    "ENCODE",
                                    "buffers are empty -> stopping"
                                            + ", src="
                                            + source.remaining()
                                            + " bytes"
                                            + ", tgt="
                                            + target.position()
                                            + " bytes");
                        }
                        return true;
                    }
                    result = this.engine.wrap(source, target);
                    break;
                }
                }
            } catch (final Throwable e) {
                if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            TlsSocket.OWNER,
                            "ENCODE-EXCEPTION",
                            Format.Throwable
                                    .toText("src=" + source + ", tgt=" + target + ", abs=" + this.engine.getSession()
                                            .getApplicationBufferSize() + ", id=" + System.identityHashCode(this), e));
                }
                if (taskInline) {
                    this.abort("Throwable on SSL Wrap: " + e.getMessage());
                } else {
                    Act.launch(TlsPack.CTX, Abortable.ABORT_FUNCTION, this);
                }
                return false;
            }
            final SSLEngineResult.Status status = result.getStatus();
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "ENCODE",
                        "encode "
                                + status
                                + ", src="
                                + source.remaining()
                                + " bytes"
                                + ", tgt="
                                + target.position()
                                + " bytes"
                                + ", handshake="
                                + this.engine.getHandshakeStatus());
            }
            switch (status) {
            case BUFFER_UNDERFLOW:
                return true;
            // Same overflow rule as decoding: fail on an empty buffer, otherwise write records out
            // and retry only if the network took some of them.
            case BUFFER_OVERFLOW: {
                final int length = target.position();
                if (length == 0) {
                    if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                        TlsPack.LOG.event(
                                TlsSocket.OWNER,
                                "ENCODE",
                                "Buffer is too small" + ", tgt=" + target + ", abs=" + this.engine.getSession()
                                        .getApplicationBufferSize());
                    }
                    return false;
                }
                if (!this.internTxFlushEncoded()) {
                    return false;
                }
                if (length == target.position()) {
                    return true;
                }
                break;
            }
            // The engine's outbound side is closed, so application data can no longer be wrapped.
            case CLOSED:
                return false;
            default:
                break;
            }
            // After a successful wrap the records are written immediately, so the encoded buffer
            // does not fill across rounds.
            if (!this.internTxFlushEncoded()) {
                return false;
            }
        } while (this.internCheckServerCloseCondition(taskInline));
        return true;
    }

    /**
     * Offers decoded bytes to the connected target until the buffer is empty or a pass moves
     * nothing. With no target attached the bytes are kept and true is returned; false comes only
     * when the target rejects the data. Flip and compact bracket each pass so the buffer ends in
     * write mode.
     */
    private boolean internFlushDecoded() {

        final ByteBuffer bufferDecoded = this.bufferDecoded;
        int available;
        drain: while ((available = bufferDecoded.position()) > 0) {
            final TransferTarget connected = this.connected;
            if (connected == null) {
                return true;
            }
            bufferDecoded.flip();
            try {
                if (!connected.absorbNio(bufferDecoded)) {
                    return false;
                }
            } finally {
                bufferDecoded.compact();
            }
            // Partial acceptance retries; a pass with no progress returns true and leaves the rest
            // for the next flush.
            if (bufferDecoded.position() != available) {
                continue drain;
            }
            return true;
        }
        return true;
    }

    /**
     * Drives the handshake until the engine's status lets the caller continue and returns that
     * status, or null when the caller must stop: socket closed, record too large, write failed or
     * engine CLOSED. sourceDecode supplies ciphertext for NEED_UNWRAP on the decode side; the
     * encode side passes null and the receive target's flushCollected is called instead. FINISHED
     * also flushes plaintext collected during the handshake. With taskInline false, NEED_TASK is
     * returned for the caller to hand off.
     */
    private final SSLEngineResult.HandshakeStatus internTlsLoop(final ByteBuffer sourceDecode,
                                                                final boolean taskInline) throws SSLException {

        SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
        loop: while (true) {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return null;
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-NEXT", "Handshake status=" + status + ", taskInline=" + taskInline);
            }
            switch (status) {
            // The first NOT_HANDSHAKING marks the socket established; the status is returned so
            // application data can move.
            case NOT_HANDSHAKING: {
                if (this.lcs == TlsSocket.LS0_INITIAL) {
                    this.lcs = TlsSocket.LS1_ESTABLISHED;
                    TlsStatusProvider.register(this.engine.getSession());
                }
                return status;
            }
            case FINISHED: {
                if (this.lcs == TlsSocket.LS0_INITIAL) {
                    this.lcs = TlsSocket.LS1_ESTABLISHED;
                    TlsStatusProvider.register(this.engine.getSession());
                }
                // [$]/encodeBuffer -> encode[+lcs] until everything is encrypted
                if (!this.internTxFlushCollected(false, taskInline, true)) {
                    return null;
                }
                // close-on-flush if (collected == 0 && encoded == 0)?
                if (!this.internCheckServerCloseCondition(taskInline)) {
                    return null;
                }
                return status;
            }
            case NEED_TASK: {
                // Returning NEED_TASK lets the caller detach reading and queue the socket for
                // TlsTaskProcessor instead of running tasks on this thread.
                if (!taskInline) {
                    return status;
                }
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-TASK", "need task - executing inline");
                }
                while (true) {
                    final Runnable task = this.engine.getDelegatedTask();
                    if (task == null) {
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-TASK", "done with tasks");
                        }
                        status = this.engine.getHandshakeStatus();
                        break;
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-TASK", "task=" + task);
                    }
                    task.run();
                }
                continue loop;
            }
            // Produces handshake records by wrapping an empty source until the engine wants
            // something else.
            case NEED_WRAP: {
                final ByteBuffer encodeBuffer = this.bufferEncoded;
                drain: while (true) {
                    final SSLEngineResult result = this.engine.wrap(TlsSocket.ZERO_BUFFER, encodeBuffer);
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-WRAP", "need wrap, wrap result: " + result);
                    }
                    switch (result.getStatus()) {
                    case BUFFER_UNDERFLOW: {
                        status = result.getHandshakeStatus();
                        if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                            continue loop;
                        }
                        return status;
                    }
                    case BUFFER_OVERFLOW: {
                        final int length = encodeBuffer.position();
                        if (length == 0) {
                            if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                                TlsPack.LOG.event(
                                        TlsSocket.OWNER,
                                        "TLS-LOOP-WRAP",
                                        "Buffer is too small" + ", tgt=" + encodeBuffer + ", abs=" + this.engine
                                                .getSession()
                                                .getApplicationBufferSize());
                            }
                            return null;
                        }
                        if (!this.internTxFlushEncoded()) {
                            return null;
                        }
                        {
                            final StringBuilder msg = new StringBuilder();
                            msg.append(">>>>>>>>>> FLUSH? ").append(encodeBuffer.position());
                            System.out.println(msg);
                        }
                        // The wrap is retried, after yielding the thread, only if the network took
                        // some of the records; if nothing moved, NEED_WRAP is returned.
                        if (length != encodeBuffer.position()) {
                            Thread.yield();
                            continue drain;
                        }
                        return status;
                    }
                    case OK: {
                        status = result.getHandshakeStatus();
                        if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                            if (!this.internTxFlushEncoded()) {
                                return null;
                            }
                            continue loop;
                        }
                        continue drain;
                    }
                    case CLOSED: {
                        return null;
                    }
                    default: {
                        return status;
                    }
                    }
                }
            }
            case NEED_UNWRAP: {
                // Encode side: the receive target's flushCollected is called, then the status is
                // re-read; a status still at NEED_UNWRAP is returned to the caller.
                if (sourceDecode == null) {
                    this.rxTarget.flushCollected(true, true, taskInline);
                    status = this.engine.getHandshakeStatus();
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "new status: " + status);
                    }
                    if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != status) {
                        continue loop;
                    }
                    return status;
                }
                // Decode side: unwrap directly from the caller's ciphertext into the decoded
                // buffer.
                final SSLEngineResult result = this.engine.unwrap(sourceDecode, this.bufferDecoded);
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "need unwrap, unwrap result: " + result);
                }
                switch (result.getStatus()) {
                // Partial record: NEED_UNWRAP is returned, and internDecode then finds either an
                // empty source or the same partial record and stops.
                case BUFFER_UNDERFLOW:
                    return status;
                case BUFFER_OVERFLOW: {
                    status = result.getHandshakeStatus();
                    if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != status) {
                        continue loop;
                    }
                    return status;
                }
                case OK:
                    status = result.getHandshakeStatus();
                    continue loop;
                case CLOSED:
                    return null;
                default:
                    return status;
                }
            }
            default:
                return status;
            }
        }
    }

    /**
     * Moves queued output into the collect buffer, encodes it and optionally writes the records
     * out. Queued buffers are copied in FIFO order until the collector is full; a queued Launcher
     * is launched against the socket target only after everything collected before it has been
     * encoded. force encodes even an empty collector, which still lets internEncode advance the
     * handshake; flushEncoded adds a final write of the records. Returns false when any step
     * fails.
     */
    private boolean internTxFlushCollected(final boolean force, final boolean taskInline, final boolean flushEncoded) {

        final ByteBuffer bufferCollectEncode = this.bufferCollectEncode;
        Deque<Object> writePending;
        do {
            {
                writePending = this.writePending;
                if (writePending != null && bufferCollectEncode.hasRemaining()) {
                    dosend: while (true) {
                        final Object currentObject = writePending.peekFirst();
                        // An exhausted queue is dropped so writers go back to the direct path.
                        if (currentObject == null) {
                            this.writePending = null;
                            break dosend;
                        }
                        if (currentObject instanceof Launcher) {
                            /*
                             * special marker, launched once the data queued before it is encoded
                             */
                            final int collectedBytes = bufferCollectEncode.position();
                            if (collectedBytes > 0) {
                                bufferCollectEncode.flip();
                                try {
                                    if (!this.internEncode(bufferCollectEncode, taskInline)) {
                                        return false;
                                    }
                                } finally {
                                    bufferCollectEncode.compact();
                                }
                                if (!this.internTxFlushEncoded()) {
                                    return false;
                                }
                                // The engine took nothing, so the launcher stays at the head and
                                // the call ends with success for a later retry.
                                if (bufferCollectEncode.position() == collectedBytes) {
                                    return true;
                                }
                                continue dosend;
                            }
                            writePending.removeFirst();
                            ((Launcher) currentObject).launch(this.socketTarget);
                        } else {
                            final TransferBuffer currentBuffer = (TransferBuffer) currentObject;
                            if (currentBuffer.hasRemaining()) {
                                TransferBuffer replacement;
                                try {
                                    // The returned buffer, when it still has bytes, replaces the
                                    // head of the queue so the remainder keeps its place.
                                    replacement = currentBuffer.toNioBuffer(bufferCollectEncode);
                                } catch (final IOException e) {
                                    this.abort("IOException: " + e.getMessage());
                                    return false;
                                }
                                if (replacement != null && replacement.hasRemaining()) {
                                    writePending.removeFirst();
                                    writePending.addFirst(replacement);
                                } else {
                                    writePending.removeFirst();
                                }
                                // Collector full: stop draining; the queue is dropped if this
                                // buffer was its last entry.
                                if (!bufferCollectEncode.hasRemaining()) {
                                    if (writePending.isEmpty()) {
                                        this.writePending = null;
                                    }
                                    break dosend;
                                }
                                continue dosend;
                            }
                            // Empty buffers are removed without copying.
                            writePending.removeFirst();
                        }
                    }
                }
            }
            if (force || bufferCollectEncode.position() > 0) {
                bufferCollectEncode.flip();
                try {
                    if (!this.internEncode(bufferCollectEncode, taskInline)) {
                        return false;
                    }
                } finally {
                    bufferCollectEncode.compact();
                }
            }
            if (flushEncoded && !this.internTxFlushEncoded()) {
                return false;
            }
        } while (writePending != null && bufferCollectEncode.hasRemaining());
        return true;
    }

    /**
     * Writes encoded records to the underlying target until the encoded buffer is empty; returns
     * false if the target rejects them. Flip and compact bracket each write, so unwritten bytes
     * stay at the front in write mode.
     */
    private boolean internTxFlushEncoded() {

        final ByteBuffer bufferEncoded = this.bufferEncoded;
        int length;
        while ((length = bufferEncoded.position()) > 0) {
            bufferEncoded.flip();
            try {
                if (!this.socketTarget.absorbNio(bufferEncoded)) {
                    return false;
                }
            } finally {
                bufferEncoded.compact();
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocket.OWNER,
                        "FLUSH-ENCODED",
                        "flushed " + (length - bufferEncoded.position()) + " of " + length + " bytes into network " + "socket");
            }
        }
        return true;
    }

    /**
     * Open only while the socket reference is held and the underlying socket reports itself open.
     */
    @Override
    public final boolean isOpen() {

        final TransferSocket socket = this.socket;
        if (socket != null && socket.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Brings the read interest in line with need: ciphertext is read while an application target
     * is attached or the handshake is waiting to unwrap. When reading is wanted, it first
     * processes what the receive target collected, delivers decoded bytes, flushes collected
     * output with tasks inline and checks for a deferred close, all under the lock. The source is
     * then attached or detached outside the lock, and a failure there aborts from the socket side.
     * Returns false when closing or on any failure.
     */
    private final boolean reconnect() {

        final boolean newInterestReadDecode;
        {
            synchronized (this) {
                if (this.lcs >= TlsSocket.LS4_CLOSING) {
                    return false;
                }
                final boolean connected = this.connected != null;
                if (connected || this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                    if (!this.rxTarget.flushCollected(false, false, true)) {
                        return false;
                    }
                    if (!this.internFlushDecoded()) {
                        return false;
                    }
                    // The flushes above can start closing, so the state is checked again before
                    // encoding.
                    if (this.lcs >= TlsSocket.LS4_CLOSING) {
                        return false;
                    }
                    if (!this.internTxFlushCollected(false, true, true)) {
                        this.abort("Can't flush encryption on (re)connect");
                        return false;
                    }
                    if (!this.internCheckServerCloseCondition(true)) {
                        return false;
                    }
                    // Recomputed because the flushes may have advanced the handshake.
                    newInterestReadDecode = connected || this.engine
                            .getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
                } else {
                    newInterestReadDecode = false;
                }
            }
        }
        if (this.interestReadDecode != newInterestReadDecode) {
            if (newInterestReadDecode) {
                if (!this.socketSource.connectTarget(this.rxTarget)) {
                    this.abortFromSocket("Can't Connect a Lan-2-Wan Target");
                    return false;
                }
            } else if (!this.socketSource.connectTarget(null)) {
                this.abortFromSocket("Can't Disconnect a Lan-2-Wan Target");
                return false;
            }
            this.interestReadDecode = newInterestReadDecode;
        } else {
            // Interest unchanged: instead the underlying socket is checked, and a closed or
            // released socket aborts this one from the socket side.
            final TransferSocket socket = this.socket;
            if (socket == null || !socket.isOpen()) {
                this.abortFromSocket("Underlying Socket is Closed");
                return false;
            }
        }
        return true;
    }

    /**
     * Delegates to the underlying socket and returns its result.
     */
    @Override
    public final TransferDescription setTransferDescription(final TransferDescription transferDescription) {

        return this.socket.setTransferDescription(transferDescription);
    }

    /**
     * Describes the session, handshake status and underlying socket; log messages include it
     * through string concatenation with this.
     */
    @Override
    public final String toString() {

        final StringBuilder builder = new StringBuilder();
        builder.append("[TlsSocket[");
        builder.append(this.engine.getSession());
        builder.append(", handshake=");
        builder.append(this.engine.getHandshakeStatus());
        builder.append(", parent=");
        builder.append(this.socket);
        builder.append("]]");
        return builder.toString();
    }

}
