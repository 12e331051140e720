/*
 * Wraps a non-blocking IPv4 DatagramChannel as a scriptable host object that sends datagrams and
 * can pass received ones to a script function. The constructor opens, tunes and binds the channel.
 * setCallback registers the socket with SelectorReceive.MX, and close removes it again. onRead and
 * onReceive are the package-level entry points for incoming data: they hand each datagram to
 * FunctionReplyToCallback, which forks a call of the script function in a context built under the
 * shared CTX process. Send and receive counters are plain public fields, and a weak finalizer
 * closes sockets left open.
 */
package ru.elteza.ae3.transfer.nio;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardProtocolFamily;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import ru.elteza.ae3.base.BaseFunction;
import ru.elteza.ae3.base.BaseHostEmpty;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.exec.ResultHandler;
import ru.elteza.ae3.reflect.Reflect;
import ru.elteza.ae3.reflect.ReflectionEnumerable;
import ru.elteza.ae3.reflect.ReflectionExplicit;
import ru.elteza.ae3.reflect.ReflectionManual;
import ru.elteza.ae3.transfer.nio.udp.UdpPacket;
import ru.elteza.util.WeakFinalizer;

/** Udp-Client. Also can be listener.<br>
 *
 *
 */
@ReflectionManual
public class UdpSocket extends BaseHostEmpty {

	/**
	 * Adapts a script function to CallbackLocal by passing each packet to
	 * Exec.callAsyncForkUnrelated, with UNDEFINED as the receiver and the packet as the only
	 * argument.
	 */
	static final class FunctionReplyToCallback implements CallbackLocal<UdpPacket> {

		private final ExecProcess ctx;

		private final BaseFunction callback;

		FunctionReplyToCallback(final ExecProcess ctx, final BaseFunction callback) {
			// The context is built once per setCallback call from CTX and the caller's ctx, so
			// every packet delivered to this function runs under it.
			this.ctx = Exec.createProcess(UdpSocket.CTX, ctx, "UdpSocket.Listener-2-BaseCallback Context");
			this.callback = callback;
		}

		@Override
		public void receive(final UdpPacket packet) {

			// A null packet still invokes the function, with UNDEFINED in place of the packet.
			if (packet == null) {
				// Just report an empty package
				Exec.callAsyncForkUnrelated(
						this.ctx,
						"UdpSocket.Receive: null packet",
						this.callback,
						BaseObject.UNDEFINED,
						ResultHandler.FU_BNN_NXT,
						BaseObject.UNDEFINED);
				return;
			}

			Exec.callAsyncForkUnrelated(
					this.ctx,
					"UdpSocket.Receive: " + packet.sourceAddress.toString(),
					this.callback,
					BaseObject.UNDEFINED,
					ResultHandler.FU_BNN_NXT,
					packet);
		}

		@Override
		public String toString() {

			return this.getClass().getSimpleName() + "(" + this.callback + ")";
		}
	}

	/**
	 * onRead and onReceive call this once per datagram that arrives while a callback is set.
	 */
	interface CallbackLocal<T> {

		public void receive(T inPacket);
	}

	private static BaseObject	PROTOTYPE		= Reflect.classToBasePrototype(UdpSocket.class);

	final static ExecProcess	CTX				= Exec.createProcess(Exec.getRootProcess(), "UdpSocket.Listener Context");

	/**
	 * The floor for both socket buffers: at least 1 << 20 = 1048576 bytes, or Transfer.BUFFER_MAX
	 * if that is larger.
	 */
	private static final int	BUFFER_SIZE		= Math.max(Transfer.BUFFER_MAX, 1 << 20);

	final DatagramChannel		channel;

	/**
	 * Strings are resolved by name, InetAddress values pass through, and null, UNDEFINED and NULL
	 * become the loopback address. Other objects are unwrapped with baseValue and tried again, and
	 * anything else raises an Error rather than an IOException.
	 */
	private static InetAddress extractAddress(final BaseObject address) throws UnknownHostException {

		if (address instanceof CharSequence) {
			return InetAddress.getByName(address.toString());
		}

		if (address instanceof InetAddress) {
			return (InetAddress) address;
		}

		// The do/while(false) block runs exactly once and only groups the unwrapping steps.
		do {
			if (address == null || address == BaseObject.UNDEFINED || address == BaseObject.NULL) {
				return InetAddress.getLoopbackAddress();
			}
			final Object base = address.baseValue();
			// Comparing base with address stops the recursion on objects whose base value is
			// themselves.
			if (base != null && base != address) {
				if (base instanceof BaseObject) {
					return UdpSocket.extractAddress((BaseObject) base);
				}

				if (base instanceof CharSequence) {
					return InetAddress.getByName(base.toString());
				}

				if (base instanceof InetAddress) {
					return (InetAddress) base;
				}
			}
			throw new Error("Unknown address type!");
		} while (false);
	}

	/**
	 * The method is static and takes the socket as a parameter, so the registered method reference
	 * does not capture this. Any throwable is swallowed.
	 */
	private static void finalizeStatic(final UdpSocket x) {

		try {
			if (x.channel.isOpen()) {
				NioPack.LOG.event("UDP-SOCKET", "FINALIZE", "Socket is not closed in finalise: port=" + x.getPort());
				x.close();
			}
		} catch (final Throwable e) {
		}
	}
	/**
	 * A non-null value means the socket was added to SelectorReceive.MX; setCallback and close
	 * keep the two in step.
	 */
	private CallbackLocal<UdpPacket> callback          = null;

	@ReflectionExplicit
	@ReflectionEnumerable
	public int					stRxDone		= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public long					stRxBytes		= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public int					stRxLoops		= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public int					stTxAttempts	= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public int					stTxErrors		= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public int					stTxDone		= 0;

	@ReflectionExplicit
	@ReflectionEnumerable
	public long					stTxBytes		= 0;

	SelectionKey				key;

	/**
	 * The destination write sends to when set. remote sets it, while connect and disconnect clear
	 * it.
	 */
	private SocketAddress		remote;

	@ReflectionExplicit
	public UdpSocket(final int port) throws IOException {

		WeakFinalizer.register(this, UdpSocket::finalizeStatic);
		this.channel = DatagramChannel.open(StandardProtocolFamily.INET);
		this.channel.configureBlocking(false);

		final DatagramSocket socket = this.channel.socket();
		socket.setReuseAddress(true);
		// Buffers are only raised: a system default already above BUFFER_SIZE is kept.
		if (socket.getSendBufferSize() < UdpSocket.BUFFER_SIZE) {
			socket.setSendBufferSize(UdpSocket.BUFFER_SIZE);
		}
		if (socket.getReceiveBufferSize() < UdpSocket.BUFFER_SIZE) {
			socket.setReceiveBufferSize(UdpSocket.BUFFER_SIZE);
		}

		final String bindAddress = NioPack.WILDCARD_ADDRESS;
		// low ports are shifted into the configured range when a shift is set
		final int bindPort = port == 0
				? 0
				: port < 5000 && NioPack.SHIFT_PORT != 0
						? port % 1000 + NioPack.SHIFT_PORT
						: port;
		// An empty wildcard setting binds all local addresses through the port-only constructor;
		// otherwise the socket binds to the named host.
		socket.bind(
				bindAddress.isEmpty()
						? new InetSocketAddress(bindPort)
						: new InetSocketAddress(bindAddress, bindPort));
	}

	private String toStringDetails() {

		final SocketAddress remote = this.remote;
		try {
			if (remote != null) {
				return this.channel.getLocalAddress().toString() + ", remote: " + remote;
			}

			return this.channel.getLocalAddress().toString();
		} catch (final IOException e) {
			return this.channel.toString() + ", error: " + e.getMessage();
		}
	}

	@Override
	public BaseObject basePrototype() {

		return UdpSocket.PROTOTYPE;
	}

	@ReflectionExplicit
	public void close() throws IOException {

		// The socket leaves the selector only if a callback was set, mirroring setCallback, and
		// this happens before the channel is closed.
		final CallbackLocal<UdpPacket> callback = this.callback;
		if (callback != null) {
			SelectorReceive.MX.remove(this);
			this.callback = null;
		}

		if (this.channel.isOpen()) {
			this.channel.close();
		}
	}

	@ReflectionExplicit
	public boolean connect(final ExecProcess ctx, final int port, final BaseObject address) throws IOException {

		final SocketAddress target = new InetSocketAddress(UdpSocket.extractAddress(address), port);
		// Once connected, write goes through channel.write; remote is cleared so the stored target
		// does not override the connection.
		this.channel.connect(target);
		this.remote = null;
		return true;
	}

	@ReflectionExplicit
	public boolean connect(final ExecProcess ctx, final SocketAddress target) throws IOException {

		this.channel.connect(target);
		this.remote = null;
		return true;
	}

	@ReflectionExplicit
	public boolean disconnect(final ExecProcess ctx) throws IOException {

		// After this call, write needs either a new remote target or a new connect.
		this.channel.disconnect();
		this.remote = null;
		return true;
	}

	@ReflectionExplicit
	public InetAddress getLocalAddress() {

		return this.channel.socket().getLocalAddress();
	}

	@ReflectionExplicit
	public int getLocalPort() {

		return this.channel.socket().getLocalPort();
	}

	@ReflectionExplicit
	public SocketAddress getLocalSocketAddress() {

		return this.channel.socket().getLocalSocketAddress();
	}

	@Deprecated
	@ReflectionExplicit
	@ReflectionEnumerable
	public int getPort() {

		return this.channel.socket().getLocalPort();
	}

	@ReflectionExplicit
	public boolean remote(final ExecProcess ctx, final int port, final BaseObject address) throws IOException {

		// Stores the target without connecting, so write uses send to reach it.
		this.remote = new InetSocketAddress(UdpSocket.extractAddress(address), port);
		return true;
	}

	@ReflectionExplicit
	public boolean remote(final ExecProcess ctx, final SocketAddress target) throws IOException {

		this.remote = target;
		return true;
	}

	@ReflectionExplicit
	public boolean send(final ExecProcess ctx, final BaseObject packet, final int port, final BaseObject address)
			throws IOException {

		// The attempt is counted before the address lookup, so a failed lookup raises the attempt
		// count but not the error count.
		this.stTxAttempts++;
		final SocketAddress target = new InetSocketAddress(UdpSocket.extractAddress(address), port);
		final byte[] buffer = Transfer.createBufferFromBinary(packet).toDirectArray();
		final int length = buffer.length;
		final ByteBuffer src = ByteBuffer.wrap(buffer);
		try {
			// A non-blocking send returns 0 when there is no buffer space; that returns false
			// without counting an error.
			if (this.channel.send(src, target) <= 0) {
				return false;
			}
			this.stTxDone++;
			this.stTxBytes += length;
			return true;
		} catch (final SocketException | ClosedChannelException e) {
			this.stTxErrors++;
			Thread.yield();
			return false;
		}
	}

	@ReflectionExplicit
	public boolean send(final ExecProcess ctx, final BaseObject packet, final SocketAddress target)
			throws IOException {

		this.stTxAttempts++;
		final byte[] buffer = Transfer.createBufferFromBinary(packet).toDirectArray();
		final int length = buffer.length;
		final ByteBuffer src = ByteBuffer.wrap(buffer);
		try {
			if (this.channel.send(src, target) <= 0) {
				return false;
			}
			this.stTxDone++;
			this.stTxBytes += length;
			return true;
		} catch (final SocketException | ClosedChannelException e) {
			this.stTxErrors++;
			Thread.yield();
			return false;
		}
	}

	@ReflectionExplicit
	public void setCallback(final ExecProcess ctx, final BaseFunction callback) throws ClosedChannelException {

		if (this.callback == callback) {
			return;
		}

		// The socket is added to the selector when the first callback is set. A null argument
		// while nothing is set adds and then removes it, which leaves it unregistered.
		if (this.callback == null) {
			SelectorReceive.MX.add(this);
		}

		if (callback == null) {
			SelectorReceive.MX.remove(this);
			this.callback = null;
			return;
		}

		// Each new function gets a new wrapper and context, and the existing selector registration
		// is kept.
		this.callback = new FunctionReplyToCallback(ctx, callback);
	}

	@Override
	public String toString() {

		return "[object " + baseClass() + "(" + this.toStringDetails() + ")]";
	}

	@ReflectionExplicit
	public boolean write(final ExecProcess ctx, final BaseObject packet) throws IOException {

		this.stTxAttempts++;
		final byte[] buffer = Transfer.createBufferFromBinary(packet).toDirectArray();
		final int length = buffer.length;
		final ByteBuffer src = ByteBuffer.wrap(buffer);
		try {
			// With a stored remote, send targets it; otherwise write needs a connected channel.
			// Here every IOException is counted and absorbed, unlike in send.
			if ((this.remote != null
					? this.channel.send(src, this.remote)
					: this.channel.write(src)) <= 0) {
				return false;
			}
			this.stTxDone++;
			this.stTxBytes += length;
			return true;
		} catch (final IOException e) {
			this.stTxErrors++;
			Thread.yield();
			return false;
		}
	}

	/**
	 * The sender address is read from the channel's connected peer. stRxLoops counts every call,
	 * including datagrams dropped because no callback is set.
	 */
	void onRead(final byte[] loadDirect) throws IOException {

		final CallbackLocal<UdpPacket> callback = this.callback;
		this.stRxLoops++;
		if (callback == null) {
			return;
		}
		callback.receive(new UdpPacket(this.channel.getRemoteAddress(), loadDirect));
		this.stRxDone++;
		this.stRxBytes += loadDirect.length;
	}

	/**
	 * Like onRead, except the caller supplies the sender address, so the channel does not need to
	 * be connected.
	 */
	void onReceive(final SocketAddress source, final byte[] buffer) {

		final CallbackLocal<UdpPacket> callback = this.callback;
		this.stRxLoops++;
		if (callback == null) {
			return;
		}
		callback.receive(new UdpPacket(source, buffer));
		this.stRxDone++;
		this.stRxBytes += buffer.length;
	}
}
