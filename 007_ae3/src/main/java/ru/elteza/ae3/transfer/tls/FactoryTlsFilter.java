/*
 * Plugs TLS into the object-factory framework as a socket-to-socket filter for any variant,
 * attributes and type, since accepts always answers true. Each of connect, prepare and produce
 * resolves a DomainStore from the "domain" attribute (default Engine.HOST_NAME) and the "cipher"
 * attribute, falling back to "chiper" and then null. It then wraps sockets on the server side of
 * TLS. connect wraps every socket later absorbed by the returned target. prepare wraps the same
 * source again on each next(). produce wraps it once, right away.
 */
package ru.elteza.ae3.transfer.tls;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectSource;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.produce.ObjectFactory;

public final class FactoryTlsFilter implements ObjectFactory<TransferSocket, TransferSocket> {

    private static final String OWNER = "TLS-FACTORY";

    static {
        // Runs once, when the class is loaded, so the event marks the first use of the factory in
        // the process.
        TlsPack.LOG.event(FactoryTlsFilter.OWNER, "INITIALIZED", "factory initialized");
    }

    private static final Class<?>[] SOURCES = new Class<?>[]{
            //
            TransferSocket.class
            //
    };

    private static final Class<?>[] TARGETS = new Class<?>[]{
            //
            TransferSocket.class
            //
    };

    private static final String[] VARIETY = new String[]{
            //
            "TLS"
            //
    };

    /**
     * Every request is taken, whatever the variant, attributes or requested type, so the caller's
     * registration alone decides which requests reach here.
     */
    @Override
    public final boolean accepts(final String variant, final BaseObject attrs, final Class<?> type) {

        return true;
    }

    @Override
    public final ObjectTarget<TransferSocket> connect(
            final String variant,
            final BaseObject attrs,
            final Class<?> type,
            final ObjectTarget<TransferSocket> target) {

        TlsPack.LOG.event(
                FactoryTlsFilter.OWNER,
                "CONNECT",
                "TLS factory connection request: target=" + target);
        // TlsPack caches stores by domain and cipher, so calls with the same attributes share one
        // DomainStore instead of building a new one each time.
        final DomainStore store = TlsPack.getDomainStore(
                Base.getJava(attrs, "domain", Engine.HOST_NAME),
                Base.getJava(attrs, "cipher", Base.getJava(attrs, "chiper", null)));
        return new TargetNormal(target, store);
    }

    @Override
    public final ObjectSource<TransferSocket> prepare(
            final String variant,
            final BaseObject attrs,
            final TransferSocket source) {

        TlsPack.LOG.event(
                FactoryTlsFilter.OWNER,
                "PREPARE",
                "TLS factory preparation request: source=" + source);
        final DomainStore store = TlsPack.getDomainStore(
                Base.getJava(attrs, "domain", Engine.HOST_NAME),
                Base.getJava(attrs, "cipher", Base.getJava(attrs, "chiper", null)));
        // The store is resolved once, here, but wrapping is deferred until next() is called.
        return new ObjectSource<>() {

            @Override
            public TransferSocket next() {

                // Each call creates a new server engine and TlsSocket around the same source
                // socket, so calling next() twice gives two separate TLS layers.
                return TlsPack.wrapServer(source, store);
            }

            @Override
            public String toString() {

                return "[object TlsFilterSource]";
            }
        };
    }

    @Override
    public final TransferSocket produce(final String variant, final BaseObject attrs, final TransferSocket source) {

        // Read into a local first so the same value is both logged and used for the store lookup.
        final Object domain = Base.getJava(attrs, "domain", Engine.HOST_NAME);
        TlsPack.LOG.event(
                FactoryTlsFilter.OWNER,
                "PRODUCE",
                "TLS factory production request: domain(s)=" + domain + ", source=" + source);
        return TlsPack.wrapServer(
                source,
                TlsPack.getDomainStore(domain, Base.getJava(attrs, "cipher", Base.getJava(attrs, "chiper", null))));
    }

    @Override
    public final Class<?>[] sources() {

        // Returns the shared static array itself, not a copy.
        return FactoryTlsFilter.SOURCES;
    }

    @Override
    public final Class<?>[] targets() {

        return FactoryTlsFilter.TARGETS;
    }

    @Override
    public final String[] variety() {

        return FactoryTlsFilter.VARIETY;
    }
}
