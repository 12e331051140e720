/*
 * Central helper for the TLS filter: it holds a process context with its own sandboxed VM scope, a
 * log receiver, and a cache of DomainStore objects. Callers get a store from getDomainStore and
 * pass it to wrapServer or wrapClient. Those methods build an SSLEngine from the store and wrap a
 * TransferSocket in a TlsSocket; unwrap reverses this. A null store falls back to the default host
 * store.
 */
package ru.elteza.ae3.transfer.tls;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLEngine;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.exec.Exec;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.reflect.ReflectionExplicit;
import ru.elteza.ae3.reflect.ReflectionManual;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.report.ReportReceiver;

@ReflectionManual
public final class TlsPack {
	/** process context of the TLS pack, gets its own sandboxed VM scope */
	static final ExecProcess CTX = Exec.createProcess(Exec.getRootProcess(), "ae3.flt-tls");
	
	static final ReportReceiver LOG = Report.createReceiver("ae3.flt-tls");
	
	/**
	 * Guarded by synchronizing on the map itself; entries are only added in getDomainStore, and
	 * nothing in this class removes them.
	 */
	private static final Map<String, DomainStore> STORES = new HashMap<>();
	
	static {
		// Disallow legacy hello messages:
		System.setProperty("sun.security.ssl.allowLegacyHelloMessages", "false");
		// Disallow unsafe renegotiation:
		System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
		// Reject renegotiation initiated by the client:
		System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
		TlsPack.CTX.vmScopeCreateSandbox(ExecProcess.GLOBAL);
	}
	
	@ReflectionExplicit
	public static final DomainStore getDomainStore(
			final Object domain,
			final Object protocols,
			final Object ciphers) {
		
		// The parts are joined by string concatenation, so null becomes the text "null": domain
		// "host1" with no protocol or cipher yields the key "host1-null-null".
		final String key = domain + "-" + protocols + "-" + ciphers;
		synchronized (TlsPack.STORES) {
			final DomainStore cached = TlsPack.STORES.get(key);
			if (cached != null) {
				return cached;
			}
			// Construction happens inside the lock, so two threads asking for the same key get one
			// shared instance.
			final DomainStore created = new DomainStore(domain, protocols, ciphers);
			TlsPack.STORES.put(key, created);
			return created;
		}
	}
	
	@ReflectionExplicit
	public static final TransferSocket unwrap(final TransferSocket socket) {
		if (socket instanceof final TlsSocket tlsSocket) {
			// Returns the inner socket and discards the SSLEngine; any other socket type is
			// rejected with a RuntimeException.
			return tlsSocket.unwrapAndDestroySslEngine();
		}
		throw new RuntimeException("Not a TLS Socket: " + socket);
	}
	
	@ReflectionExplicit
	public static TransferSocket wrapClient(
			final TransferSocket source,
			final DomainStore store,
			final String hostname,
			final int port,
			final String trustRoot) {
		
		final SSLEngine engine;
		if (store == null) {
			// Uses the same key as a factory call with no domain, protocol or cipher set, so both
			// reuse one cached store.
			final DomainStore base = TlsPack.getDomainStore(Engine.HOST_NAME, null, null);
			assert base != null : "Must create, domain=" + Engine.HOST_NAME;
			engine = base.createClientEngine(hostname, port, trustRoot);
		} else {
			engine = store.createClientEngine(hostname, port, trustRoot);
		}
		return new TlsSocket(source, engine);
	}
	
	@ReflectionExplicit
	public static final TransferSocket wrapServer(final TransferSocket source, final DomainStore store) {
		
		final SSLEngine engine;
		if (store == null) {
			final DomainStore base = TlsPack.getDomainStore(Engine.HOST_NAME, null, null);
			assert base != null : "Must create, domain=" + Engine.HOST_NAME;
			// Server engines are created with no peer host and port -1.
			engine = base.createServerEngine(null, -1);
		} else {
			engine = store.createServerEngine(null, -1);
		}
		return new TlsSocket(source, engine);
	}
}
