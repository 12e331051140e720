/*
 * Wraps an underlying TransferSocket in TLS through an SSLEngine and acts as its own source and
 * target. Outgoing plaintext from the absorb methods is gathered in a collect buffer, wrapped into
 * an encoded buffer and pushed into the underlying socket's target. Once the collect buffer is
 * full or a queue already exists, buffers and deferred actions go to a writePending deque, which
 * is drained in order. Incoming network bytes reach a TlsSocketRxTarget, are unwrapped into the
 * decoded buffer and handed to the connected target; interestReadDecode records whether that rx
 * target is attached to the underlying source. Handshake steps run in internTlsLoop or
 * executeTask, and a byte lifecycle value only moves upward under the object's monitor.
 */
package ru.elteza.ae3.transfer.tls;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Function;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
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

final class TlsSocket implements TransferSocket, TransferSource, TransferTarget {
	
	/**
	 * Empty source for wrap, so the engine emits only handshake or close records and consumes no
	 * application data.
	 */
	private static final ByteBuffer ZERO_BUFFER = ByteBuffer.allocate( 0 );
	
	private static final String OWNER = "TLS/SOCKET";
	
	/**
	 * Lifecycle codes are compared with < and >=, so their numeric order carries meaning: for
	 * example, lifecycle >= LS3_CLOSE makes every absorb method and enqueueAction refuse new work.
	 */
	private static final byte LS0_INITIAL = 0;
	
	private static final byte LS1_ESTABLISHED = 1;
	
	private static final byte LS2_READ_EOF = 2;
	
	private static final byte LS3_CLOSE = 3;
	
	private static final byte LS4_CLOSING = 4;
	
	private static final byte LS5_CLOSED = 5;
	
	private static final byte LS6_CLEANED = 6;
	
	/**
	 * Runs through the WeakFinalizer registration below; when the engine's outbound side is not
	 * done, the socket is aborted. Every Throwable is swallowed so that nothing escapes the
	 * finalizer path.
	 */
	private static void finalizeStatic(final TlsSocket x) {
		
		try {
			if (!x.engine.isOutboundDone()) {
				TlsPack.LOG.event( OWNER, "FINALIZE", "non closed socket, abort on finalize" );
				x.abort( "Finalized" );
			}
		} catch (final Throwable e) {
			// ignore
		}
	}
	
	/**
	 * Plaintext waiting to be wrapped, kept in write mode (position equals the collected byte
	 * count); it is flipped only around internEncode and compacted right after.
	 */
	private final ByteBuffer bufferCollectEncode;
	
	/**
	 * Plaintext produced by unwrap, kept in write mode; internFlushDecoded flips it to feed the
	 * connected target and compacts whatever the target did not take.
	 */
	private final ByteBuffer bufferDecoded;
	
	/**
	 * TLS records produced by wrap that still have to be handed to socketTarget by
	 * internTxFlushEncoded.
	 */
	private final ByteBuffer bufferEncoded;
	
	/**
	 * Reader of decoded plaintext; while it is null, decoded bytes stay in bufferDecoded and
	 * internDecode stops after its current round.
	 */
	private TransferTarget connected = null;
	
	private final SSLEngine engine;
	
	/**
	 * Receives raw network bytes whenever reconnect has attached it to socketSource.
	 */
	private final TlsSocketRxTarget rxTarget;
	
	private byte lifecycle = LS0_INITIAL;
	
	/**
	 * Taken and set to null under the lock by abort and close, so only the caller that took it
	 * closes or aborts the underlying socket.
	 */
	private TransferSocket socket;
	
	private final TransferSource socketSource;
	
	private final TransferTarget socketTarget;
	
	/**
	 * True while rxTarget is attached to socketSource; reconnect compares it with the wanted state
	 * and calls connectTarget only when the two differ.
	 */
	private boolean interestReadDecode;
	
	/**
	 * FIFO of TransferBuffer and Launcher items. A non-null value means items are waiting, so new
	 * writes must queue behind them to keep their order; it is reset to null once drained, and
	 * destroyed by abort.
	 */
	private Deque<Object> writePending = null;
	
	{
		// The instance initializer runs before the constructor body, so each instance is
		// registered for finalizeStatic from the moment it is created.
		WeakFinalizer.register( this, TlsSocket::finalizeStatic );
	}
	
	/**
	 * All three buffers are 32768-byte heap buffers, and absorbNio relies on that by writing into
	 * the collect buffer's backing array. If the engine needs more room than this, wrap or unwrap
	 * reports BUFFER_OVERFLOW with an empty buffer, and those branches give up.
	 */
	TlsSocket(final TransferSocket socket, final SSLEngine engine) {
		
		this.socket = socket;
		this.engine = engine;
		this.socketSource = socket.getSource();
		this.socketTarget = socket.getTarget();
		this.rxTarget = new TlsSocketRxTarget( this );
		this.bufferDecoded = ByteBuffer.allocate( 32768 );
		this.bufferEncoded = ByteBuffer.allocate( 32768 );
		this.bufferCollectEncode = ByteBuffer.allocate( 32768 );
		if (Report.MODE_DEBUG) {
			TlsPack.LOG.event( OWNER, "INIT", "parent=" + socket );
		}
		this.interestReadDecode = false;
	}
	
	@Override
	public final void abort(final String reason) {
		
		// Unlocked fast path; the real transitions are repeated under the monitor below.
		if (this.lifecycle >= TlsSocket.LS6_CLEANED) {
			return;
		}
		final TransferTarget connected;
		final TransferSocket socket;
		// Under the lock, lifecycle steps through CLOSING, CLOSED and CLEANED, and the connected
		// reader and the socket are taken out. Both are aborted only after the lock is released,
		// so their callbacks never run while this monitor is held.
		synchronized (this) {
			if (this.lifecycle < TlsSocket.LS5_CLOSED) {
				if (this.lifecycle < TlsSocket.LS4_CLOSING) {
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( OWNER, "ABORT(SERVER)", "state=" + this.engine.getHandshakeStatus() );
					}
					this.lifecycle = TlsSocket.LS4_CLOSING;
					// closeInbound can throw SSLException when no close_notify arrived from the
					// peer; while aborting, that is ignored.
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
				this.lifecycle = TlsSocket.LS5_CLOSED;
			}
			if (this.lifecycle < TlsSocket.LS6_CLEANED) {
				this.lifecycle = TlsSocket.LS6_CLEANED;
				if (this.writePending != null) {
					// Each queued Launcher and TransferBuffer is destroyed, so nothing queued is
					// launched or written after an abort.
					for (Object object; (object = this.writePending.pollFirst()) != null;) {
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
				this.connected = null;
			}
			socket = this.socket;
			if (socket != null) {
				this.socket = null;
			}
		}
		// A failure aborting the reader is only logged, so the underlying socket below is still
		// aborted.
		if (connected != null) {
			try {
				connected.abort( reason );
			} catch (final Throwable t) {
				TlsPack.LOG.event( TlsSocket.OWNER, "ERROR", "Socket Abort, " + this + ", reason: " + reason + ", Error aborting the target: " + Format.Throwable.toText( t ) );
			}
		}
		if (socket != null) {
			socket.abort( reason );
		}
	}
	
	/**
	 * Abort path used when the underlying socket has failed or closed. Unlike abort, it closes the
	 * engine even when lifecycle is already CLOSING, leaves this.socket in place, and aborts only
	 * the reader, with a reason prefixed "Aborted From Socket".
	 */
	final void abortFromSocket(final String reason) {
		
		final TransferTarget connected;
		synchronized (this) {
			if (this.lifecycle < TlsSocket.LS5_CLOSED) {
				if (this.lifecycle < TlsSocket.LS4_CLOSING) {
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( OWNER, "ABORT(CLIENT)", "state=" + this.engine.getHandshakeStatus() );
					}
					this.lifecycle = TlsSocket.LS4_CLOSING;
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
				this.lifecycle = TlsSocket.LS5_CLOSED;
			}
			if (this.lifecycle < TlsSocket.LS6_CLEANED) {
				this.lifecycle = TlsSocket.LS6_CLEANED;
				if (this.writePending != null) {
					for (Object object; (object = this.writePending.pollFirst()) != null;) {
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
				this.connected = null;
			}
		}
		if (connected != null) {
			try {
				connected.abort( reason == null
						? "Aborted From Socket"
						: "Aborted From Socket: " + reason );
			} catch (final Throwable t) {
				TlsPack.LOG.event( TlsSocket.OWNER, "ERROR", "Socket Abort, " + this + ", reason: " + reason + ", Error aborting the target: " + Format.Throwable.toText( t ) );
			}
		}
	}
	
	/**
	 * Writes one byte. While items are queued or the collect buffer is full, the byte becomes a
	 * singleton buffer at the tail of the queue, keeping order. Otherwise it is collected and,
	 * because force is true, an encode is attempted right away.
	 */
	@Override
	public final boolean absorb(final int i) {
		
		if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
			return false;
		}
		final ByteBuffer collected = this.bufferCollectEncode;
		if (Report.MODE_DEVEL) {
			TlsPack.LOG.event( TlsSocket.OWNER, "ABSORB-ONE", "buffer, i=0x" + Integer.toHexString( i ) + ", collected=" + collected.position() );
		}
		synchronized (this) {
			if (this.writePending != null || !collected.hasRemaining()) {
				buffersAdd( Transfer.singletonBuffer( (byte) i ) );
				return true;
			}
			collected.put( (byte) i );
			return internTxFlushCollected( true, false, false );
		}
	}
	
	@Override
	public final boolean absorbArray(final byte[] array, final int off, final int len) {
		
		// The array is wrapped, not copied, before it goes through absorbBuffer.
		return this.absorbBuffer( Transfer.wrapBuffer( array, off, len ) );
	}
	
	@Override
	public final boolean absorbBuffer(final TransferBuffer buffer) {
		
		if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
			return false;
		}
		final ByteBuffer collected = this.bufferCollectEncode;
		if (Report.MODE_DEVEL) {
			TlsPack.LOG.event( TlsSocket.OWNER, "ABSORB-BUF", "buffer, remaining=" + buffer.remaining() + ", collected=" + collected.position() );
		}
		// toNioBuffer copies as much of current as fits into collected and returns what is left,
		// possibly null, which becomes the next round's buffer. For example, 40000 bytes into an
		// empty collect buffer copies 32768, encodes them and then handles the remaining 7232.
		for (TransferBuffer current = buffer; current != null && current.hasRemaining();) {
			try {
				synchronized (this) {
					// Once a queue exists or collected is full, the rest of the buffer is handed
					// to the queue, which then owns it and destroys it on abort.
					if (this.writePending != null || !collected.hasRemaining()) {
						buffersAdd( current );
						return true;
					}
					current = current.toNioBuffer( collected );
					if (!internTxFlushCollected( true, false, false )) {
						return false;
					}
				}
			} catch (final IOException e) {
				TlsPack.LOG.event( TlsSocket.OWNER, "EXCEPTION/L-W", Format.Throwable.toText( e ) );
				return false;
			} catch (final Throwable e) {
				TlsPack.LOG.event( TlsSocket.OWNER, "EXCEPTION/L-W", Format.Throwable.toText( "sbrb=" + current.remaining() + ", tbrb=" + collected.remaining() + ", tbrp=" + collected.position() + ", tbrl=" + collected.limit() + ", id=" + System.identityHashCode( this ), e ) );
				this.abort( "Throwable" );
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes a caller's NIO buffer. Whenever its bytes must outlive the call, they are copied into
	 * a fresh array first. With an empty collect buffer, the caller's buffer is wrapped directly
	 * to avoid a copy; otherwise bytes are appended to collected and collected is encoded.
	 */
	@Override
	public final boolean absorbNio(final ByteBuffer buffer) {
		
		if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
			return false;
		}
		final ByteBuffer collected = this.bufferCollectEncode;
		if (Report.MODE_DEBUG) {
			TlsPack.LOG.event( TlsSocket.OWNER, "ABSORB-NIO", "buffer, remaining=" + buffer.remaining() + ", collected=" + collected.position() );
		}
		encode_loop: //
		synchronized (this) {
			if (this.writePending != null) {
				final byte[] bytes = new byte[buffer.remaining()];
				buffer.get( bytes );
				buffersAdd( Transfer.wrapBuffer( bytes ) );
				return true;
			}
			for (boolean collect = false;;) {
				final int inboundRemaining = buffer.remaining();
				final int collectedBytes = collected.position();
				// Trace: collected holds 100 bytes and 300 arrive; all 300 are copied (400
				// collected), and encoding takes everything, so position 0 differs from 100 and
				// the loop runs again. That next round sees 0 collected and 0 inbound and leaves.
				if (collect || collectedBytes > 0) {
					if (inboundRemaining > 0) {
						final int weMayConsume = collected.remaining();
						if (weMayConsume > 0) {
							final int weWillConsume;
							if (weMayConsume >= inboundRemaining) {
								weWillConsume = inboundRemaining;
							} else {
								weWillConsume = weMayConsume;
							}
							// Copies straight into the backing array at the current position and
							// then advances the position by hand; this works only because
							// collected is a heap buffer.
							buffer.get( collected.array(), collected.arrayOffset() + collectedBytes, weWillConsume );
							collected.position( collectedBytes + weWillConsume );
						}
					}
					// collect is set only after a direct wrap consumed nothing; the bytes have now
					// been stashed in collected, so the loop ends without another encode attempt.
					if (collect) {
						break encode_loop;
					}
					collected.flip();
					try {
						if (!this.internEncode( collected, false )) {
							return false;
						}
					} finally {
						// Compact in finally returns collected to write mode even when
						// internEncode throws.
						collected.compact();
					}
					// Ends the loop when the bytes left after encoding equal the count present
					// before this round's copy, since encoding made no net progress.
					if (collected.position() == collectedBytes) {
						break encode_loop;
					}
				} else {
					if (inboundRemaining == 0) {
						break encode_loop;
					}
					// Direct wrap of the caller's buffer; it consumes nothing while the handshake
					// is waiting for a task or for peer data.
					if (!this.internEncode( buffer, false )) {
						return false;
					}
					final int inboundLeft = buffer.remaining();
					// Nothing was consumed: the rest is kept in collected if there is room, and
					// otherwise it is copied into the queue.
					if (inboundLeft == inboundRemaining) {
						final int weMayConsume = collected.remaining();
						if (weMayConsume > 0) {
							/* we can keep input remaining buffer in collected */
							collect = true;
						} else {
							final byte[] bytes = new byte[inboundLeft];
							buffer.get( bytes );
							buffersAdd( Transfer.wrapBuffer( bytes ) );
							return true;
						}
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Callers hold the monitor; the deque is created lazily, so a null writePending keeps meaning
	 * that nothing is queued.
	 */
	private final void buffersAdd(final Launcher launcher) {
		
		if (Report.MODE_DEBUG) {
			TlsPack.LOG.event( TlsSocket.OWNER, "DEBUG", "BUFFER ADD " + this + ", launcher=" + launcher );
		}
		if (this.writePending == null) {
			this.writePending = new LinkedList<>();
		}
		this.writePending.addLast( launcher );
	}
	
	private final void buffersAdd(final TransferBuffer buffer) {
		
		if (Report.MODE_DEBUG) {
			TlsPack.LOG.event( TlsSocket.OWNER, "DEBUG", "BUFFER ADD " + this + ", size=" + buffer.remaining() );
		}
		if (this.writePending == null) {
			this.writePending = new LinkedList<>();
		}
		this.writePending.addLast( buffer );
	}
	
	/**
	 * Closes in two stages. First lifecycle becomes LS3_CLOSE and the reader is closed outside the
	 * lock. Then, if pending data or an unfinished handshake remains, close returns and leaves the
	 * socket open; internCheckServerCloseCondition calls close again once everything has drained.
	 * Otherwise close_notify is sent, the underlying socket is closed and cleanup runs.
	 */
	@Override
	public final void close() {
		
		if (this.lifecycle >= TlsSocket.LS6_CLEANED) {
			return;
		}
		if (this.lifecycle < TlsSocket.LS3_CLOSE) {
			final TransferTarget connected;
			synchronized (this) {
				if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
					return;
				}
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DEBUG", "Socket Close, " + this );
				}
				this.lifecycle = TlsSocket.LS3_CLOSE;
				connected = this.connected;
				if (connected != null) {
					this.connected = null;
				}
			}
			if (connected != null) {
				try {
					connected.close();
				} catch (final Throwable t) {
					TlsPack.LOG.event( TlsSocket.OWNER, "ERROR", "Socket Close, " + this + ", Error closing the target: " + Format.Throwable.toText( t ) );
				}
			}
		}
		final TransferSocket socket;
		synchronized (this) {
			// A repeated or concurrent close stops here once another call has reached CLOSING.
			if (this.lifecycle >= TlsSocket.LS4_CLOSING) {
				return;
			}
			// When this flush fails, the handshake and buffer checks are skipped and the close
			// goes ahead.
			if (this.internTxFlushCollected( true, true, true )) {
				final HandshakeStatus status = this.engine.getHandshakeStatus();
				switch (status) {
					case NOT_HANDSHAKING :
					case FINISHED :
						if (this.bufferCollectEncode.position() > 0) {
							if (Report.MODE_DEBUG) {
								TlsPack.LOG.event( TlsSocket.OWNER, "DEBUG", "Socket Close, keeping alive, encodeBuffer is not empty, " + this );
							}
							return;
						}
						break;
					default :
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "DEBU", "Socket Close: close deferred, state incomplete: " + status );
						}
						return;
				}
			}
			if (this.writePending != null) {
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DEBUG", "Socket Close, keeping alive, write buffers pending, " + this );
				}
				return;
			}
			this.lifecycle = TlsSocket.LS4_CLOSING;
			try {
				this.engine.closeOutbound();
				// After closeOutbound, wrapping an empty source produces the close_notify record
				// into bufferEncoded, which is then flushed; any error is ignored because the
				// socket is closing anyway.
				this.engine.wrap( TlsSocket.ZERO_BUFFER, this.bufferEncoded );
				this.internTxFlushEncoded();
			} catch (final Throwable t) {
				// ignore
			}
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
		// With lifecycle at CLOSING and socket already cleared, abort only moves lifecycle to
		// CLOSED and CLEANED and drops the remaining state; the engine is not closed again.
		this.abort( "Normal Close" );
	}
	
	/**
	 * Handles an orderly close from the network side. Decoded bytes still buffered are first
	 * delivered to the reader, then the inbound side is closed and abortFromSocket does the
	 * cleanup. The reader is taken out beforehand, so it is closed, not aborted, and only after
	 * the lock is released.
	 */
	final void closeFromSocket() {
		
		if (this.lifecycle >= TlsSocket.LS6_CLEANED) {
			return;
		}
		final TransferTarget connected;
		synchronized (this) {
			if (this.lifecycle < TlsSocket.LS4_CLOSING) {
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "CLOSE(CLIENT)", "state=" + this.engine.getHandshakeStatus() );
				}
				this.lifecycle = TlsSocket.LS4_CLOSING;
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
			if (this.lifecycle < TlsSocket.LS6_CLEANED) {
				this.abortFromSocket( "Socket Close (from WAN)" );
			}
		}
		if (connected != null) {
			try {
				connected.close();
			} catch (final Throwable t) {
				TlsPack.LOG.event( TlsSocket.OWNER, "ERROR", "Socket Close, " + this + ", Error closing the target: " + Format.Throwable.toText( t ) );
			}
		}
	}
	
	/**
	 * A null target detaches the reader, and reconnect then runs only if the rx target is
	 * attached, to decide whether reading is still needed. A new or replacing target gets buffered
	 * plaintext right away through forceFromSocket when reading is already active; otherwise
	 * reconnect attaches the rx target.
	 */
	@Override
	public final boolean connectTarget(final TransferTarget target) throws IllegalStateException {
		
		if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
			return false;
		}
		if (target == null) {
			/* DISCONNECT TARGET */
			if (this.connected == null) {
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DISCONNECT", "target already disconnected, decoded=" + this.bufferDecoded.position() );
				}
				return true;
			}
			synchronized (this) {
				if (this.connected == null) {
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "DISCONNECT", "target is already disconnected, 2nd attempt, decoded=" + this.bufferDecoded.position() );
					}
					return true;
				}
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DISCONNECT", "target disconnected, target=" + this.connected + ", decoded=" + this.bufferDecoded.position() );
				}
				this.connected = null;
			}
			if (this.interestReadDecode) {
				return this.reconnect();
			}
			return true;
		}
		/* CONNECT TARGET */
		if (this.connected != target) {
			synchronized (this) {
				if (this.connected == target) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT", "same target is already connected, 2nd attempt, target=" + target + ", decoded=" + this.bufferDecoded.position() + ", current interestReadDecode=" + this.interestReadDecode );
					}
					if (this.interestReadDecode) {
						this.forceFromSocket();
						return true;
					}
				} else {
					if (this.connected != null) {
						if (Report.MODE_DEVEL) {
							TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT", "another target is already connected, replacing, target=" + target + ", previous=" + this.connected + ", decoded=" + this.bufferDecoded.position() + ", current interestReadDecode=" + this.interestReadDecode );
						}
						this.connected = target;
						if (this.interestReadDecode) {
							this.forceFromSocket();
							return true;
						}
					} else {
						if (Report.MODE_DEVEL) {
							TlsPack.LOG.event( TlsSocket.OWNER, "CONNECT", "new connection, target=" + target + ", decoded=" + this.bufferDecoded.position() + ", current interestReadDecode=" + this.interestReadDecode );
						}
						this.connected = target;
						if (this.interestReadDecode) {
							this.forceFromSocket();
							return true;
						}
					}
				}
			}
		} else {
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT", "same target is already connected, target=" + target + ", decoded=" + this.bufferDecoded.position() + ", current interestReadDecode=" + this.interestReadDecode );
			}
			// The same target is already attached and reading is active, so there is nothing to
			// change; without active reading, control falls through to reconnect.
			if (this.interestReadDecode) {
				return true;
			}
		}
		if (Report.MODE_DEVEL) {
			TlsPack.LOG.event( TlsSocket.OWNER, "CONNECT", "resume connection, reconnect, target=" + target + ", decoded=" + this.bufferDecoded.position() );
		}
		return this.reconnect();
	}
	
	/**
	 * Runs the function at once when nothing is queued or collected. Otherwise it is wrapped in a
	 * Launcher at the tail of the queue, and internTxFlushCollected launches it with socketTarget
	 * once it reaches the head.
	 */
	@Override
	public final <A, R> boolean enqueueAction(final ExecProcess process, final Function<A, R> function, final A argument) {
		
		if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
			return false;
		}
		synchronized (this) {
			if (this.lifecycle >= TlsSocket.LS3_CLOSE) {
				return false;
			}
			if (this.writePending == null && this.bufferCollectEncode.position() == 0) {
				Act.launch( process, function, argument );
			} else {
				final Function<Object, Object> converted = Convert.Any.toAny( function );
				this.buffersAdd( new Launcher( process, converted, argument ) );
			}
			return true;
		}
	}
	
	/**
	 * Continues a handshake that was paused at NEED_TASK, driving the engine until it needs peer
	 * data, is idle, or fails. On a normal exit, reconnect re-attaches the rx target and flushes
	 * the buffers; it returns false when the socket was closed or aborted along the way.
	 */
	final boolean executeTask() throws SSLException {
		
		synchronized (this) {
			HandshakeStatus status = this.engine.getHandshakeStatus();
			// Only in debug mode does a status other than NEED_TASK end the call early; in any
			// other mode the loop below handles whatever status is current.
			if (status != HandshakeStatus.NEED_TASK && Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-LOOP-RACE", "concurrent async 'executeTask' invocation, status=" + status );
				return true;
			}
			loop: //
			for (;;) {
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-LOOP", "status=" + status );
				}
				switch (status) {
					case NOT_HANDSHAKING : {
						if (this.lifecycle == TlsSocket.LS0_INITIAL) {
							this.lifecycle = TlsSocket.LS1_ESTABLISHED;
							TlsStatusProvider.register( this.engine.getSession() );
						}
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-NOT-HSHAKE", "new status: " + status + ", lcs: " + this.lifecycle );
						}
						break;
					}
					case FINISHED : {
						if (this.lifecycle == TlsSocket.LS0_INITIAL) {
							this.lifecycle = TlsSocket.LS1_ESTABLISHED;
							TlsStatusProvider.register( this.engine.getSession() );
						}
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-FINISHED", "new status: " + status + ", lcs: " + this.lifecycle );
						}
						if (!this.internTxFlushCollected( false, true, true )) {
							return false;
						}
						// A false result means the deferred close has just run inline, so
						// handshaking stops here with true.
						if (!this.internCheckServerCloseCondition( true )) {
							return true;
						}
						break;
					}
					case NEED_TASK : {
						// All delegated tasks run on this thread before the status is read again.
						for (;;) {
							final Runnable task = this.engine.getDelegatedTask();
							if (task == null) {
								if (Report.MODE_DEBUG) {
									TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-TASK", "done with tasks" );
								}
								status = this.engine.getHandshakeStatus();
								continue loop;
							}
							if (Report.MODE_DEBUG) {
								TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-TASK", "task=" + task );
							}
							task.run();
						}
					}
					case NEED_UNWRAP : {
						// Pulls network bytes already collected by rxTarget; if the engine still
						// needs to unwrap, the loop ends and waits for more data from the network.
						this.rxTarget.flushCollected( true, true, true );
						status = this.engine.getHandshakeStatus();
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-UNWRAP", "new status: " + status );
						}
						if (HandshakeStatus.NEED_UNWRAP != status) {
							continue loop;
						}
						break;
					}
					case NEED_WRAP : {
						final ByteBuffer bufferEncoded = this.bufferEncoded;
						for (;;) {
							final SSLEngineResult result = this.engine.wrap( TlsSocket.ZERO_BUFFER, bufferEncoded );
							if (Report.MODE_DEBUG) {
								TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-WRAP", "need wrap, wrap result: " + result );
							}
							switch (result.getStatus()) {
								case BUFFER_OVERFLOW : {
									// An overflow with an empty buffer means a single record
									// cannot fit in 32768 bytes, so the socket is aborted.
									// Otherwise the encoded bytes are flushed and the wrap is
									// retried, unless the flush sent nothing.
									final int length = bufferEncoded.position();
									if (length == 0) {
										if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
											TlsPack.LOG.event( TlsSocket.OWNER, "EXEC-WRAP", "Buffer is too small, tgt=" + bufferEncoded + ", abs=" + this.engine.getSession().getApplicationBufferSize() );
										}
										this.abort( "Buffer is too small, tgt=" + bufferEncoded + ", abs=" + this.engine.getSession().getApplicationBufferSize() );
										return false;
									}
									if (!this.internTxFlushEncoded()) {
										this.close();
										return false;
									}
									if (length == bufferEncoded.position()) {
										break;
									}
									continue;
								}
								case BUFFER_UNDERFLOW : {
									status = result.getHandshakeStatus();
									if (HandshakeStatus.NEED_WRAP != status) {
										continue loop;
									}
									break;
								}
								case CLOSED : {
									this.close();
									return false;
								}
								// Once the status leaves NEED_WRAP, encoded bytes are flushed and
								// the new status is handled; while it stays NEED_WRAP, wrap is
								// called again.
								case OK : {
									status = result.getHandshakeStatus();
									if (HandshakeStatus.NEED_WRAP != status) {
										if (!this.internTxFlushEncoded()) {
											this.close();
											return false;
										}
										continue loop;
									}
									continue;
								}
							}
							break;
						}
						break;
					}
					default :
						continue loop;
				}
				// Reached after a break out of the status switch; a socket that has entered
				// closing skips reconnect.
				if (this.lifecycle >= TlsSocket.LS4_CLOSING) {
					return true;
				}
				break;
			}
		}
		return this.reconnect();
	}
	
	@Override
	public final void force() {
		
		// Unlocked fast path; the same check is repeated under the lock.
		if (this.lifecycle >= TlsSocket.LS5_CLOSED) {
			return;
		}
		synchronized (this) {
			if (this.lifecycle >= TlsSocket.LS5_CLOSED) {
				return;
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "FORCE-NIO", "buffer, collected=" + this.bufferCollectEncode.position() );
			}
			// Encodes and sends everything collected or queued; on failure the underlying target
			// is not forced.
			if (!this.internTxFlushCollected( true, true, true )) {
				return;
			}
		}
		/* Don't do this in "synchronized" block */
		
		this.socketTarget.force();
	}
	
	/**
	 * Pushes buffered decoded plaintext to the reader unless the socket has reached CLOSED.
	 */
	final void forceFromSocket() {
		
		if (this.lifecycle < TlsSocket.LS5_CLOSED) {
			this.internFlushDecoded();
		}
	}
	
	@Override
	public final String getIdentity() {
		
		// Identity, addresses and description come from the underlying socket, which abort and
		// close set to null.
		return "TLS:" + this.socket.getIdentity();
	}
	
	@Override
	public final String getLocalAddress() {
		
		return this.socket.getLocalAddress();
	}
	
	@Override
	public final String getRemoteAddress() {
		
		return this.socket.getRemoteAddress();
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
	 * Finishes a deferred close. When close has already set LS3_CLOSE and the queue, collect
	 * buffer and encoded buffer are all empty with no handshake running, close is called inline or
	 * scheduled through Act.launch. It returns false when it triggered the close, telling callers
	 * to stop.
	 */
	private boolean internCheckServerCloseCondition(final boolean taskInline) {
		
		if (this.lifecycle == TlsSocket.LS3_CLOSE && this.writePending == null && this.engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING && this.bufferCollectEncode.position() == 0 && this.bufferEncoded.position() == 0) {
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "FLUSH-COLLECTED", "Close condition met, inline=" + taskInline );
			}
			if (taskInline) {
				this.close();
			} else {
				Act.launch( TlsPack.CTX, Act.FUNCTION_CLOSE_CLOSEABLE, this );
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Unwraps network bytes from source into bufferDecoded and feeds the reader. With exactUnwrap,
	 * one unwrap is done without driving the handshake. Otherwise internTlsLoop runs first, and
	 * deferred tasks or a pending wrap end this call. Returns false when the engine closed, unwrap
	 * failed, or the reader refused data.
	 */
	final boolean internDecode(final ByteBuffer source, final boolean exactUnwrap, final boolean taskInline) {
		
		final ByteBuffer target = this.bufferDecoded;
		for (;;) {
			if (this.lifecycle >= TlsSocket.LS5_CLOSED) {
				return false;
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "DECODE", "decode next, unwrap=" + exactUnwrap + ", inline=" + taskInline + ", src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes" );
			}
			SSLEngineResult result;
			try {
				if (!exactUnwrap) {
					final HandshakeStatus hstatus = this.internTlsLoop( source, taskInline );
					if (hstatus == null) {
						return false;
					}
					switch (hstatus) {
						// Tasks were not run inline: the rx target is detached so no more network
						// data arrives during the task, and the socket is handed to
						// TlsTaskProcessor.
						case NEED_TASK : {
							if (this.interestReadDecode) {
								if (!this.socketSource.connectTarget( null )) {
									return false;
								}
								this.interestReadDecode = false;
							}
							TlsTaskProcessor.enqueueSocket( this );
							return true;
						}
						case NEED_WRAP : {
							return true;
						}
					}
					if (!source.hasRemaining()) {
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "DECODE", "buffers are empty -> stopping, src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes" );
						}
						return true;
					}
				}
				result = this.engine.unwrap( source, target );
			} catch (final Throwable e) {
				if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DECODE-EXCEPTION", Format.Throwable.toText( "src=" + source + ", tgt=" + target + ", abs=" + this.engine.getSession().getApplicationBufferSize() + ", id=" + System.identityHashCode( this ), e ) );
				}
				// Without taskInline, the abort is scheduled through Act.launch on TlsPack.CTX
				// instead of being called on this thread.
				if (taskInline) {
					this.abort( "Throwable on SSL Unwrap: " + e.getMessage() );
				} else {
					Act.launch( TlsPack.CTX, Abortable.ABORT_FUNCTION, this );
				}
				return false;
			}
			final Status status = result.getStatus();
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "DECODE", "decode " + status + ", src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes, handshake=" + this.engine.getHandshakeStatus() );
			}
			switch (status) {
				// No room for decoded output: decoded bytes are flushed to the reader, and if it
				// took nothing (position unchanged) decoding pauses with true until the reader
				// drains.
				case BUFFER_OVERFLOW : {
					final int length = target.position();
					if (length == 0) {
						if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
							TlsPack.LOG.event( TlsSocket.OWNER, "DECODE", "Buffer is too small, tgt=" + target + ", abs=" + this.engine.getSession().getApplicationBufferSize() );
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
				// A partial record needs more network bytes; whatever was already decoded is
				// delivered first.
				case BUFFER_UNDERFLOW : // we don't have enough SSL data to
										// process
				{
					if (!this.internFlushDecoded()) {
						return false;
					}
					return true;
				}
				case CLOSED : {
					return false;
				}
				default :
					/* ignore */
			}
			if (exactUnwrap) {
				return true;
			}
			if (!this.internFlushDecoded()) {
				return false;
			}
			// Without a reader, decoding stops so that bufferDecoded does not fill up.
			if (this.connected == null) {
				if (Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "DECODE", "target disconnected, stop decoding" );
				}
				return true;
			}
		}
	}
	
	/**
	 * Wraps plaintext from source into bufferEncoded and sends it, driving the handshake first
	 * through internTlsLoop without a source. NEED_UNWRAP returns true because encoding has to
	 * wait for peer data. After each wrap the encoded bytes are flushed and the deferred-close
	 * check runs; if that close fired, the loop stops.
	 */
	final boolean internEncode(final ByteBuffer source, final boolean taskInline) {
		
		final ByteBuffer target = this.bufferEncoded;
		for (;;) {
			if (this.lifecycle >= TlsSocket.LS5_CLOSED) {
				return false;
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "ENCODE", "encode next, src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes" );
			}
			final SSLEngineResult result;
			try {
				final HandshakeStatus hstatus = this.internTlsLoop( null, taskInline );
				if (hstatus == null) {
					return false;
				}
				switch (hstatus) {
					case NEED_TASK : {
						if (this.interestReadDecode) {
							if (!this.socketSource.connectTarget( null )) {
								return false;
							}
							this.interestReadDecode = false;
						}
						TlsTaskProcessor.enqueueSocket( this );
						return true;
					}
					case NEED_UNWRAP : {
						return true;
					}
				}
				if (!source.hasRemaining()) {
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "ENCODE", "buffers are empty -> stopping, src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes" );
					}
					return true;
				}
				result = this.engine.wrap( source, target );
			} catch (final Throwable e) {
				if (Report.MODE_ASSERT || Report.MODE_DEBUG) {
					TlsPack.LOG.event( TlsSocket.OWNER, "ENCODE-EXCEPTION", Format.Throwable.toText( "src=" + source + ", tgt=" + target + ", abs=" + this.engine.getSession().getApplicationBufferSize() + ", id=" + System.identityHashCode( this ), e ) );
				}
				if (taskInline) {
					this.abort( "Throwable on SSL Wrap: " + e.getMessage() );
				} else {
					Act.launch( TlsPack.CTX, Abortable.ABORT_FUNCTION, this );
				}
				return false;
			}
			final Status status = result.getStatus();
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "ENCODE", "encode " + status + ", src=" + source.remaining() + " bytes, tgt=" + target.position() + " bytes, handshake=" + this.engine.getHandshakeStatus() );
			}
			switch (status) {
				// An overflow with an empty buffer cannot make progress and fails. Otherwise the
				// encoded bytes are flushed, and if the socket took none, encoding pauses with
				// true.
				case BUFFER_OVERFLOW : {
					final int length = target.position();
					if (length == 0) {
						if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
							TlsPack.LOG.event( TlsSocket.OWNER, "ENCODE", "Buffer is too small, tgt=" + target + ", abs=" + this.engine.getSession().getApplicationBufferSize() );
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
				case BUFFER_UNDERFLOW : // we don't have enough SSL data to
										// process
				{
					/* NOT SURE THIS HAPPENS WHILE ENCODING */
					return true;
				}
				case CLOSED : {
					return false;
				}
				default :
					/* ignore */
			}
			if (!this.internTxFlushEncoded()) {
				return false;
			}
			if (!this.internCheckServerCloseCondition( taskInline )) {
				break;
			}
		}
		return true;
	}
	
	/**
	 * Feeds decoded plaintext to the reader until the buffer is empty, there is no reader, or a
	 * round makes no progress. For example, with 1000 bytes available the reader takes 400,
	 * leaving 600, which differs from 1000, so the loop runs again; if it then takes nothing, 600
	 * equals 600 and the call returns true.
	 */
	private boolean internFlushDecoded() {
		
		final ByteBuffer bufferDecoded = this.bufferDecoded;
		for (;;) {
			final int available = bufferDecoded.position();
			if (available <= 0) {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "TLS-FLUSH-DECODED", "nothing left pending, return true" );
				}
				return true;
			}
			final TransferTarget connected = this.connected;
			if (connected == null) {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "TLS-FLUSH-DECODED", "no read target, available=" + available + ", return true" );
				}
				return true;
			}
			bufferDecoded.flip();
			try {
				// A refusal counts only when the reader is still the same one; if absorbNio
				// swapped the target, the loop continues with the new reader.
				if (!connected.absorbNio( bufferDecoded ) && connected == this.connected) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "TLS-FLUSH-DECODED", "disconnect read target, attempted=" + available + ", consumed=" + bufferDecoded.position() + ", return false" );
					}
					this.interestReadDecode = false;
					return false;
				}
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "TLS-FLUSH-DECODED", "continue, fed to target, attempted=" + available + ", consumed=" + bufferDecoded.position() + ", sameTarget=" + (connected == this.connected) );
				}
			} finally {
				bufferDecoded.compact();
			}
			if (bufferDecoded.position() != available) {
				continue;
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "TLS-FLUSH-DECODED", "No read, available=" + available );
			}
			return true;
		}
	}
	
	/** Drives the handshake state machine, running, wrapping and unwrapping
	 * as the engine requires.
	 * 
	 * @param sourceDecode
	 *            network data to unwrap, or null to pull it from the rx target
	 * @return resulting handshake status, or null when processing must stop
	 * @throws SSLException
	 */
	private final HandshakeStatus internTlsLoop(final ByteBuffer sourceDecode, final boolean taskInline) throws SSLException {
		
		// NOT_HANDSHAKING and FINISHED mark the session as established the first time and register
		// it with TlsStatusProvider. FINISHED also flushes collected output. NEED_TASK runs tasks
		// inline only when taskInline is set. NEED_UNWRAP either pulls data from rxTarget or
		// unwraps from the given source. NEED_WRAP loops on empty wraps.
		loop: //
		for (HandshakeStatus status = this.engine.getHandshakeStatus();;) {
			if (this.lifecycle >= TlsSocket.LS5_CLOSED) {
				return null;
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-NEXT", "Handshake status=" + status + ", taskInline=" + taskInline );
			}
			switch (status) {
				case NOT_HANDSHAKING : {
					/* handshake is complete, stopping. */
					if (this.lifecycle == TlsSocket.LS0_INITIAL) {
						this.lifecycle = TlsSocket.LS1_ESTABLISHED;
						TlsStatusProvider.register( this.engine.getSession() );
					}
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "new status: " + status + ", lcs: " + this.lifecycle );
					}
					return status;
				}
				case FINISHED : {
					if (this.lifecycle == TlsSocket.LS0_INITIAL) {
						this.lifecycle = TlsSocket.LS1_ESTABLISHED;
						TlsStatusProvider.register( this.engine.getSession() );
					}
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "new status: " + status + ", lcs: " + this.lifecycle );
					}
					/** this is called after handshake finished */
					if (!this.internTxFlushCollected( false, taskInline, true )) {
						return null;
					}
					if (!this.internCheckServerCloseCondition( taskInline )) {
						return null;
					}
					return status;
				}
				case NEED_TASK : {
					/* stopping until task processor returns control back */
					if (!taskInline) {
						return status;
					}
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-TASK", "need task - executing inline" );
					}
					for (;;) {
						final Runnable task = this.engine.getDelegatedTask();
						if (task == null) {
							if (Report.MODE_DEBUG) {
								TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-TASK", "done with tasks" );
							}
							status = this.engine.getHandshakeStatus();
							break;
						}
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-TASK", "task=" + task );
						}
						task.run();
					}
					continue;
				}
				case NEED_UNWRAP : {
					/* we need FROM socket */
					if (sourceDecode == null) {
						// With no source, rxTarget supplies whatever it has collected; if the
						// engine still wants to unwrap afterwards, the status is returned so the
						// caller waits for the network.
						this.rxTarget.flushCollected( true, true, taskInline );
						status = this.engine.getHandshakeStatus();
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "new status: " + status );
						}
						if (HandshakeStatus.NEED_UNWRAP != status) {
							continue;
						}
						return status;
					}
					// Handshake unwraps write into bufferDecoded, so any application data that
					// arrives with the handshake stays there for internFlushDecoded.
					final SSLEngineResult result = this.engine.unwrap( sourceDecode, this.bufferDecoded );
					if (Report.MODE_DEBUG) {
						TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-UNWRAP", "need unwrap, unwrap result: " + result );
					}
					switch (result.getStatus()) {
						case OK : {
							status = result.getHandshakeStatus();
							break;
						}
						case BUFFER_OVERFLOW : {
							status = result.getHandshakeStatus();
							if (HandshakeStatus.NEED_UNWRAP != status) {
								break;
							}
							return status;
						}
						case BUFFER_UNDERFLOW : {
							/* no more data to unwrap */
							return status;
						}
						case CLOSED : {
							return null;
						}
						default :
							return status;
					}
					break;
				}
				case NEED_WRAP : {
					final ByteBuffer bufferEncoded = this.bufferEncoded;
					for (;;) {
						final SSLEngineResult result = this.engine.wrap( TlsSocket.ZERO_BUFFER, bufferEncoded );
						if (Report.MODE_DEBUG) {
							TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-WRAP", "need wrap, wrap result: " + result );
						}
						switch (result.getStatus()) {
							case BUFFER_OVERFLOW : {
								// Trace: bufferEncoded holds 2000 bytes and the socket takes 1000,
								// so position 1000 differs from 2000; the thread yields and the
								// wrap is retried. If the socket takes none, the status is
								// returned and the loop stops.
								final int length = bufferEncoded.position();
								if (length == 0) {
									if (Report.MODE_DEBUG || Report.MODE_ASSERT) {
										TlsPack.LOG.event( TlsSocket.OWNER, "TLS-LOOP-WRAP", "Buffer is too small, tgt=" + bufferEncoded + ", abs=" + this.engine.getSession().getApplicationBufferSize() );
									}
									return null;
								}
								if (!this.internTxFlushEncoded()) {
									return null;
								}
								System.out.println( ">>>>>>>>>> FLUSH? " + bufferEncoded.position() );
								if (length == bufferEncoded.position()) {
									return status;
								}
								Thread.yield();
								continue;
							}
							case BUFFER_UNDERFLOW : {
								status = result.getHandshakeStatus();
								if (HandshakeStatus.NEED_WRAP != status) {
									break;
								}
								return status;
							}
							case CLOSED : {
								return null;
							}
							case OK : {
								status = result.getHandshakeStatus();
								if (HandshakeStatus.NEED_WRAP != status) {
									if (!this.internTxFlushEncoded()) {
										return null;
									}
									break;
								}
								continue;
							}
							default :
								return status;
						}
						// Reached after a status change out of NEED_WRAP; the new status is
						// handled from the top of the outer loop.
						continue loop;
					}
				}
				default :
					return status;
			}
		}
	}
	
	/**
	 * Moves queued items into the collect buffer, encodes it, and optionally flushes the encoded
	 * bytes, repeating while a queue exists. force encodes even an empty buffer, so the handshake
	 * still gets driven; taskInline is passed to internEncode.
	 */
	private boolean internTxFlushCollected(final boolean force, final boolean taskInline, final boolean flushEncoded) {
		
		final ByteBuffer bufferCollectEncode = this.bufferCollectEncode;
		for (;;) {
			final Deque<Object> writePending = this.writePending;
			if (writePending != null && bufferCollectEncode.hasRemaining()) {
				for (;;) {
					final Object currentObject = writePending.peekFirst();
					// An empty queue is set back to null so that later writes go straight to the
					// collect buffer again.
					if (currentObject == null) {
						this.writePending = null;
						break;
					}
					// A Launcher at the head is launched with socketTarget as soon as it is
					// reached, then removed.
					if (currentObject instanceof Launcher) {
						writePending.removeFirst();
						((Launcher) currentObject).launch( this.socketTarget );
						continue;
					}
					final TransferBuffer currentBuffer = (TransferBuffer) currentObject;
					if (!currentBuffer.hasRemaining()) {
						writePending.removeFirst();
						continue;
					}
					final TransferBuffer replacement;
					try {
						// Copies what fits; a remainder returned by toNioBuffer replaces the head
						// entry, so order is kept and bytes are not duplicated.
						replacement = currentBuffer.toNioBuffer( bufferCollectEncode );
					} catch (final IOException e) {
						this.abort( "IOException: " + e.getMessage() );
						return false;
					}
					if (replacement == null || !replacement.hasRemaining()) {
						writePending.removeFirst();
					} else {
						writePending.removeFirst();
						writePending.addFirst( replacement );
					}
					// The collect buffer is full, so filling stops and encoding runs to make room.
					if (!bufferCollectEncode.hasRemaining()) {
						if (writePending.isEmpty()) {
							this.writePending = null;
						}
						break;
					}
				}
			}
			if (force || bufferCollectEncode.position() > 0) {
				bufferCollectEncode.flip();
				try {
					if (!this.internEncode( bufferCollectEncode, taskInline )) {
						return false;
					}
				} finally {
					bufferCollectEncode.compact();
				}
			}
			if (flushEncoded) {
				if (!this.internTxFlushEncoded()) {
					return false;
				}
			}
			// Uses this round's snapshot of the queue; the loop ends when there was no queue or
			// when encoding left the collect buffer full.
			if (writePending == null || !bufferCollectEncode.hasRemaining()) {
				break;
			}
		}
		return true;
	}
	
	/**
	 * Hands bufferEncoded to socketTarget in rounds, compacting after each; it returns true only
	 * once the buffer is empty, and false as soon as the target refuses.
	 */
	private boolean internTxFlushEncoded() {
		
		final ByteBuffer bufferEncoded = this.bufferEncoded;
		for (int length; (length = bufferEncoded.position()) > 0;) {
			bufferEncoded.flip();
			try {
				if (!this.socketTarget.absorbNio( bufferEncoded )) {
					return false;
				}
			} finally {
				bufferEncoded.compact();
			}
			if (Report.MODE_DEBUG) {
				TlsPack.LOG.event( TlsSocket.OWNER, "FLUSH-ENCODED", "flushed " + (length - bufferEncoded.position()) + " of " + length + " bytes into network socket" );
			}
		}
		return true;
	}
	
	@Override
	public final boolean isOpen() {
		
		// After abort, close or closeFromSocket cleanup the socket is null, so this reports false.
		final TransferSocket socket = this.socket;
		if (socket != null && socket.isOpen()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Decides whether rxTarget should be attached: it is wanted when a reader exists or the
	 * handshake awaits peer data. Under the lock, collected rx bytes, decoded data and pending
	 * writes are flushed, and the close check runs. The attachment is then toggled outside the
	 * lock, and a failed toggle aborts from the socket side.
	 */
	private final boolean reconnect() {
		
		final boolean newInterestReadDecode;
		synchronized (this) {
			if (this.lifecycle >= TlsSocket.LS4_CLOSING) {
				return false;
			}
			final boolean connected = this.connected != null;
			if (connected || this.engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP) {
				if (!this.rxTarget.flushCollected( false, false, true )) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-RX-FLUSH", "Refused, status=" + this.engine.getHandshakeStatus() );
					}
					return false;
				}
				if (!this.internFlushDecoded()) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-FLUSH-DECODED", "Refused, status=" + this.engine.getHandshakeStatus() );
					}
					return false;
				}
				if (this.lifecycle >= TlsSocket.LS4_CLOSING) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-FLUSH-DECODED", "Refused, closed." );
					}
					return false;
				}
				if (!this.internTxFlushCollected( false, true, true )) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-FLUSH-COLLECTED", "Refused, aborting." );
					}
					this.abort( "Can't flush encryption on (re)connect" );
					return false;
				}
				if (!this.internCheckServerCloseCondition( true )) {
					if (Report.MODE_DEVEL) {
						TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-FLUSH-DECODED", "Refused, server close condition met." );
					}
					return false;
				}
				// Recomputed because the flushes above may have changed the handshake state or the
				// reader.
				newInterestReadDecode = connected || this.engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP;
			} else {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-NO-NEED-READ", "clearing interestReadDecode, actual interest value: " + this.interestReadDecode );
				}
				newInterestReadDecode = false;
			}
		}
		if (this.interestReadDecode != newInterestReadDecode) {
			this.interestReadDecode = newInterestReadDecode;
			if (newInterestReadDecode) {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-WANT-READ", "Changed: interestReadDecode: false -> true, connect rx target" );
				}
				if (!this.socketSource.connectTarget( this.rxTarget )) {
					this.abortFromSocket( "Can't Connect a Lan-2-Wan Target" );
					return false;
				}
			} else {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-WANT-READ", "Changed: interestReadDecode: true -> false, disconnect rx target" );
				}
				if (!this.socketSource.connectTarget( null )) {
					this.abortFromSocket( "Can't Disconnect a Lan-2-Wan Target" );
					return false;
				}
			}
		} else {
			// With the wanted state unchanged, the call still confirms that the underlying socket
			// is open, and aborts when it is not.
			final TransferSocket socket = this.socket;
			if (socket == null || !socket.isOpen()) {
				if (Report.MODE_DEVEL) {
					TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-CLOSED", "Underlying Socket is Closed" );
				}
				this.abortFromSocket( "Underlying Socket is Closed" );
				return false;
			}
		}
		if (Report.MODE_DEVEL) {
			TlsPack.LOG.event( TlsSocket.OWNER, "RECONNECT-DONE", "interestReadDecode: " + this.interestReadDecode + ", return: true" );
		}
		return true;
	}
	
	@Override
	public final TransferDescription setTransferDescription(final TransferDescription description) {
		
		return this.socket.setTransferDescription( description );
	}
	
	@Override
	public final String toString() {
		
		// Shows the engine's session and handshake state together with the underlying socket.
		return "[TlsSocket[" + this.engine.getSession() + ", handshake=" + this.engine.getHandshakeStatus() + ", parent=" + this.socket + "]]";
	}
}
