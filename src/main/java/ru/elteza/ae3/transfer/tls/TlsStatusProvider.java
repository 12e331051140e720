package ru.elteza.ae3.transfer.tls;

import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLSession;

import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.ae3.status.StatusProvider;
import ru.elteza.ae3.status.StatusRegistry;

/** The status of TLS: the sessions established, by protocol and by cipher suite, and the work of
 * the task processor. It shows in the status tree once the first session is established. */
final class TlsStatusProvider implements StatusProvider {
	private static final Map<String, Integer> SESSIONS = new TreeMap<>();

	static {
		StatusRegistry.ROOT_REGISTRY.register(new TlsStatusProvider());
	}

	/** @param session a session just established */
	static void register(final SSLSession session) {
		synchronized (TlsStatusProvider.SESSIONS) {
			TlsStatusProvider.SESSIONS.merge("Sessions, protocol " + session.getProtocol(), 1, Integer::sum);
			TlsStatusProvider.SESSIONS.merge("Sessions, cipher " + session.getCipherSuite(), 1, Integer::sum);
		}
	}

	@Override
	public StatusProvider[] childProviders() {
		return null;
	}

	@Override
	public String statusDescription() {
		return "TLS";
	}

	@Override
	public void statusFill(final StatusInfo data) {
		TlsTaskProcessor.statusFill(data);
		synchronized (TlsStatusProvider.SESSIONS) {
			for (final Map.Entry<String, Integer> entry : TlsStatusProvider.SESSIONS.entrySet()) {
				data.put(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public String statusName() {
		return "tls";
	}
}
