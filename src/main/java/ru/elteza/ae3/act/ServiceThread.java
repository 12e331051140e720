package ru.elteza.ae3.act;

import ru.elteza.ae3.exec.ExecProcess;

/** A thread that runs a service: {@link ActService#start()}, {@link ActService#main()} while it
 * returns true, then {@link ActService#stop()}.
 */
public final class ServiceThread extends ContextThread<ExecProcess> {
	
	private final ActService service;
	
	/** @param ctx the process the service runs in, may be null
	 * @param service the service */
	public ServiceThread(final ExecProcess ctx, final ActService service) {
		
		super( null, "SERVICE: " + service );
		this.ctx = ctx;
		this.service = service;
	}
	
	@Override
	public final void run() {
		
		if (!this.service.start()) {
			return;
		}
		try {
			for (;;) {
				try {
					if (!this.service.main()) {
						return;
					}
				} catch (final Throwable t) {
					if (!this.service.unhandledException( t )) {
						return;
					}
				}
			}
		} finally {
			this.service.stop();
		}
	}
}
