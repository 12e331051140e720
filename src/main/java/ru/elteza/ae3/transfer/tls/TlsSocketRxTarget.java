/*
 * Receives raw bytes from the underlying connection and feeds them to the owning TlsSocket's
 * internDecode. Bytes it cannot decode yet are kept in a 32 KiB collect buffer, normally in write
 * mode. Before each decode the buffer is flipped, and afterwards it is compacted, with
 * collectedFlipped marking the read-mode window. All buffer work happens while synchronized on the
 * TlsSocket, the lock shared with it. lcs moves once from initial to closed. After that, the
 * absorb methods return false and close, abort, force and flushCollected do nothing. close first
 * flushes, then reports either closeFromSocket or abortFromSocket.
 */
package ru.elteza.ae3.transfer.tls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferTarget;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;

final class TlsSocketRxTarget implements TransferTarget {

    private static final String OWNER = "TLS/RX-TGT";

    private static final byte LCS_INITIAL = 0x00;

    private static final byte LCS_CLOSED = 0x02;

    /**
     * Holds received bytes not yet consumed by internDecode, at most 32768. Its position is the
     * pending count unless collectedFlipped is set.
     */
    private final ByteBuffer bufferCollectDecode;

    private final TlsSocket target;

    /**
     * Checked without the lock as a fast path. close, force and flushCollected check it again
     * inside the lock before acting.
     */
    private byte lcs = TlsSocketRxTarget.LCS_INITIAL;

    /**
     * True only between a flip and the compact that follows it. rxFlushCollected then decodes the
     * buffer in place instead of flipping it a second time.
     */
    private boolean collectedFlipped = false;

    TlsSocketRxTarget(final TlsSocket target) {
        this.target = target;
        this.bufferCollectDecode = ByteBuffer.allocate(32768);
    }

    @Override
    public final void abort(final String message) {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return;
        }
        // The state is set before the socket is told, so any later abort or close returns early.
        this.lcs = TlsSocketRxTarget.LCS_CLOSED;
        this.target.abortFromSocket(message);
    }

    @Override
    public final boolean absorb(final int i) {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return false;
        }
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(
                    TlsSocketRxTarget.OWNER,
                    "ABSORB-ONE",
                    "buffer, i=0x" + Integer.toHexString(i) + ", collected=" + this.bufferCollectDecode.position());
        }
        synchronized (this.target) {
            final ByteBuffer tbr = this.bufferCollectDecode;
            {
                // Throws BufferOverflowException if 32768 bytes are already collected and
                // undecoded.
                tbr.put((byte)i);
                // force is true, so the decoder runs even when a single added byte does not change
                // the collected length.
                final boolean rxFlushCollected = this.rxFlushCollected(true, false, false);
                return rxFlushCollected;
            }
        }
    }

    @Override
    public final boolean absorbArray(final byte[] bytes, final int off, final int len) {

        // Wraps the array slice and reuses the buffer path, so both share the same locking and
        // error handling.
        return this.absorbBuffer(Transfer.wrapBuffer(bytes, off, len));
    }

    @Override
    public final boolean absorbBuffer(final TransferBuffer buffer) {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return false;
        }
        final ByteBuffer tbr = this.bufferCollectDecode;
        if (Report.MODE_DEVEL) {
            TlsPack.LOG.event(
                    TlsSocketRxTarget.OWNER,
                    "ABSORB-BUF",
                    "buffer, remaining=" + buffer.remaining() + ", collected=" + tbr.position());
        }
        synchronized (this.target) {
            TransferBuffer current = buffer;
            for (;;) {
                if (current == null) {
                    return true;
                }
                try {
                    // toNioBuffer moves as much as fits into the collect buffer. The returned
                    // buffer is what still has to be processed, and null ends the loop with true.
                    current = current.toNioBuffer(tbr);
                } catch (final IOException e) {
                    // An IOException only reports failure. Any other throwable below also aborts
                    // the receive side.
                    TlsPack.LOG.event(TlsSocketRxTarget.OWNER, "EXCEPTION/W-L", Format.Throwable.toText(e));
                    return false;
                } catch (final Throwable t) {
                    TlsPack.LOG.event(
                            TlsSocketRxTarget.OWNER,
                            "EXCEPTION/L-W",
                            Format.Throwable.toText(
                                    "sbrb="
                                            + current.remaining()
                                            + ", tbrb="
                                            + tbr.remaining()
                                            + ", tbrp="
                                            + tbr.position()
                                            + ", tbrl="
                                            + tbr.limit()
                                            + ", id="
                                            + System.identityHashCode(this.target),
                                    t));
                    this.abort("Throwable");
                    return false;
                }
                // Each chunk is decoded before the next is copied, which frees room in the fixed
                // 32 KiB buffer.
                if (!this.rxFlushCollected(true, false, false)) {
                    return false;
                }
            }
        }
    }

    @Override
    public final boolean absorbNio(final ByteBuffer buffer) {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return false;
        }
        final ByteBuffer tbr = this.bufferCollectDecode;
        if (Report.MODE_DEBUG) {
            TlsPack.LOG.event(
                    TlsSocketRxTarget.OWNER,
                    "ABSORB-NIO",
                    "buffer, remaining=" + buffer.remaining() + ", collected=" + tbr.position());
        }
        synchronized (this.target) {
            // Set once a direct decode from the caller's buffer consumed nothing. The rest of the
            // input is then copied into the collect buffer on the next round, and the method
            // returns to wait for more bytes.
            boolean collect = false;
            for (;;) {
                final int nbrb = buffer.remaining();
                final int tbr1 = tbr.position();
                // When bytes are already collected, new input is appended to them first, so a TLS
                // record split across calls is decoded as one contiguous run.
                if (collect || tbr1 > 0) {
                    if (nbrb > 0) {
                        final int tbrb = tbr.remaining();
                        if (tbrb > 0) {
                            // Copies min(free space, input). For example, with 100 bytes free and
                            // 300 offered, 100 are copied and 200 stay in the caller's buffer.
                            final int toget = tbrb >= nbrb
                                ? nbrb
                                : tbrb;
                            // Writes straight into the backing array, so tbr's position is
                            // advanced by hand on the next line.
                            buffer.get(tbr.array(), tbr.arrayOffset() + tbr1, toget);
                            tbr.position(tbr1 + toget);
                        }
                    }
                    if (collect) {
                        return true;
                    }
                    // The compact in finally puts the buffer back in write mode even when
                    // internDecode throws.
                    tbr.flip();
                    this.collectedFlipped = true;
                    try {
                        if (!this.target.internDecode(tbr, false, false)) {
                            return false;
                        }
                    } finally {
                        tbr.compact();
                        this.collectedFlipped = false;
                    }
                    // Stops when the collected length is back where it was before this round's
                    // append. For example, 10 held plus 20 appended is 30, and if decoding
                    // consumes 20 it is back to 10, so the method returns. If decoding consumes
                    // 25, 5 remain and the loop continues.
                    if (tbr.position() == tbr1) {
                        return true;
                    }
                    continue;
                }
                if (nbrb == 0) {
                    return true;
                }
                // With nothing collected, decoding reads directly from the caller's buffer and
                // avoids a copy.
                if (!this.target.internDecode(buffer, false, false)) {
                    return false;
                }
                final int nbrb2 = buffer.remaining();
                // The decoder took no bytes, which the code treats as incomplete input to be
                // collected.
                if (nbrb2 == nbrb) {
                    // nothing decoded directly, continue by collecting into the internal buffer
                    if (tbr.remaining() > 0) {
                        collect = true;
                        continue;
                    }
                    return true;
                }
            }
        }
    }

    @Override
    public final void close() {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return;
        }
        final boolean close;
        synchronized (this.target) {
            // Checked again under the lock so that only one caller does the final flush and
            // notification.
            if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
                return;
            }
            this.lcs = TlsSocketRxTarget.LCS_CLOSED;
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocketRxTarget.OWNER,
                        "CLOSE",
                        "buffer, collected=" + this.rxCollectedLength());
            }
            // Forced flush with alreadyInStream set. The socket is notified only after the lock is
            // released.
            close = this.rxFlushCollected(true, false, true);
        }
        if (close) {
            this.target.closeFromSocket();
        } else {
            this.target.abortFromSocket("Error flushing");
        }
    }

    @Override
    public final <A, R> boolean enqueueAction(
            final ExecProcess process,
            final Function<A, R> command,
            final A arguments) {

        // Runs the command immediately through Act.launch instead of queuing it, and always
        // reports success.
        Act.launch(process, command, arguments);
        return true;
    }

    /**
     * Same closed checks as the other entry points, then delegates to rxFlushCollected under the
     * socket lock.
     */
    boolean flushCollected(final boolean force, final boolean exact, final boolean alreadyInStream) {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return false;
        }
        synchronized (this.target) {
            if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
                return false;
            }
            if (!this.rxFlushCollected(force, exact, alreadyInStream)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public final void force() {

        if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
            return;
        }
        synchronized (this.target) {
            if (this.lcs >= TlsSocketRxTarget.LCS_CLOSED) {
                return;
            }
            if (Report.MODE_DEBUG) {
                TlsPack.LOG.event(
                        TlsSocketRxTarget.OWNER,
                        "FORCE",
                        "buffer, collected=" + this.rxCollectedLength());
            }
            if (!this.rxFlushCollected(true, false, true)) {
                return;
            }
        }
        // Reached only when the forced flush succeeded. The socket is notified outside the lock.
        this.target.forceFromSocket();
    }

    private int rxCollectedLength() {

        // In read mode the unread bytes are remaining(). In write mode they are position().
        return this.collectedFlipped
            ? this.bufferCollectDecode.remaining()
            : this.bufferCollectDecode.position();
    }

    /**
     * Do not call unless synchronized(this.target)!!
     */
    private boolean rxFlushCollected(final boolean force, final boolean exact, final boolean alreadyInStream) {

        final ByteBuffer tbr = this.bufferCollectDecode;
        if (this.collectedFlipped) {
            final int nremaining = tbr.remaining();
            if (nremaining != 0) {
                int remaining = nremaining;
                // Repeats while each decode shrinks the unread part. For example, 100 unread, then
                // 40 left, then 40 again stops the loop.
                for (;;) {
                    if (!this.target.internDecode(tbr, exact, alreadyInStream)) {
                        return false;
                    }
                    final int current = tbr.remaining();
                    if (current == remaining) {
                        break;
                    }
                    remaining = current;
                    if (current <= 0) {
                        break;
                    }
                }
            } else if (force) {
                if (!this.target.internDecode(tbr, exact, alreadyInStream)) {
                    return false;
                }
            }
            return true;
        }
        final int npos = tbr.position();
        if (npos != 0) {
            int position = npos;
            // Loops until a round leaves the collected length unchanged or empties it. For
            // example, 500 collected, then 120 left, then 120 again returns true.
            for (;;) {
                tbr.flip();
                this.collectedFlipped = true;
                try {
                    if (!this.target.internDecode(tbr, exact, alreadyInStream)) {
                        return false;
                    }
                } finally {
                    tbr.compact();
                    this.collectedFlipped = false;
                }
                final int current = tbr.position();
                if (current == position) {
                    return true;
                }
                position = current;
                if (current <= 0) {
                    return true;
                }
            }
        }
        // Reached with nothing collected, so the forced decode sees an empty buffer.
        if (force) {
            tbr.flip();
            this.collectedFlipped = true;
            try {
                if (!this.target.internDecode(tbr, exact, alreadyInStream)) {
                    return false;
                }
            } finally {
                tbr.compact();
                this.collectedFlipped = false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName()
                + "[target="
                + this.target
                + ", collected="
                + this.bufferCollectDecode.position()
                + "]";
    }
}
