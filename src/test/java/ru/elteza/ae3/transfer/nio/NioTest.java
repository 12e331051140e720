/*
 * Exercises network transfer. An ACCEPT producer on the loopback address hands back a
 * TransferSocket for one accepted connection. That socket is tested against plain java.net client
 * sockets for data both ways, a port already in use and a peer reset. Two UdpSocket instances also
 * exchange a datagram through a script-callable Receiver. Each accept runs on another thread; the
 * client connects after a short pause, and the test waits up to ten seconds for the socket.
 */
package ru.elteza.ae3.transfer.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseFunctionAbstract;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecCallableBoth;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.flow.FlowOperationException;
import ru.elteza.ae3.produce.Produce;
import ru.elteza.ae3.transfer.nio.udp.UdpPacket;

public class NioTest {
	@BeforeClass
	public static void boot() {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
	}

	private static int freePort() throws java.io.IOException {
		// Binding port 0 lets the system pick a free port. The socket is closed at once, so the
		// test can reuse that number.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Settings for the producer: loopback host and the given port.
	 */
	private static BaseObject listen(final int port) {
		final BaseObject settings = BaseObject.createObject();
		settings.baseDefine("host", "127.0.0.1");
		settings.baseDefine("port", Base.forInteger(port));
		return settings;
	}

	@Test
	public void acceptedConnectionExchangesBytesWithARealClient() throws Exception {
		final int port = NioTest.freePort();
		final CompletableFuture<TransferSocket> accepted = CompletableFuture.supplyAsync(() -> Produce.produce("ACCEPT", NioTest.listen(port), null, TransferSocket.class));
		// Gives the listener time to bind before the client connects.
		Thread.sleep(300);
		try (Socket client = new Socket("127.0.0.1", port)) {
			final TransferSocket socket = accepted.get(10, TimeUnit.SECONDS);
			final TransferCollector received = Transfer.createCollector();
			// Wires incoming bytes into the collector before the client sends anything.
			socket.getSource().connectTarget(received.getTarget());
			final byte[] reply = "from the server".getBytes(StandardCharsets.UTF_8);
			socket.getTarget().absorbArray(reply, 0, reply.length);
			final InputStream in = client.getInputStream();
			// The client must read exactly the bytes the server side wrote.
			assertArrayEquals(reply, in.readNBytes(reply.length));
			final OutputStream out = client.getOutputStream();
			out.write("from the client".getBytes(StandardCharsets.UTF_8));
			// Half-closes the client's output. The loop then waits up to ten seconds for the
			// socket to report closed, so the collector is read only after that.
			client.shutdownOutput();
			final long end = System.currentTimeMillis() + 10000;
			while (socket.isOpen() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			assertEquals("from the client", new String(received.toBuffer().toDirectArray(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void aPortInUseIsRefused() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			// Listening on a taken port must fail with a FlowOperationException whose cause is
			// BindException.
			Produce.produce("ACCEPT", NioTest.listen(taken.getLocalPort()), null, TransferSocket.class);
			fail("the port is taken");
		} catch (final FlowOperationException e) {
			assertTrue(e.getCause() instanceof BindException);
		}
	}

	@Test
	public void aClosedPeerClosesTheSocket() throws Exception {
		final int port = NioTest.freePort();
		final CompletableFuture<TransferSocket> accepted = CompletableFuture.supplyAsync(() -> Produce.produce("ACCEPT", NioTest.listen(port), null, TransferSocket.class));
		Thread.sleep(300);
		final Socket client = new Socket("127.0.0.1", port);
		final TransferSocket socket = accepted.get(10, TimeUnit.SECONDS);
		socket.getSource().connectTarget(Transfer.createCollector().getTarget());
		// A linger time of 0 makes close reset the connection instead of ending it normally.
		client.setSoLinger(true, 0);
		client.close();
		final long end = System.currentTimeMillis() + 10000;
		while (socket.isOpen() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// The server-side socket must notice the reset and report closed within ten seconds.
		assertFalse(socket.isOpen());
	}

	@Test
	public void twoUdpSocketsExchangeADatagram() throws Exception {
		final int port = NioTest.freePort();
		final ExecProcess ctx = Exec.createProcess(Exec.getRootProcess(), "udp");
		final BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
		final UdpSocket listener = new UdpSocket(port);
		// The sender binds its own free port, separate from the listener's.
		final UdpSocket sender = new UdpSocket(NioTest.freePort());
		try {
			// Packets arriving at the listener are passed to Receiver, which runs in ctx.
			listener.setCallback(ctx, new Receiver(received));
			assertTrue(sender.send(ctx, Transfer.createCopierUtf8("datagram"), port, Base.forString("127.0.0.1")));
			// poll waits up to ten seconds and gives null on timeout, which fails the comparison.
			assertEquals("datagram", received.poll(10, TimeUnit.SECONDS));
		} finally {
			// Both sockets are closed even when an assertion fails.
			listener.close();
			sender.close();
		}
	}

	/** Takes the text of each packet. */
	static final class Receiver extends BaseFunctionAbstract implements ExecCallableBoth.NativeJ1 {
		private final BlockingQueue<String> received;

		Receiver(final BlockingQueue<String> received) {
			this.received = received;
		}

		@Override
		public BaseObject callNJ1(final BaseObject instance, final BaseObject packet) {
			// The argument is cast to UdpPacket. offer does not block: if the one-slot queue is
			// full, the text is dropped.
			this.received.offer(((UdpPacket) packet).payLoad.toStringUtf8());
			return BaseObject.UNDEFINED;
		}
	}
}
