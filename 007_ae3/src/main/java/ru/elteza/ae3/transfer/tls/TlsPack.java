/*
 * Holds the shared pieces of the TLS filter: an execution process and a log receiver, used by the
 * other classes here. It tightens JVM-wide TLS renegotiation and legacy-hello system properties
 * when the class loads. It keeps one DomainStore per domain and cipher pair. wrapClient and
 * wrapServer build a TlsSocket around an existing socket with a client or server SSLEngine. A null
 * store falls back to the store for Engine.HOST_NAME with no cipher.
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

    static final ExecProcess CTX = Exec.createProcess(Exec.getRootProcess(), "ae3.flt-tls");

    static final ReportReceiver LOG = Report.createReceiver("ae3.flt-tls");

    static {
        // These are system properties, so they affect every TLS connection made in this JVM, not
        // only sockets from this package.
        System.setProperty("sun.security.ssl.allowLegacyHelloMessages", "false");
        System.setProperty("sun.security.ssl.allowUnsafeRenegotiation", "false");
        System.setProperty("jdk.tls.rejectClientInitiatedRenegotiation", "true");
        // Creates the sandbox on the same process that TlsTaskProcessor later uses for its
        // service.
        TlsPack.CTX.vmScopeCreateSandbox(ExecProcess.GLOBAL);
    }

    /**
     * A plain HashMap guarded by synchronizing on the map itself. Entries are only added, never
     * removed, so each distinct key keeps its store for the life of the process.
     */
    private static final Map<String, DomainStore> STORES = new HashMap<>();

    static final DomainStore getDomainStore(final Object domain, final Object cipher) {

        // The key is built from the string forms. For example, domain "example.org" with a null
        // cipher gives "example.org-null", and two different objects with the same toString share
        // one store.
        final String key = domain + "-" + cipher;
        synchronized (TlsPack.STORES) {
            final DomainStore first = TlsPack.STORES.get(key);
            if (first != null) {
                return first;
            }
            final DomainStore created = new DomainStore(domain, cipher);
            TlsPack.STORES.put(key, created);
            return created;
        }
    }

    @ReflectionExplicit
    public static TransferSocket wrapClient(
            final TransferSocket source,
            final DomainStore store,
            final String peerHost,
            final int peerPort,
            final String trustRoot) {

        final SSLEngine engine;
        // A null store means the default host store with no cipher, the same entry
        // getDomainStore(Engine.HOST_NAME, null) returns anywhere else.
        if (store == null) {
            final DomainStore def = TlsPack.getDomainStore(Engine.HOST_NAME, null);
            assert def != null : "Must create, domain=" + Engine.HOST_NAME;
            engine = def.createClientEngine(peerHost, peerPort, trustRoot);
        } else {
            engine = store.createClientEngine(peerHost, peerPort, trustRoot);
        }
        return new TlsSocket(source, engine);
    }

    @ReflectionExplicit
    public static final TransferSocket wrapServer(final TransferSocket source, final DomainStore store) {

        final SSLEngine engine;
        if (store == null) {
            final DomainStore def = TlsPack.getDomainStore(Engine.HOST_NAME, null);
            assert def != null : "Must create, domain=" + Engine.HOST_NAME;
            // The server engine gets a null host and port -1, so no peer hint is passed to it.
            engine = def.createServerEngine(null, -1);
        } else {
            engine = store.createServerEngine(null, -1);
        }
        return new TlsSocket(source, engine);
    }
}
