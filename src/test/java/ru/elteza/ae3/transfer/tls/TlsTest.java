/*
 * Tests TLS wrapping of an accepted socket, using a client built on the JDK's own TLS. The class
 * setup makes a self-signed RSA key pair for CN=tls.test in a PKCS12 store under the engine's
 * protected path. It then builds a client SSLContext whose trust managers are initialised from
 * that store. connect starts an ACCEPT transfer on a free loopback port, wraps it with the TLS
 * factory for a domain and pipes its source into its own target, so the server echoes what it
 * decrypts. The tests echo a payload, check which protocols a domain store enables, and expect a
 * domain without keys to fail.
 */
package ru.elteza.ae3.transfer.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.produce.Produce;

public class TlsTest {
	/**
	 * Shared by every test and set once in boot; because its trust managers come from the test
	 * keystore, the handshake passes when the server presents the key generated there.
	 */
	private static SSLContext client;

	@BeforeClass
	public static void boot() throws Exception {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
		final File folder = new File(Engine.PATH_PROTECTED, "tls");
		folder.mkdirs();
		final File keystore = new File(folder, "tls.test.p12");
		// The store persists in the protected folder, so the key pair is generated only when the
		// file is missing; keytool is taken from the running JDK's java.home, so no PATH lookup is
		// involved.
		if (!keystore.exists()) {
			final Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "tls.test", "-keyalg", "RSA", "-dname", "CN=tls.test", "-validity", "3650",
					"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
			// Waits at most 60 seconds; a timeout or a nonzero exit fails the whole class before
			// any client context exists.
			assertTrue(keytool.waitFor(60, TimeUnit.SECONDS) && keytool.exitValue() == 0);
		}
		// The same PKCS12 store, opened with the password given to keytool, serves as the trust
		// material, and its certificate is what the client will accept.
		final KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			trusted.load(in, "changeit".toCharArray());
		}
		final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(trusted);
		TlsTest.client = SSLContext.getInstance("TLS");
		// No key managers are given, so the client presents no certificate of its own.
		TlsTest.client.init(null, trust.getTrustManagers(), null);
	}

	/** Listens on a free port, wraps the accepted socket as a TLS server of the domain, and echoes
	 * what it reads. */
	private static SSLSocket connect(final String domain) throws Exception {
		final int port;
		// Binding port 0 lets the system pick a free port; the socket closes at once so the ACCEPT
		// factory can bind the same number.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		final BaseObject settings = BaseObject.createObject();
		settings.baseDefine("host", "127.0.0.1");
		settings.baseDefine("port", Base.forInteger(port));
		// Producing ACCEPT waits for a client, so it runs on the common pool; the sleep below
		// gives it time to bind before the client connects.
		CompletableFuture.runAsync(() -> {
			final TransferSocket plain = Produce.produce("ACCEPT", settings, null, TransferSocket.class);
			final TransferSocket server = Produce.produce("TLS", new BaseNativeObject("domain", domain), plain, TransferSocket.class);
			// Connecting the TLS socket's source to its own target sends each decrypted read back
			// out through encryption, which makes an echo.
			server.getSource().connectTarget(server.getTarget());
		});
		Thread.sleep(300);
		final SSLSocket socket = (SSLSocket) TlsTest.client.getSocketFactory().createSocket("127.0.0.1", port);
		socket.setSoTimeout(10000);
		return socket;
	}

	@Test
	public void aJdkClientTalksToTheWrappedServer() throws Exception {
		try (SSLSocket socket = TlsTest.connect("tls.test")) {
			final byte[] ping = "ping over TLS".getBytes(StandardCharsets.UTF_8);
			socket.getOutputStream().write(ping);
			socket.getOutputStream().flush();
			assertArrayEquals(ping, socket.getInputStream().readNBytes(ping.length));
		}
	}

	@Test
	public void theProtocolsAskedForAreTheOnesEnabled() {
		// The domain is looked up once with no protocols, and then again asking for TLSv1.2, which
		// must leave exactly that one protocol enabled on a server engine.
		TlsPack.getDomainStore("tls.test", null, null);
		assertArrayEquals(new String[]{
				"TLSv1.2"
		}, TlsPack.getDomainStore("tls.test", "TLSv1.2", null).createServerEngine(null, -1).getEnabledProtocols());
	}

	@Test
	public void anUnknownDomainFailsTheHandshake() throws Exception {
		try (SSLSocket socket = TlsTest.connect("unknown.test")) {
			socket.startHandshake();
			socket.getOutputStream().write(1);
			// Either an SSLException or an end of stream counts as refusal; any byte read back
			// would mean a handshake passed without keys.
			if (socket.getInputStream().read() != -1) {
				fail("no handshake may succeed without keys");
			}
		} catch (final SSLException e) {
			// refused
		}
	}
}
