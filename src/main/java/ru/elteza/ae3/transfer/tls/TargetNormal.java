/*
 * Decorates an ObjectTarget so each socket it absorbs is first wrapped as the server side of TLS
 * with the store given at construction. The wrapped socket is passed to the inner target, whose
 * result is returned unchanged.
 */
package ru.elteza.ae3.transfer.tls;

import ru.elteza.ae3.binary.TransferSocket;
import ru.elteza.ae3.flow.ObjectTarget;
import ru.elteza.ae3.report.Report;

final class TargetNormal implements ObjectTarget<TransferSocket> {

    /**
     * Read once at class load, so changing the report mode later does not turn the per-socket
     * event on or off.
     */
    private static final boolean DEBUG = Report.MODE_DEBUG;

    private static final String OWNER = "TLS-TARGET-NORMAL";

    private final DomainStore store;

    private final ObjectTarget<TransferSocket> target;

    TargetNormal(final ObjectTarget<TransferSocket> target, final DomainStore store) {
        TlsPack.LOG.event(TargetNormal.OWNER, "CREATE", "target=" + target + ", keystore=" + store);
        this.target = target;
        this.store = store;
    }

    @Override
    public final boolean absorb(final TransferSocket query) {
        if (TargetNormal.DEBUG) {
            TlsPack.LOG.event(TargetNormal.OWNER, "ABSORB", "parent=" + query);
        }
        // A new SSLEngine and TlsSocket are built for every absorbed socket. The store is shared,
        // the engine is not.
        return this.target.absorb(TlsPack.wrapServer(query, this.store));
    }

    @Override
    public final Class<? extends TransferSocket> accepts() {

        return TransferSocket.class;
    }

    @Override
    public final String toString() {

        return "PROFLT-TLS target";
    }
}
