package ru.elteza.ae3.transfer.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.help.Format;

/** The keys of a domain and the TLS engines made with them. The keys are read from the keystore
 * {@code tls/<domain>.p12} in {@link Engine#PATH_PROTECTED}, opened with the password of the
 * setting {@code ru.elteza.ae3.properties.tls.password}, "changeit" when it is not set. A domain
 * whose keystore can't be read has no keys, so each server handshake with it fails. Root
 * certificates a client trusts are files in the same folder. */
public final class DomainStore {
	/** the folder of the keystores and of the root certificates */
	static final File FOLDER = new File(Engine.PATH_PROTECTED, "tls");

	private static final String OWNER = "TLS-DOMAIN-STORE";

	private static final char[] PASSWORD = System.getProperty("ru.elteza.ae3.properties.tls.password", "changeit").toCharArray();

	private static String[] list(final Object value) {
		return value == null
			? null
			: String.valueOf(value).split("[,\\s]+");
	}

	private static KeyManager[] loadKeys(final File file) {
		try (final InputStream in = new FileInputStream(file)) {
			final KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, DomainStore.PASSWORD);
			final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keyStore, DomainStore.PASSWORD);
			return factory.getKeyManagers();
		} catch (final IOException | GeneralSecurityException e) {
			TlsPack.LOG.event(DomainStore.OWNER, "NO-KEYS", Format.Throwable.toText("keystore not read: " + file, e));
			return new KeyManager[0];
		}
	}

	private final String[] ciphers;

	private final String domain;

	private final KeyManager[] keyManagers;

	private final String[] protocols;

	private final SSLContext serverContext;

	/** @param domain the name of the domain, its keystore is {@code tls/<domain>.p12}
	 * @param protocols the protocols enabled, separated by commas or spaces; null for the default
	 * @param ciphers the cipher suites enabled, separated by commas or spaces; null for the
	 *            default */
	DomainStore(final Object domain, final Object protocols, final Object ciphers) {
		this.domain = String.valueOf(domain);
		this.protocols = DomainStore.list(protocols);
		this.ciphers = DomainStore.list(ciphers);
		this.keyManagers = DomainStore.loadKeys(new File(DomainStore.FOLDER, this.domain + ".p12"));
		try {
			this.serverContext = SSLContext.getInstance("TLS");
			this.serverContext.init(this.keyManagers, null, null);
		} catch (final GeneralSecurityException e) {
			throw new RuntimeException("TLS context of " + this.domain, e);
		}
	}

	/** @param host the name of the server
	 * @param port the port of the server
	 * @param trustRoot the file name, in the folder {@code tls}, of the certificate (PEM or DER)
	 *            the server's chain must lead to; null to trust the roots the JDK trusts
	 * @return a client engine that shows the keys of this domain, if any */
	public SSLEngine createClientEngine(final String host, final int port, final String trustRoot) {
		try {
			final SSLContext context = SSLContext.getInstance("TLS");
			if (trustRoot == null) {
				context.init(this.keyManagers, null, null);
			} else {
				final X509Certificate root;
				try (final InputStream in = new FileInputStream(new File(DomainStore.FOLDER, trustRoot))) {
					root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
				}
				context.init(this.keyManagers, new TrustManager[] {
						new TrustManagerRemoteServerAgainstRoot(root)
				}, null);
			}
			return this.setup(context.createSSLEngine(host, port), true);
		} catch (final IOException | GeneralSecurityException e) {
			throw new RuntimeException("TLS client of " + this.domain + ", trustRoot=" + trustRoot, e);
		}
	}

	/** @param host the name of the peer, null when not known
	 * @param port the port of the peer, -1 when not known
	 * @return a server engine that shows the keys of this domain */
	public SSLEngine createServerEngine(final String host, final int port) {
		return this.setup(this.serverContext.createSSLEngine(host, port), false);
	}

	private SSLEngine setup(final SSLEngine engine, final boolean client) {
		engine.setUseClientMode(client);
		if (this.protocols != null) {
			engine.setEnabledProtocols(this.protocols);
		}
		if (this.ciphers != null) {
			engine.setEnabledCipherSuites(this.ciphers);
		}
		return engine;
	}

	@Override
	public String toString() {
		return "[DomainStore " + this.domain + ", protocols=" + Arrays.toString(this.protocols) + ", ciphers=" + Arrays.toString(this.ciphers) + "]";
	}
}
