/*
 * Plugs TLS into the object factory framework for the "TLS" variety. It takes a plain
 * TransferSocket and returns a TLS-wrapped one: on the server side for wrapSource and produce, and
 * through TargetNormal for wrapTarget. Every entry point reads "domain", "protocol" and "cipher"
 * from the control object, with "domain" defaulting to Engine.HOST_NAME. Each entry point resolves
 * those settings through TlsPack.getDomainStore, so calls with equal settings share one cached
 * DomainStore.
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
		// Runs once, when the class is first initialized, so the log records that the factory was
		// loaded even before any request arrives.
		TlsPack.LOG.event(OWNER, "INITIALIZED", "factory initialized");
	}
	
	private static final Class<?>[] SOURCES = new Class<?>[] {
			TransferSocket.class
	};
	
	private static final Class<?>[] TARGETS = new Class<?>[] {
			TransferSocket.class
	};
	
	private static final String[] VARIETY = new String[] {
			"TLS"
	};
	
	/**
	 * Accepts every variant, control and resource type without looking at them.
	 */
	public final boolean accepts(final String variant, final BaseObject control, final Class<?> resourceType) {
		
		return true;
	}
	
	public final ObjectTarget<TransferSocket> wrapTarget(
		final String variant,
		final BaseObject control,
		final Class<?> resourceType,
		final ObjectTarget<TransferSocket> resourceTarget) {
		
		TlsPack.LOG.event(FactoryTlsFilter.OWNER, "CONNECT", "TLS factory connection request: target=" + resourceTarget);
		
		// The store is resolved once per wrapTarget call and handed to TargetNormal together with
		// the caller's target.
		final DomainStore store = TlsPack//
			.getDomainStore(//
					Base.getJava(control, "domain", Engine.HOST_NAME),
					Base.getJava(control, "protocol", null),
					Base.getJava(control, "cipher", null)//
			);
		return new TargetNormal(resourceTarget, store);
	}
	
	@Override
	public final ObjectSource<TransferSocket> wrapSource(
		final String variant,
		final BaseObject control,
		final TransferSocket resourceSource) {
		
		TlsPack.LOG.event(FactoryTlsFilter.OWNER, "PREPARE", "TLS factory preparation request: source=" + resourceSource);
		
		final DomainStore store = TlsPack//
			.getDomainStore(//
					Base.getJava(control, "domain", Engine.HOST_NAME),
					Base.getJava(control, "protocol", null),
					Base.getJava(control, "cipher", null)//
			);
		// Each next() call wraps the same underlying socket in a new server-side TlsSocket with a
		// fresh SSLEngine, built from the store captured above; the store lookup is not repeated.
		return new ObjectSource<>() {
			
			@Override
			public TransferSocket next() {
				return TlsPack.wrapServer(resourceSource, store);
			}
			
			@Override
			public String toString() {
				
				return "[object TlsFilterSource]";
			}
		};
	}
	
	@Override
	public final TransferSocket produce(
		final String variant,
		final BaseObject control,
		final TransferSocket resourceSource) {
		
		// The domain value is read once so that the logged names and the store key come from the
		// same object.
		final Object names = Base.getJava(control, "domain", Engine.HOST_NAME);
		TlsPack.LOG.event(FactoryTlsFilter.OWNER, "PRODUCE", "TLS factory production request: domain(s)=" + names + ", source=" + resourceSource);
		return TlsPack.wrapServer(//
				resourceSource,
				TlsPack//
						.getDomainStore(//
								names,
								Base.getJava(control, "protocol", null),
								Base.getJava(control, "cipher", null)//
						)//
		);
	}
	
	public final Class<?>[] sources() {
		
		return FactoryTlsFilter.SOURCES;
	}
	
	public final Class<?>[] targets() {
		
		return FactoryTlsFilter.TARGETS;
	}
	
	public final String[] variety() {
		
		return FactoryTlsFilter.VARIETY;
	}
}
