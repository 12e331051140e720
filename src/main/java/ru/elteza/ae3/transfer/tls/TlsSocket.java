/*
 * Layers TLS over an existing TransferSocket with an SSLEngine: plaintext written here is
 * gathered, wrapped and pushed to the underlying socket's target, while network bytes received
 * through rxTarget are unwrapped and handed to the reader attached with connectTarget. Outgoing
 * bytes go from the absorb methods into bufferCollectEncode, or into the writePending queue when
 * order must be kept, then through internEncode into bufferEncoded and out through
 * internTxFlushEncoded. Incoming bytes go through internDecode into bufferDecoded and out through
 * internFlushDecoded. Both directions first pass through internTlsLoop or executeTask, which drive
 * the handshake and can hold data back until it is done. The byte lcs records a lifecycle stage
 * that only rises, and the object's monitor guards the buffers, queue and links.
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
import ru.elteza.util.WeakFinalizer;

/**
 * Acts as its own source and target: getSource and getTarget return this object, so the plaintext
 * reader and writer both talk to the instance that owns the engine.
 */
final class TlsSocket implements TransferSocket, TransferSource, TransferTarget {
    /**
     * Lifecycle stages held in lcs, in the order they are reached: 1 once the handshake completes,
     * 3 when a local close was requested but data may still drain, 4 once closing began, 5 when
     * the engine is closed, 6 after queued work was destroyed; methods compare with < and >=, so
     * the numeric order matters.
     */
    private static final byte LS0_INITIAL = 0;
    private static final byte LS1_ESTABLISHED = 1; // established
    private static final byte LS2_READ_EOF = 2;
    private static final byte LS3_CLOSE = 3; // graceful close
    private static final byte LS4_CLOSING = 4;
    private static final byte LS5_CLOSED = 5;
    private static final byte LS6_CLEANED = 6;
    private static final String OWNER = "TLS/SOCKET";

    /**
     * Registered with WeakFinalizer in the constructor; if the engine's outbound side is not done
     * yet, the socket is aborted, and every Throwable raised on the way is swallowed.
     */
    private static void finalizeStatic(final TlsSocket instance) {
        try {
            if (!instance.engine.isOutboundDone()) {
                TlsPack.LOG.event(OWNER, "FINALIZE", "non closed socket, abort on finalize");
                instance.abort("Finalized");
            }
        } catch (final Throwable t) {
            // will be ignored
        }
    }

    /**
     * Empty source for wrap calls that only need the engine to emit handshake records or
     * close_notify.
     */
    private static final ByteBuffer ZERO_BUFFER = ByteBuffer.allocate(0);

    /**
     * Plaintext written by callers and gathered before wrapping; kept in fill mode, so position is
     * the count of bytes held, flipped for wrap and compacted after; it also keeps writes while
     * the handshake stops wrapping.
     */
    private final ByteBuffer bufferCollectEncode;

    /**
     * Plaintext produced by unwrap and not yet taken by the reader; kept in fill mode and left in
     * place while no reader is attached.
     */
    private final ByteBuffer bufferDecoded;

    /**
     * TLS records produced by wrap and not yet accepted by the underlying socket target; kept in
     * fill mode like the other two buffers.
     */
    private final ByteBuffer bufferEncoded;

    /**
     * Reader of decoded plaintext set by connectTarget; null while detached, and cleared by close,
     * abort, closeFromSocket and unwrap.
     */
    private TransferTarget connected = null;

    private final SSLEngine engine;

    /**
     * Whether rxTarget is meant to be attached to the underlying source; reconnect changes the
     * attachment to match, and the encode and decode paths clear it when a delegated task must run
     * elsewhere.
     */
    private boolean interestReadDecode;

    /**
     * Current lifecycle stage; every assignment is guarded so it only rises, and many methods read
     * it without the monitor as a fast exit, then read it again under the monitor before acting.
     */
    private byte lcs = LS0_INITIAL;

    /**
     * Target handed to the underlying source to receive network bytes while read interest is on.
     */
    private final TlsSocketRxTarget rxTarget;

    /**
     * Underlying socket; set to null once it is closed, aborted or handed back by
     * unwrapAndDestroySslEngine, so every reader of it checks for null.
     */
    private TransferSocket socket;

    private final TransferSource socketSource;

    private final TransferTarget socketTarget;

    /**
     * Ordered queue of TransferBuffer and Launcher entries that could not go into
     * bufferCollectEncode; while it is non-null every new write or action is appended behind it so
     * bytes and actions leave in the order given, and it returns to null once drained.
     */
    private Deque<Object> writePending = null;

    /**
     * Reads the underlying socket's source and target once, creates the receive target and three
     * buffers of 32 * 1024 = 32768 bytes; read interest starts off, so nothing is attached to the
     * underlying source until reconnect decides a reader or the handshake needs it.
     */
    TlsSocket(final TransferSocket socket, final SSLEngine engine) {
        WeakFinalizer.register(this, TlsSocket::finalizeStatic); // x -> finalizeStatic(x)
        this.socket = socket;
        this.engine = engine;

        this.socketSource = socket.getSource();
        this.socketTarget = socket.getTarget();
        this.rxTarget = new TlsSocketRxTarget(this);

        this.bufferDecoded = ByteBuffer.allocate(32 * 1024);
        this.bufferEncoded = ByteBuffer.allocate(32 * 1024);
        this.bufferCollectEncode = ByteBuffer.allocate(32 * 1024);

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(OWNER, "INIT", "parent=" + socket);
        }

        this.interestReadDecode = false;
    }

    /**
     * Tears the socket down at once: the engine is closed in both directions if closing had not
     * begun, lcs goes to 6, queued buffers and launchers are destroyed, and the reader and
     * underlying socket are detached under the monitor, then aborted after it is released. A
     * second call returns at the first check because lcs is already 6.
     */
    @Override
    public final void abort(final String message) {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        final TransferTarget connected;
        final TransferSocket socket;
        synchronized (this) {
            if (this.lcs < TlsSocket.LS5_CLOSED) {
                if (this.lcs < TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "ABORT(SERVER)", "state=" + this.engine.getHandshakeStatus());
                    }
                    // Exceptions from both engine close calls are ignored, so teardown always
                    // reaches stage 6.
                    this.lcs = TlsSocket.LS4_CLOSING;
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
                // Each queued entry is destroyed rather than sent; later writes are refused by the
                // lcs checks at their entry.
                if (this.writePending != null) {
                    Object object;
                    while ((object = this.writePending.pollFirst()) != null) {
                        if (object instanceof final Launcher launcher) {
                            launcher.destroy();
                        }
                        if (object instanceof final TransferBuffer buffer) {
                            buffer.destroy();
                        }
                    }
                    this.writePending = null;
                }
            }
            // Links are read and cleared under the monitor, so only one caller gets a non-null
            // value to abort.
            connected = this.connected;
            if (connected != null) {
                this.connected = null;
            }
            socket = this.socket;
            if (socket != null) {
                this.socket = null;
            }
        }
        if (connected != null) {
            try {
                connected.abort(message);
            } catch (final Throwable t) {
                TlsPack.LOG.event(OWNER, "ERROR", "Socket Abort, " + this //
                        + ", reason: " + message //
                        + ", Error aborting the target: " + Format.Throwable.toText(t));
            }
        }
        if (socket != null) {
            socket.abort(message);
        }
    }

    /**
     * Writes one byte and refuses with false once close was requested (stage 3 or later). The byte
     * is gathered and an encode forced at once with flushEncoded off, though internEncode still
     * pushes each record it produces.
     */
    @Override
    public final boolean absorb(final int i) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(OWNER, "ABSORB-ONE", "buffer, i=0x" + Integer.toHexString(i) + ", collected=" + collected.position());
        }
        synchronized (this) {
            // With a queue present every write goes behind it, and a full gather buffer also
            // queues the byte as a one-byte buffer, so it cannot overtake bytes not yet wrapped.
            if (this.writePending != null || !collected.hasRemaining()) {
                this.buffersAdd(Transfer.singletonBuffer((byte) i));
                return true;
            }
            collected.put((byte) i);
            return this.internTxFlushCollected(true, false, false);
        }
    }

    /**
     * Wraps the caller's array region as a TransferBuffer and goes through absorbBuffer.
     */
    @Override
    public final boolean absorbArray(final byte[] buffer, final int offset, final int length) {

        return this.absorbBuffer(Transfer.wrapBuffer(buffer, offset, length));
    }

    /**
     * Copies the buffer into the gather buffer piece by piece, encoding after each piece, until it
     * is drained. When it cannot copy, because a queue exists or the gather buffer stays full, the
     * remaining buffer object itself is queued and true is returned. An IOException only yields
     * false; any other Throwable aborts the socket.
     */
    @Override
    public final boolean absorbBuffer(TransferBuffer buffer) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(
                    OWNER,
                    "ABSORB-BUF",
                    "buffer, remaining=" + buffer.remaining() + ", collected=" + collected.position());
        }
        while (buffer != null && buffer.hasRemaining()) {
            try {
                synchronized (this) {
                    if (this.writePending != null || !collected.hasRemaining()) {
                        this.buffersAdd(buffer);
                        return true;
                    }
                    // toNioBuffer copies as much as fits into collected and returns what is left;
                    // the loop treats null as nothing left.
                    buffer = buffer.toNioBuffer(collected);
                    // On encode failure the rest of buffer is left unconsumed and false goes back
                    // to the caller.
                    if (!this.internTxFlushCollected(true, false, false)) {
                        return false;
                    }
                }
            } catch (final IOException e) {
                TlsPack.LOG.event(OWNER, "EXCEPTION/L-W", Format.Throwable.toText(e));
                return false;
            } catch (final Throwable t) {
                TlsPack.LOG.event(OWNER, "EXCEPTION/L-W", Format.Throwable.toText(
                        "sbrb=" + buffer.remaining() + ", tbrb=" + collected.remaining() + ", tbrp=" //
                                + collected.position() + ", tbrl=" + collected.limit() + ", id="//
                                + System.identityHashCode(this)//
                        , t));
                this.abort("Throwable");
                return false;
            }
        }
        return true;
    }

    /**
     * Takes bytes from a caller-owned ByteBuffer. With a queue present the remaining bytes are
     * copied into a new array, so the queue never holds the caller's buffer. With nothing gathered
     * the bytes are wrapped straight from the caller's buffer; when bytes are already gathered, or
     * the engine cannot wrap yet, new bytes are appended to the gather buffer so they stay behind
     * earlier data.
     */
    @Override
    public final boolean absorbNio(final ByteBuffer sourceBuffer) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        final ByteBuffer collected = this.bufferCollectEncode;
        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(
                    OWNER,
                    "ABSORB-NIO",
                    "buffer, remaining=" + sourceBuffer.remaining() + ", collected=" + collected.position());
        }
        synchronized (this) {
            if (this.writePending != null) {
                final byte[] bytes = new byte[sourceBuffer.remaining()];
                sourceBuffer.get(bytes);
                this.buffersAdd(Transfer.wrapBuffer(bytes));
                return true;
            }
            // collect is set once a direct wrap took nothing; the next pass then only parks bytes
            // in the gather buffer and returns.
            boolean collect = false;
            while (true) {
                final int inboundRemaining = sourceBuffer.remaining();
                final int collectedBytes = collected.position(); // collected
                // Gathered bytes must be wrapped before new ones, so input is appended and the
                // whole buffer encoded; e.g. 100 bytes gathered and 50 arriving with room to
                // spare: position goes to 150, a full wrap compacts it to 0, which differs from
                // 100, so the loop runs again and the else branch returns with nothing left.
                if (collect || collectedBytes > 0) {
                    if (inboundRemaining > 0) {
                        final int weMayConsume = collected.remaining(); // collected
                        if (weMayConsume > 0) {
                            final int weWillConsume = weMayConsume >= inboundRemaining //
                                    ? inboundRemaining
                                    : weMayConsume;
                            // weWillConsume is the smaller of room and incoming bytes, copied
                            // straight into the backing array after the gathered ones; e.g. 200
                            // bytes of room and 500 incoming copies 200.
                            sourceBuffer.get(collected.array(), collected.arrayOffset() + collectedBytes, weWillConsume);
                            collected.position(collectedBytes + weWillConsume);
                        }
                    }
                    if (collect) {
                        return true;
                    }
                    // flip exposes the gathered bytes to wrap, and compact in finally moves any
                    // unwrapped rest to the front, restoring fill mode even if encoding throws.
                    collected.flip();
                    try {
                        if (!this.internEncode(collected, false)) {
                            return false;
                        }
                    } finally {
                        collected.compact();
                    }
                    // The pass ends when position after compaction equals the count before this
                    // pass's top-up, for instance when a full buffer took nothing new and nothing
                    // was wrapped.
                    if (collected.position() == collectedBytes) {
                        return true;
                    }
                } else {
                    if (inboundRemaining == 0) {
                        return true;
                    }
                    // Nothing is gathered, so the caller's bytes are wrapped in place without a
                    // copy; if any were consumed the loop tries again.
                    if (!this.internEncode(sourceBuffer, false)) {
                        return false;
                    }
                    {
                        final int inboundLeft = sourceBuffer.remaining();
                        if (inboundLeft != inboundRemaining) {
                            continue;
                        }
                        {
                            // No bytes were consumed, e.g. while the handshake waits on the peer:
                            // the bytes are parked in the gather buffer if it has room, otherwise
                            // copied into a queued buffer.
                            final int weMayConsume = collected.remaining();
                            if (weMayConsume > 0) {
                                collect = true;
                            } else {
                                final byte[] bytes = new byte[inboundLeft];
                                sourceBuffer.get(bytes);
                                this.buffersAdd(Transfer.wrapBuffer(bytes));
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Graceful close in two phases. The first, run once, moves to stage 3 so new writes are
     * refused, and closes the reader outside the monitor. The second drains gathered data and
     * sends close_notify; it returns early, leaving stage 3, while the handshake is incomplete,
     * gathered bytes remain or queued writes remain. internCheckServerCloseCondition calls close
     * again when these clear, and that call skips the first phase.
     */
    @Override
    public final void close() {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        // Phase one runs only for the caller that moves the stage to 3; the second check under the
        // monitor settles concurrent calls.
        if (this.lcs < TlsSocket.LS3_CLOSE) {
            final TransferTarget connected;
            synchronized (this) {
                if (this.lcs >= TlsSocket.LS3_CLOSE) {
                    return;
                }
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(OWNER, "DEBUG", "Socket Close, " + this);
                }
                this.lcs = TlsSocket.LS3_CLOSE;
                connected = this.connected;
                if (connected != null) {
                    this.connected = null;
                }
            }
            if (connected != null) {
                try {
                    connected.close();
                } catch (final Throwable t) {
                    TlsPack.LOG.event(OWNER, "ERROR", "Socket Close, " + this //
                            + ", Error closing the target: " + Format.Throwable.toText(t));
                }
            }
        }
        final TransferSocket socket;
        synchronized (this) {
            // Phase two stops once another path has begun closing.
            if (this.lcs >= TlsSocket.LS4_CLOSING) {
                return;
            }
            // Forces an encode and flush of gathered and queued data; if that fails, the close
            // still goes on to the queue check.
            if (this.internTxFlushCollected(true, true, true)) {
                final SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
                switch (status) {
                    case NOT_HANDSHAKING :
                    case FINISHED :
                        // After a full flush attempt, bytes still gathered mean the engine or
                        // network did not take them, so the close is deferred.
                        if (this.bufferCollectEncode.position() > 0) {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(
                                        OWNER,
                                        "DEBUG",
                                        "Socket Close, keeping alive, encodeBuffer is not empty, "//
                                                + this);
                            }
                            return;
                        }
                        break;
                    default :
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "DEBU", "Socket Close: close deferred, state incomplete: " + status);
                        }
                        return;
                }
            }
            // Queued entries that the gather buffer could not yet take keep the socket open at
            // stage 3.
            if (this.writePending != null) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(OWNER, "DEBUG", "Socket Close, keeping alive, write buffers pending, " + this);
                }
                return;
            }
            // Stage 4 stops the other paths; closeOutbound followed by an empty wrap makes the
            // engine emit close_notify into bufferEncoded, which is flushed with every failure
            // ignored.
            this.lcs = TlsSocket.LS4_CLOSING;
            try {
                this.engine.closeOutbound();
                this.engine.wrap(TlsSocket.ZERO_BUFFER, this.bufferEncoded);
                this.internTxFlushEncoded();
            } catch (final Throwable t) {
                // ignore
            }
            // The underlying socket is detached under the monitor and closed after it; abort then
            // moves to stage 6 and destroys what is left, finding the socket field already null.
            socket = this.socket;
            if (socket != null) {
                this.socket = null;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (final Throwable t) {
                // ignore
            }
        }
        this.abort("Normal Close");
    }

    /**
     * Attaches, replaces or detaches the plaintext reader, returning false once close was
     * requested. Null detaches and, if read interest was on, calls reconnect, which turns interest
     * off unless the handshake still needs peer data. A new or replacing reader with interest
     * already on gets buffered plaintext at once through forceFromSocket; otherwise reconnect
     * flushes pending data and turns read interest on.
     */
    @Override
    public final boolean connectTarget(final TransferTarget target) throws IllegalStateException {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        if (target == null) {
            // Unsynchronized check first; the same check is repeated under the monitor because
            // connected can change in between.
            if (this.connected == null) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            OWNER,
                            "DISCONNECT",
                            "target already disconnected, decoded="//
                                    + this.bufferDecoded.position());
                }
                return true;
            }
            synchronized (this) {
                if (this.connected == null) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(
                                OWNER,
                                "DISCONNECT",
                                "target is already disconnected, 2nd attempt, decoded="//
                                        + this.bufferDecoded.position());
                    }
                    return true;
                }
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            OWNER,
                            "DISCONNECT",
                            "target disconnected, target=" + this.connected //
                                    + ", decoded=" + this.bufferDecoded.position());
                }
                this.connected = null;
            }
            if (this.interestReadDecode) {
                return this.reconnect();
            }
            return true;
        }
        if (this.connected != target) {
            synchronized (this) {
                if (this.connected == target) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(
                                OWNER,
                                "RECONNECT",
                                "same target is already connected, 2nd attempt, target=" + target //
                                        + ", decoded=" + this.bufferDecoded.position() //
                                        + ", current interestReadDecode=" + this.interestReadDecode);
                    }
                    // Same reader found under the monitor with interest on: buffered plaintext is
                    // pushed and the call ends; with interest off it falls through to reconnect.
                    if (this.interestReadDecode) {
                        this.forceFromSocket();
                        return true;
                    }
                } else if (this.connected != null) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(
                                OWNER,
                                "RECONNECT",
                                "another target is already connected, replacing, target=" + target//
                                        + ", previous=" + this.connected //
                                        + ", decoded=" + this.bufferDecoded.position() //
                                        + ", current interestReadDecode=" + this.interestReadDecode);
                    }
                    this.connected = target;
                    if (this.interestReadDecode) {
                        this.forceFromSocket();
                        return true;
                    }
                } else {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(
                                OWNER,
                                "CONNECT",
                                "new connection, target=" + target //
                                        + ", decoded=" + this.bufferDecoded.position() //
                                        + ", current interestReadDecode=" + this.interestReadDecode);
                    }
                    this.connected = target;
                    if (this.interestReadDecode) {
                        this.forceFromSocket();
                        return true;
                    }
                }
            }
        } else {
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "RECONNECT",
                        "same target is already connected, target=" + target//
                                + ", decoded=" + this.bufferDecoded.position() //
                                + ", current interestReadDecode=" + this.interestReadDecode);
            }
            // Same reader and interest on: nothing changes; with interest off it falls through to
            // reconnect to start reading again.
            if (this.interestReadDecode) {
                return true;
            }
        }
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(
                    OWNER,
                    "CONNECT",
                    "resume connection, reconnect, target=" + target//
                            + ", decoded=" + this.bufferDecoded.position() //
            );
        }
        return this.reconnect();
    }

    /**
     * Completes a deferred close only when a close was requested (stage 3), nothing is queued,
     * gathered or encoded, and the engine is not handshaking. Inline it calls close directly;
     * otherwise close is scheduled through Act.launch on TlsPack.CTX with
     * Act.FUNCTION_CLOSE_CLOSEABLE. Returns false when a close was started, so the callers' loops
     * stop, and true otherwise.
     */
    private boolean internCheckServerCloseCondition(final boolean inline) {

        if (this.lcs == TlsSocket.LS3_CLOSE //
                && this.writePending == null //
                && this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING //
                && this.bufferCollectEncode.position() == 0 //
                && this.bufferEncoded.position() == 0) {
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(OWNER, "FLUSH-COLLECTED", "Close condition met, inline=" + inline);
            }
            if (inline) {
                this.close();
            } else {
                Act.launch(TlsPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this);
            }
            return false;
        }
        return true;
    }

    /**
     * Runs an action in order with written data, returning false once close was requested. It is
     * queued as a Launcher behind pending data, and internTxFlushCollected starts it only after
     * everything ahead of it has been wrapped and handed to the underlying target.
     */
    @Override
    public final <A, R> boolean enqueueAction(
            final ExecProcess processor,
            final Function<A, R> action,
            final A argument) {

        if (this.lcs >= TlsSocket.LS3_CLOSE) {
            return false;
        }
        synchronized (this) {
            if (this.lcs >= TlsSocket.LS3_CLOSE) {
                return false;
            }
            // Launched at once only when no data waits ahead of the action.
            if (this.writePending == null && this.bufferCollectEncode.position() == 0) {
                Act.launch(processor, action, argument);
            } else {
                final Function<Object, Object> anyAction = Convert.Any.toAny(action);
                this.buffersAdd(new Launcher(processor, anyAction, argument));
            }
            return true;
        }
    }

    /**
     * Pushes everything out: gathered and queued data are encoded and the records flushed, then
     * the underlying target is forced after the monitor is released. Nothing is forced if the
     * flush fails, and the call does nothing from stage 5 on.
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
                TlsPack.LOG.event(OWNER, "FORCE-NIO", "buffer, collected=" + this.bufferCollectEncode.position());
            }
            if (!this.internTxFlushCollected(true, true, true)) {
                return;
            }
        }
        this.socketTarget.force();
    }

    @Override
    public final String getIdentity() {

        // socket may already be null after close, abort or unwrap, which yields "TLS:null".
        final TransferSocket socket = this.socket;
        return "TLS:" + (socket == null
                ? null
                : socket.getIdentity());
    }

    @Override
    public final String getLocalAddress() {

        final TransferSocket socket = this.socket;
        return socket == null
                ? null
                : socket.getLocalAddress();
    }

    @Override
    public final String getRemoteAddress() {

        final TransferSocket socket = this.socket;
        return socket == null
                ? null
                : socket.getRemoteAddress();
    }

    @Override
    public final TransferSource getSource() {

        return this;
    }

    @Override
    public final TransferTarget getTarget() {

        return this;
    }

    @Override
    public final TransferDescription getTransferDescription() {

        return this.socket.getTransferDescription();
    }

    /**
     * Open only while the underlying socket is still attached and reports open; close at stage 4,
     * abort and unwrap detach it.
     */
    @Override
    public final boolean isOpen() {

        final TransferSocket socket = this.socket;
        if (socket != null && socket.isOpen()) {
            return true;
        }
        return false;
    }

    @Override
    public final TransferDescription setTransferDescription(final TransferDescription description) {

        return this.socket.setTransferDescription(description);
    }

    @Override
    public final String toString() {

        return "[TlsSocket[" + this.engine.getSession() + ", handshake=" + this.engine.getHandshakeStatus() + ", parent=" + this.socket + "]]";
    }

    /**
     * Queues a launcher, creating the queue on first use; every caller holds the monitor, and a
     * non-null queue is what makes the write paths append rather than gather.
     */
    private final void buffersAdd(final Launcher launcher) {

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(OWNER, "DEBUG", "BUFFER ADD " + this + ", launcher=" + launcher);
        }
        if (this.writePending == null) {
            this.writePending = new LinkedList<>();
        }
        this.writePending.addLast(launcher);
    }

    /**
     * Queues a data buffer the same way; the buffer object itself is stored, not copied.
     */
    private final void buffersAdd(final TransferBuffer buffer) {

        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(OWNER, "DEBUG", "BUFFER ADD " + this + ", size=" + buffer.remaining());
        }
        if (this.writePending == null) {
            this.writePending = new LinkedList<>();
        }
        this.writePending.addLast(buffer);
    }

    /**
     * Brings read interest in line with current need and flushes what is pending. Interest is
     * wanted while a reader is attached or the handshake waits for peer data (NEED_UNWRAP). Before
     * that, bytes held by rxTarget are passed on, decoded plaintext delivered, gathered output
     * flushed and a deferred close checked; a refusal returns false. The rxTarget link is changed
     * after the monitor is released, and a failure there or a closed underlying socket tears the
     * layer down through abortFromSocket.
     */
    private final boolean reconnect() {

        final boolean newInterestReadDecode;
        synchronized (this) {
            if (this.lcs >= TlsSocket.LS4_CLOSING) {
                return false;
            }
            final boolean connected = this.connected != null;
            // No reader and no handshake input needed: interest is dropped without flushing
            // anything.
            if (!connected && this.engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                newInterestReadDecode = false;
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(
                            OWNER,
                            "RECONNECT-NO-NEED-READ",
                            "clearing interestReadDecode, actual interest value: " + this.interestReadDecode);
                }
            } else {
                // Bytes collected by rxTarget are passed on first so the handshake and decoded
                // data are current; a refusal returns false without aborting.
                if (!this.rxTarget.flushCollected(false, false, true)) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(OWNER, "RECONNECT-RX-FLUSH", "Refused, status=" + this.engine.getHandshakeStatus());
                    }
                    return false;
                }
                if (!this.internFlushDecoded()) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(OWNER, "RECONNECT-FLUSH-DECODED", "Refused, status=" + this.engine.getHandshakeStatus());
                    }
                    return false;
                }
                // The flushes above call code outside this method, so the stage is read again
                // before encoding.
                if (this.lcs >= TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(OWNER, "RECONNECT-FLUSH-DECODED", "Refused, closed.");
                    }
                    return false;
                }
                // Failure to push gathered output here is treated as fatal and aborts the socket.
                if (!this.internTxFlushCollected(false, true, true)) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(OWNER, "RECONNECT-FLUSH-COLLECTED", "Refused, aborting.");
                    }
                    this.abort("Can't flush encryption on (re)connect");
                    return false;
                }
                if (!this.internCheckServerCloseCondition(true)) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(OWNER, "RECONNECT-FLUSH-DECODED", "Refused, server close condition met.");
                    }
                    return false;
                }
                // Recomputed after the flushes, since feeding received bytes can change the
                // handshake status.
                newInterestReadDecode = connected //
                        || this.engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP;
            }
        }
        // Only a change of interest touches the underlying source; connectTarget(null) detaches
        // rxTarget from it.
        if (this.interestReadDecode != newInterestReadDecode) {
            this.interestReadDecode = newInterestReadDecode;
            if (newInterestReadDecode) {
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(
                            OWNER,
                            "RECONNECT-WANT-READ",
                            "Changed: interestReadDecode: false -> true, connect rx target");
                }
                // Failure to attach or detach rxTarget tears the TLS layer down through
                // abortFromSocket.
                if (!this.socketSource.connectTarget(this.rxTarget)) {
                    this.abortFromSocket("Can't Connect a Lan-2-Wan Target");
                    return false;
                }
            } else {
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(
                            OWNER,
                            "RECONNECT-WANT-READ",
                            "Changed: interestReadDecode: true -> false, disconnect rx target");
                }
                if (!this.socketSource.connectTarget(null)) {
                    this.abortFromSocket("Can't Disconnect a Lan-2-Wan Target");
                    return false;
                }
            }
        } else {
            // No change needed, but if the underlying socket is gone or closed no more input can
            // arrive, so the TLS layer is torn down.
            final TransferSocket socket = this.socket;
            if (socket == null || !socket.isOpen()) {
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(OWNER, "RECONNECT-CLOSED", "Underlying Socket is Closed");
                }
                this.abortFromSocket("Underlying Socket is Closed");
                return false;
            }
        }
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(
                    OWNER,
                    "RECONNECT-DONE",
                    "interestReadDecode: " + this.interestReadDecode + ", return: true");
        }
        return true;
    }

    /**
     * Teardown started from the network side: the same engine, stage and queue steps as abort, but
     * the underlying socket is neither aborted nor detached. Unlike abort, the engine is closed
     * whenever the stage is below 5, including stage 4. The reader is aborted after the monitor is
     * released.
     */
    @SuppressWarnings("resource")
    final void abortFromSocket(final String message) {

        final TransferTarget connected;
        synchronized (this) {
            if (this.lcs < TlsSocket.LS5_CLOSED) {
                if (this.lcs < TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "ABORT(CLIENT)", "state=" + this.engine.getHandshakeStatus());
                    }
                    this.lcs = TlsSocket.LS4_CLOSING;
                }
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
                this.lcs = TlsSocket.LS5_CLOSED;
            }
            if (this.lcs < TlsSocket.LS6_CLEANED) {
                this.lcs = TlsSocket.LS6_CLEANED;
                if (this.writePending != null) {
                    Object object;
                    while ((object = this.writePending.pollFirst()) != null) {
                        if (object instanceof final Launcher launcher) {
                            launcher.destroy();
                        }
                        if (object instanceof final TransferBuffer buffer) {
                            buffer.destroy();
                        }
                    }
                    this.writePending = null;
                }
            }
            connected = this.connected;
            if (connected != null) {
                this.connected = null;
            }
        }
        if (connected != null) {
            try {
                // A null message gives "Aborted From Socket"; otherwise the message is appended
                // after a colon.
                connected.abort(
                        message == null//
                                ? "Aborted From Socket"
                                : "Aborted From Socket: " + message);
            } catch (final Throwable t) {
                TlsPack.LOG.event(OWNER, "ERROR", "Socket Abort, " + this //
                        + ", reason: " + message //
                        + ", Error aborting the target: " + Format.Throwable.toText(t));
            }
        }
    }

    /**
     * Handles the underlying connection ending. Below stage 4 it marks closing, first delivers any
     * decoded plaintext still buffered, then closes the engine's inbound side. The reader is
     * detached before abortFromSocket runs, so abortFromSocket finds no reader, and this method
     * closes the reader instead of aborting it, after the monitor is released.
     */
    final void closeFromSocket() {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return;
        }
        final TransferTarget connected;
        synchronized (this) {
            if (this.lcs < TlsSocket.LS4_CLOSING) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(OWNER, "CLOSE(CLIENT)", "state=" + this.engine.getHandshakeStatus());
                }
                this.lcs = TlsSocket.LS4_CLOSING;
                // Delivered before closeInbound so plaintext already decoded reaches the reader;
                // the result is not checked.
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
            if (this.lcs < TlsSocket.LS6_CLEANED) {
                // Called with the monitor held, which nests because Java monitors are reentrant;
                // it closes the engine fully, destroys queued work and moves to stage 6.
                this.abortFromSocket("Socket Close (from WAN)");
            }
        }
        if (connected != null) {
            try {
                connected.close();
            } catch (final Throwable t) {
                TlsPack.LOG.event(OWNER, "ERROR", "Socket Close, " + this //
                        + ", Error closing the target: " + Format.Throwable.toText(t));
            }
        }
    }

    /**
     * Runs the engine's delegated tasks and keeps the handshake moving under the monitor: wrap
     * output is produced and flushed, bytes held by rxTarget are fed in, and on completion the
     * stage becomes 1, the session is registered with TlsStatusProvider and gathered writes are
     * flushed. It stops when the handshake is idle or waits for peer data, then calls reconnect to
     * restore the read interest that internEncode and internDecode turn off when they hand this
     * socket to TlsTaskProcessor.
     */
    final boolean executeTask() throws SSLException {

        synchronized (this) {
            SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
            // A status other than NEED_TASK on entry means the tasks were already run by another
            // call; this is only logged and the loop starts from the current status.
            if (status != SSLEngineResult.HandshakeStatus.NEED_TASK && Report.MODE_DEBUG) {
                TlsPack.LOG.event(OWNER, "EXEC-LOOP-RACE", "concurrent async 'executeTask' invocation, status=" + status);
            }
            handshake : while (true) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(OWNER, "EXEC-LOOP", "status=" + status);
                }
                switch (status) {
                    case NOT_HANDSHAKING :
                        if (this.lcs == TlsSocket.LS0_INITIAL) {
                            this.lcs = TlsSocket.LS1_ESTABLISHED;
                            TlsStatusProvider.register(this.engine.getSession());
                        }
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "EXEC-NOT-HSHAKE", "new status: " + status + ", lcs: " + this.lcs);
                        }
                        break;
                    case FINISHED : {
                        if (this.lcs == TlsSocket.LS0_INITIAL) {
                            this.lcs = TlsSocket.LS1_ESTABLISHED;
                            TlsStatusProvider.register(this.engine.getSession());
                        }
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "EXEC-FINISHED", "new status: " + status + ", lcs: " + this.lcs);
                        }
                        // Writes gathered while the handshake ran are flushed now that wrapping is
                        // possible; if a deferred close then starts, the method ends with true.
                        if (!this.internTxFlushCollected(false, true, true)) {
                            return false;
                        }
                        /*
                         * Check for deferred close
                         */
                        if (!this.internCheckServerCloseCondition(true)) {
                            return true;
                        }
                    }
                        break;
                    case NEED_TASK :
                        // Tasks run on this thread one after another until the engine has none,
                        // then dispatch restarts with the fresh status.
                        while (true) {
                            final Runnable task = this.engine.getDelegatedTask();
                            if (task == null) {
                                if (Report.MODE_DEBUG) {
                                    TlsPack.LOG.event(OWNER, "EXEC-TASK", "done with tasks");
                                }
                                status = this.engine.getHandshakeStatus();
                                continue handshake;
                            }
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(OWNER, "EXEC-TASK", "task=" + task);
                            }
                            task.run();
                        }
                    case NEED_WRAP : {
                        final ByteBuffer target = this.bufferEncoded;
                        // Wraps an empty source until the engine stops asking to wrap. Overflow
                        // with an empty target means one record cannot fit and aborts; otherwise
                        // records are flushed and the wrap retried, giving up when the network
                        // took nothing. On OK the records are flushed once the status changes, and
                        // a refused flush or a closed engine closes the socket.
                        wrapping : while (true) {
                            final SSLEngineResult result = this.engine.wrap(TlsSocket.ZERO_BUFFER, target);
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(OWNER, "EXEC-WRAP", "need wrap, wrap result: " + result);
                            }
                            switch (result.getStatus()) {
                                case BUFFER_UNDERFLOW :
                                    status = result.getHandshakeStatus();
                                    if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                                        continue handshake;
                                    }
                                    break wrapping;
                                case BUFFER_OVERFLOW : {
                                    final int length = target.position();
                                    if (length == 0) {
                                        if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                                            TlsPack.LOG.event(
                                                    OWNER,
                                                    "EXEC-WRAP",
                                                    "Buffer is too small, tgt=" + target //
                                                            + ", abs=" + this.engine.getSession().getApplicationBufferSize());
                                        }
                                        this.abort(
                                                "Buffer is too small, tgt=" + target //
                                                        + ", abs=" + this.engine.getSession().getApplicationBufferSize());
                                        return false;
                                    }
                                    if (!this.internTxFlushEncoded()) {
                                        this.close();
                                        return false;
                                    }
                                    // The network took nothing: stop wrapping and leave the
                                    // records buffered.
                                    if (length == target.position()) {
                                        break wrapping;
                                    }
                                }
                                    continue;
                                case OK :
                                    status = result.getHandshakeStatus();
                                    if (SSLEngineResult.HandshakeStatus.NEED_WRAP != status) {
                                        if (!this.internTxFlushEncoded()) {
                                            this.close();
                                            return false;
                                        }
                                        continue handshake;
                                    }
                                    continue;
                                case CLOSED :
                                    this.close();
                                    return false;
                                default :
                                    break wrapping;
                            }
                        }
                        break;
                    }
                    case NEED_UNWRAP :
                        // Feeds bytes already received by rxTarget to the engine; if it still
                        // wants input the loop stops and waits for more network data.
                        this.rxTarget.flushCollected(true, true, true);
                        status = this.engine.getHandshakeStatus();
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "EXEC-UNWRAP", "new status: " + status);
                        }
                        if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != status) {
                            continue;
                        }
                        break;
                    default :
                        continue;
                }
                // Once closing has begun, true is returned without calling reconnect.
                if (this.lcs >= TlsSocket.LS4_CLOSING) {
                    return true;
                }
                break;
            }
        }
        return this.reconnect();
    }

    /**
     * Delivers buffered decoded plaintext to the reader unless the engine is closed; the result is
     * not checked.
     */
    final void forceFromSocket() {

        if (this.lcs >= TlsSocket.LS5_CLOSED) {
            return;
        }
        this.internFlushDecoded();
    }

    /**
     * Drives the handshake; returns NEED_TASK if a task is needed and cannot be
     * run inline, null on failure.
     *
     * @param sourceDecode
     * @param inline
     * @throws SSLException
     */
    private final SSLEngineResult.HandshakeStatus internTlsLoop(final ByteBuffer sourceDecode, final boolean inline)
            throws SSLException {

        SSLEngineResult.HandshakeStatus status = this.engine.getHandshakeStatus();
        handshake : while (true) {
            // Checked on every pass because the flushes and close checks inside the loop can end
            // the socket.
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return null;
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(OWNER, "TLS-LOOP-NEXT", "Handshake status=" + status + ", taskInline=" + inline);
            }
            switch (status) {
                case NOT_HANDSHAKING :
                    // Handshake idle: the caller may wrap or unwrap application data; the first
                    // time this is seen the stage becomes 1 and the session is registered.
                    if (this.lcs == TlsSocket.LS0_INITIAL) {
                        this.lcs = TlsSocket.LS1_ESTABLISHED;
                        TlsStatusProvider.register(this.engine.getSession());
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "TLS-LOOP-UNWRAP", "new status: " + status + ", lcs: " + this.lcs);
                    }
                    return status;
                case FINISHED : {
                    if (this.lcs == TlsSocket.LS0_INITIAL) {
                        this.lcs = TlsSocket.LS1_ESTABLISHED;
                        TlsStatusProvider.register(this.engine.getSession());
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "TLS-LOOP-UNWRAP", "new status: " + status + ", lcs: " + this.lcs);
                    }
                    // Gathered writes held during the handshake are flushed without forcing; null
                    // is returned when that fails or when a deferred close was just started.
                    if (!this.internTxFlushCollected(false, inline, true)) {
                        return null;
                    }
                    /*
                     * Check for deferred close
                     */
                    if (!this.internCheckServerCloseCondition(inline)) {
                        return null;
                    }
                }
                    return status;
                case NEED_TASK :
                    // Tasks may not run here, so NEED_TASK goes back to the caller, which hands
                    // the socket to TlsTaskProcessor.
                    if (!inline) {
                        return status;
                    }
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "TLS-LOOP-TASK", "need task - executing inline");
                    }
                    while (true) {
                        final Runnable task = this.engine.getDelegatedTask();
                        if (task == null) {
                            if (Report.MODE_DEBUG) {
                                TlsPack.LOG.event(OWNER, "TLS-LOOP-TASK", "done with tasks");
                            }
                            status = this.engine.getHandshakeStatus();
                            continue handshake;
                        }
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "TLS-LOOP-TASK", "task=" + task);
                        }
                        task.run();
                    }
                // Produces handshake records from an empty source. BUFFER_UNDERFLOW with a wrap
                // still pending returns NEED_WRAP; overflow with an empty target returns null
                // because one record cannot fit; otherwise encoded bytes are flushed and the wrap
                // retried, returning NEED_WRAP if the network took nothing.
                case NEED_WRAP : {
                    final ByteBuffer target = this.bufferEncoded;
                    wrapping : while (true) {
                        final SSLEngineResult result = this.engine.wrap(TlsSocket.ZERO_BUFFER, target);
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "TLS-LOOP-WRAP", "need wrap, wrap result: " + result);
                        }
                        switch (result.getStatus()) {
                            case BUFFER_UNDERFLOW :
                                if (SSLEngineResult.HandshakeStatus.NEED_WRAP != (status = result.getHandshakeStatus())) {
                                    continue handshake;
                                }
                                return status;
                            case BUFFER_OVERFLOW : {
                                final int length = target.position();
                                if (length == 0) {
                                    if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                                        TlsPack.LOG.event(
                                                OWNER,
                                                "TLS-LOOP-WRAP",
                                                "Buffer is too small, tgt=" + target //
                                                        + ", abs=" + this.engine.getSession().getApplicationBufferSize());
                                    }
                                    return null;
                                }
                                if (!this.internTxFlushEncoded()) {
                                    return null;
                                }
                                System.out.println(">>>>>>>>>> FLUSH? " + target.position());
                                if (length == target.position()) {
                                    return status;
                                }
                                Thread.yield();
                            }
                                continue;
                            case OK :
                                if (SSLEngineResult.HandshakeStatus.NEED_WRAP != (status = result.getHandshakeStatus())) {
                                    if (!this.internTxFlushEncoded()) {
                                        return null;
                                    }
                                    continue handshake;
                                }
                                continue wrapping;
                            case CLOSED :
                                return null;
                            default :
                                return status;
                        }
                    }
                }
                case NEED_UNWRAP : {
                    // Encode path, with no source: rxTarget is asked to feed in what it holds, and
                    // the loop continues if the engine moved on; otherwise NEED_UNWRAP tells the
                    // caller to keep its data.
                    if (sourceDecode == null) {
                        this.rxTarget.flushCollected(true, true, inline);
                        status = this.engine.getHandshakeStatus();
                        if (Report.MODE_DEBUG) {
                            TlsPack.LOG.event(OWNER, "TLS-LOOP-UNWRAP", "new status: " + status);
                        }
                        if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != status) {
                            continue;
                        }
                        return status;
                    }
                    // Decode path: handshake records are unwrapped from the given bytes into
                    // bufferDecoded; underflow returns so more bytes can arrive, OK dispatches on
                    // the new status, and overflow continues only if the status moved on.
                    final ByteBuffer target = this.bufferDecoded;
                    final SSLEngineResult result = this.engine.unwrap(sourceDecode, target);
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "TLS-LOOP-UNWRAP", "need unwrap, unwrap result: " + result);
                    }
                    switch (result.getStatus()) {
                        case BUFFER_UNDERFLOW :
                            return status;
                        case BUFFER_OVERFLOW :
                            if (SSLEngineResult.HandshakeStatus.NEED_UNWRAP != (status = result.getHandshakeStatus())) {
                                continue handshake;
                            }
                            return status;
                        case OK :
                            status = result.getHandshakeStatus();
                            continue handshake;
                        case CLOSED :
                            return null;
                        default :
                            return status;
                    }
                }
                default :
                    return status;
            }
        }
    }

    /**
     * Moves queued entries into the gather buffer in order and encodes it, repeating while entries
     * remain and room was freed. force encodes even an empty gather buffer, which still drives a
     * pending handshake wrap through internEncode; inline lets delegated tasks and a deferred
     * close run on this thread; flushEncoded sends encoded records to the network at the end of
     * each pass. Returns false as soon as an encode, flush or copy fails.
     */
    private boolean internTxFlushCollected(
            final boolean force,
            final boolean inline,
            final boolean flushEncoded) {

        final ByteBuffer collected = this.bufferCollectEncode;
        Deque<Object> pending;
        do {
            pending = this.writePending;
            // Example with the 32768-byte gather buffer empty and one queued 40000-byte buffer:
            // the first pass copies 32768 bytes, puts the 7232-byte remainder back at the head and
            // encodes; the next copies those 7232 bytes, finds the queue empty and sets
            // writePending to null, and one more pass ends the loop.
            if (pending != null && collected.hasRemaining()) {
                collect : while (true) {
                    final Object currentObject = pending.peekFirst();
                    if (currentObject == null) {
                        this.writePending = null;
                        break;
                    }
                    if (currentObject instanceof Launcher) {
                        // launched once the data queued before it is encoded
                        final int collectedBytes = collected.position();
                        // Data gathered ahead of the launcher is encoded and flushed first; if no
                        // byte could be wrapped, the launcher stays queued and true is returned so
                        // it runs on a later flush.
                        if (collectedBytes > 0) {
                            collected.flip();
                            try {
                                if (!this.internEncode(collected, inline)) {
                                    return false;
                                }
                            } finally {
                                collected.compact();
                            }
                            if (!this.internTxFlushEncoded()) {
                                return false;
                            }
                            if (collected.position() == collectedBytes) {
                                return true;
                            }
                            continue;
                        }
                        // Only with nothing gathered ahead is the launcher taken off the queue and
                        // started with the underlying socket target.
                        final Launcher launcher = ((Launcher) pending.removeFirst());
                        // order!
                        launcher.launch(this.socketTarget);
                        continue;
                    }
                    final TransferBuffer currentBuffer = (TransferBuffer) currentObject;
                    if (currentBuffer.hasRemaining()) {
                        final TransferBuffer target;
                        try {
                            target = currentBuffer.toNioBuffer(collected);
                        } catch (final IOException e) {
                            this.abort("IOException: " + e.getMessage());
                            return false;
                        }
                        // A fully copied buffer is dropped; a partly copied one is replaced at the
                        // head by its remainder, keeping the order.
                        if (target == null || !target.hasRemaining()) {
                            pending.removeFirst();
                        } else {
                            pending.removeFirst();
                            pending.addFirst(target);
                        }

                        // Gather buffer full: copying stops and the buffer is encoded; the queue
                        // is released if this buffer was its last entry.
                        if (!collected.hasRemaining()) {
                            if (pending.isEmpty()) {
                                this.writePending = null;
                            }
                            break collect;
                        }
                    } else {
                        // Empty buffers are dropped without copying.
                        pending.removeFirst();
                    }
                }
            }
            //
            // Flush the buffer
            //
            if (force || collected.position() > 0) {
                collected.flip();
                try {
                    if (!this.internEncode(collected, inline)) {
                        return false;
                    }
                } finally {
                    collected.compact();
                }
            }
            /*
             * encodeEncodedNetworkBufferNeedFlush
             */
            if (flushEncoded && !this.internTxFlushEncoded()) {
                return false;
            }
        } while (pending != null && collected.hasRemaining());
        return true;
    }

    /**
     * Unwraps network bytes from source into bufferDecoded and hands the plaintext to the reader,
     * looping until source is drained, the reader is gone or refuses, or the handshake needs
     * something else. With exactUnwrap the handshake loop is skipped and one unwrap is done.
     * Returns true when decoding may resume later and false on refusal, closure or error; an
     * engine exception aborts the socket, inline or scheduled on TlsPack.CTX.
     */
    final boolean internDecode(final ByteBuffer source, final boolean exactUnwrap, final boolean inline) {

        final ByteBuffer target = this.bufferDecoded;
        do {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return false;
            }
            /*
             * unwrap
             */
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "DECODE",
                        "decode next, unwrap=" + exactUnwrap + ", inline=" + inline//
                                + ", src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes");
            }
            final SSLEngineResult result;
            {
                try {
                    // Normal path: the handshake is driven first with source available, so
                    // handshake records in the input are consumed before application data.
                    if (!exactUnwrap) {
                        final SSLEngineResult.HandshakeStatus hstatus = this.internTlsLoop(source, inline);
                        if (hstatus == null) {
                            return false;
                        }
                        // On NEED_TASK rxTarget is detached from the underlying source and the
                        // socket handed to TlsTaskProcessor; NEED_WRAP means output must drain
                        // first; either way the unread bytes stay in source.
                        switch (hstatus) {
                            case NEED_TASK :
                                if (this.interestReadDecode) {
                                    if (!this.socketSource.connectTarget(null)) {
                                        return false;
                                    }
                                    this.interestReadDecode = false;
                                }
                                TlsTaskProcessor.enqueueSocket(this);
                                return true;
                            case NEED_WRAP :
                                return true;
                            default :
                                if (!source.hasRemaining()) {
                                    if (Report.MODE_DEBUG) {
                                        TlsPack.LOG.event(
                                                OWNER,
                                                "DECODE",
                                                "buffers are empty -> stopping, src=" + source.remaining() //
                                                        + " bytes, tgt=" + target.position() + " bytes");
                                    }
                                    return true;
                                }
                        }
                    }
                    // Application data unwrap, reached once the handshake is idle or finished, or
                    // at once in exactUnwrap mode.
                    result = this.engine.unwrap(source, target);
                } catch (final Throwable t) {
                    if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "DECODE-EXCEPTION", Format.Throwable.toText(
                                "src=" + source //
                                        + ", tgt=" + target //
                                        + ", abs=" + this.engine.getSession().getApplicationBufferSize()//
                                        + ", id=" + System.identityHashCode(this)//
                                , t));
                    }
                    // Inline callers abort directly; others schedule Abortable.ABORT_FUNCTION on
                    // TlsPack.CTX.
                    if (inline) {
                        this.abort("Throwable on SSL Unwrap: " + t.getMessage());
                    } else {
                        Act.launch(TlsPack.CTX, Abortable.ABORT_FUNCTION, this);
                    }
                    return false;
                }
            }
            final SSLEngineResult.Status status = result.getStatus();
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "DECODE",
                        "decode " + status + ", src=" + source.remaining()//
                                + " bytes, tgt=" + target.position() + " bytes" //
                                + ", handshake=" + this.engine.getHandshakeStatus());
            }
            switch (status) {
                // The engine needs more bytes for a full record, so what is decoded is delivered
                // and decoding waits for more input.
                case BUFFER_UNDERFLOW :
                    //
                    // Want more data
                    //
                    if (!this.internFlushDecoded()) {
                        //
                        // Target refused
                        //
                        return false;
                    }
                    return true;
                // bufferDecoded is full: when empty it cannot hold a record and decoding fails;
                // otherwise the reader gets its contents and, if it took nothing, decoding pauses
                // with true while source keeps the rest.
                case BUFFER_OVERFLOW : {
                    final int length = target.position();
                    if (length == 0) {
                        if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                            TlsPack.LOG.event(
                                    OWNER,
                                    "DECODE",
                                    "Buffer is too small, tgt=" + target //
                                            + ", abs=" + this.engine.getSession().getApplicationBufferSize());
                        }
                        return false;
                    }
                    if (!this.internFlushDecoded()) {
                        //
                        // Target refused
                        //
                        return false;
                    }
                    //
                    // Target took none of the decoded data
                    //
                    if (length == target.position()) {
                        return true;
                    }
                }
                    break;
                case CLOSED :
                    return false;
                default :
                    break;
            }

            if (exactUnwrap) {
                //
                // No more data
                //
                return true;
            }
            if (!this.internFlushDecoded()) {
                //
                // Target refused
                //
                return false;
            }
            // Without a reader, decoding stops here with true and source keeps the undecoded
            // bytes.
            if (this.connected == null) {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(OWNER, "DECODE", "target disconnected, stop decoding");
                }
                return true;
            }
        } while (true);
    }

    /**
     * Feeds bufferDecoded to the reader until it is empty or the reader takes nothing; with no
     * reader the bytes are kept and true is returned. Example: with 1000 bytes held the reader
     * takes 600, compaction leaves 400, so it loops; the reader then takes 0, position stays 400
     * and the loop stops with true.
     */
    private boolean internFlushDecoded() {

        final ByteBuffer target = this.bufferDecoded;
        int available;
        while (true) {
            available = target.position();
            if (available <= 0) {
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(OWNER, "TLS-FLUSH-DECODED", "nothing left pending, return true");
                }
                return true;
            }
            final TransferTarget target_ = this.connected;
            if (target_ == null) {
                if (Report.MODE_DEVEL) {
                    TlsPack.LOG.event(
                            OWNER,
                            "TLS-FLUSH-DECODED",
                            "no read target, available=" + available + ", return true");
                }
                // ignore (we'll be called).
                //
                return true;
            }
            target.flip();
            try {
                // A refusal counts only if the reader was not replaced during the call; then the
                // read interest flag is cleared and false tells callers to stop feeding.
                if (!target_.absorbNio(target)
                        //
                        // Target refused
                        //
                        && target_ == this.connected) {
                    if (Report.MODE_DEVEL) {
                        TlsPack.LOG.event(
                                OWNER,
                                "TLS-FLUSH-DECODED",
                                "disconnect read target, attempted=" + available //
                                        + ", consumed=" + target.position()//
                                        + ", return false");
                    }
                    this.interestReadDecode = false;
                    return false;
                }
                if (Report.MODE_DEVEL) {
                    final int consumed = target.position();
                    TlsPack.LOG.event(
                            OWNER,
                            "TLS-FLUSH-DECODED",
                            "continue, fed to target, attempted=" + available //
                                    + ", consumed=" + consumed + ", sameTarget=" + target_);
                }
            } finally {
                // compact in finally keeps undelivered bytes at the front in fill mode, even if
                // absorbNio throws.
                target.compact();
            }
            // stop once the target consumed nothing
            if (target.position() == available) {
                break;
            }
        }
        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(OWNER, "TLS-FLUSH-DECODED", "No read, available=" + available);
        }
        return true;
    }

    /**
     * Wraps plaintext from source into bufferEncoded and flushes each batch to the underlying
     * target. Before every wrap the handshake is driven with no input: if it needs a task the
     * socket goes to TlsTaskProcessor with read interest dropped, and if it needs peer data true
     * is returned with source untouched, so callers keep the bytes gathered. Loops until source is
     * empty, a close starts or something fails; an engine exception aborts the socket, inline or
     * scheduled.
     */
    final boolean internEncode(final ByteBuffer source, final boolean inline) {

        final ByteBuffer target = this.bufferEncoded;
        do {
            if (this.lcs >= TlsSocket.LS5_CLOSED) {
                return false;
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "ENCODE",
                        "encode next, src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes");
            }
            final SSLEngineResult result;
            {
                try {
                    // No input is passed, so only bytes held by rxTarget can advance an unwrap
                    // from this path.
                    final SSLEngineResult.HandshakeStatus hstatus = this.internTlsLoop(null, inline);
                    if (hstatus == null) {
                        return false;
                    }
                    switch (hstatus) {
                        case NEED_TASK :
                            if (this.interestReadDecode) {
                                if (!this.socketSource.connectTarget(null)) {
                                    return false;
                                }
                                this.interestReadDecode = false;
                            }
                            TlsTaskProcessor.enqueueSocket(this);
                            return true;
                        case NEED_UNWRAP :
                            return true;
                        default :
                            if (!source.hasRemaining()) {
                                if (Report.MODE_DEBUG) {
                                    TlsPack.LOG.event(
                                            OWNER,
                                            "ENCODE",
                                            "buffers are empty -> stopping, src=" + source.remaining() //
                                                    + " bytes, tgt=" + target.position() + " bytes");
                                }
                                return true;
                            }
                            result = this.engine.wrap(source, target);
                    }
                } catch (final Throwable t) {
                    if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "ENCODE-EXCEPTION", Format.Throwable.toText(
                                "src=" + source //
                                        + ", tgt=" + target //
                                        + ", abs=" + this.engine.getSession().getApplicationBufferSize()//
                                        + ", id=" + System.identityHashCode(this)//
                                , t));
                    }
                    if (inline) {
                        this.abort("Throwable on SSL Wrap: " + t.getMessage());
                    } else {
                        Act.launch(TlsPack.CTX, Abortable.ABORT_FUNCTION, this);
                    }
                    return false;
                }
            }
            final SSLEngineResult.Status status = result.getStatus();
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "ENCODE",
                        "encode " + status + ", src=" + source.remaining()//
                                + " bytes, tgt=" + target.position() + " bytes" //
                                + ", handshake=" + this.engine.getHandshakeStatus());
            }
            switch (status) {
                case BUFFER_UNDERFLOW : {
                    //
                    // Want more data
                    //
                    return true;
                }
                // bufferEncoded is full: when empty it cannot hold a record and encoding fails;
                // otherwise it is flushed, and if the network took nothing encoding pauses with
                // true.
                case BUFFER_OVERFLOW : {
                    final int length = target.position();
                    if (length == 0) {
                        if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
                            TlsPack.LOG.event(
                                    OWNER,
                                    "ENCODE",
                                    "Buffer is too small, tgt=" + target //
                                            + ", abs=" + this.engine.getSession().getApplicationBufferSize());
                        }
                        return false;
                    }
                    if (!this.internTxFlushEncoded()) {
                        return false;
                    }
                    //
                    // Network socket took none of the encoded data
                    //
                    if (length == target.position()) {
                        return true;
                    }
                }
                    break;
                case CLOSED :
                    return false;
                default :
                    break;
            }
            if (!this.internTxFlushEncoded()) {
                //
                // Target refused
                //
                return false;
            }

        } while (this.internCheckServerCloseCondition(inline));
        // Also reached when internCheckServerCloseCondition started a deferred close inside the
        // loop.
        return true;
    }

    /**
     * Writes bufferEncoded to the underlying target until it is empty; the loop ends only when
     * everything was taken or absorbNio returns false, in which case false is returned and the
     * rest stays buffered.
     */
    private boolean internTxFlushEncoded() {

        final ByteBuffer target = this.bufferEncoded;
        int length;
        while ((length = target.position()) > 0) {
            target.flip();
            try {
                // flip and compact around the call keep whatever the target left at the front for
                // the next pass.
                if (!this.socketTarget.absorbNio(target)) {
                    return false;
                }
            } finally {
                target.compact();
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        OWNER,
                        "FLUSH-ENCODED",
                        "flushed " + (length - target.position()) + " of " + length + " bytes into network socket");
            }
        }
        return true;
    }

    /**
     * Drops the TLS layer and returns the underlying socket without closing or aborting it. The
     * engine is closed if needed without sending close_notify, since nothing is wrapped or
     * flushed, queued work is destroyed and the reader is aborted with "socket-unwrap". Returns
     * null once the socket was cleaned up, so only one caller gets the socket.
     */
    final TransferSocket unwrapAndDestroySslEngine() {

        if (this.lcs >= TlsSocket.LS6_CLEANED) {
            return null;
        }
        TransferSocket socket;
        TransferTarget connected;
        synchronized (this) {
            if (this.lcs >= TlsSocket.LS6_CLEANED) {
                return null;
            }
            socket = this.socket;
            connected = this.connected;
            this.socket = null;
            this.connected = null;
            // Same engine shutdown and queue cleanup as abort, ending at stage 6.
            if (this.lcs < TlsSocket.LS5_CLOSED) {
                if (this.lcs < TlsSocket.LS4_CLOSING) {
                    if (Report.MODE_DEBUG) {
                        TlsPack.LOG.event(OWNER, "UNWRAP(SERVER)", "state=" + this.engine.getHandshakeStatus());
                    }
                    this.lcs = TlsSocket.LS4_CLOSING;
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
                    while ((object = this.writePending.pollFirst()) != null) {
                        if (object instanceof final Launcher launcher) {
                            launcher.destroy();
                        }
                        if (object instanceof final TransferBuffer buffer) {
                            buffer.destroy();
                        }
                    }
                    this.writePending = null;
                }
            }
        }
        if (connected != null) {
            try {
                connected.abort("socket-unwrap");
            } catch (final Throwable t) {
                TlsPack.LOG.event(OWNER, "ERROR", "Socket Unwrap, " + this //
                        + ", Error aborting the target: " + Format.Throwable.toText(t));
            }
        }
        // The caller now owns the socket; this object keeps no reference to it.
        return socket;
    }

}
