/*
 * A background maintenance thread. About every 500 ms it lets the fast queues replace stale
 * workers, and it adds one idle worker until the count reaches MAX_IDLE_SET, so a limit of 8 fills
 * in about four seconds. An interrupt ends it. Running out of memory, or repeated failures,
 * terminates the JVM.
 */
package ru.elteza.ae3.act;

import ru.elteza.ae3.help.Format;

final class LaunchController extends Thread {
	
	LaunchController(final ThreadGroup group) {
		
		super( group, "AE3: Act.Launcher controller thread" );
		this.setDaemon( true );
		this.setPriority( Thread.NORM_PRIORITY + 1 );
	}
	
	@Override
	public final void run() {
		
		int sequentalErrors = 0;
		for (;;) {
			try {
				synchronized (this) {
					this.wait( 500L );
					ImplementAct.FAST_GROUP.check();
					if (ImplementAct.idleSetSize < ImplementAct.MAX_IDLE_SET) {
						new WorkerThreadIdle( ImplementAct.THREAD_GROUP_IDLE, ImplementAct.IDLE_QUEUE ).start();
						++ImplementAct.idleSetSize;
					}
					// Each clean pass halves the error count, so failures must come close together
					// to reach 10: nine failures and then one success leaves 4.
					sequentalErrors >>= 1;
				}
			} catch (final InterruptedException e) {
				return;
			} catch (final OutOfMemoryError e) {
				System.out.println( Format.Throwable.toText( "AE2 ACT LAUNCHER: fatal error while doing maintenance\r\n\tThread count: " + Thread.activeCount() + "\r\n\tMem free: " + Runtime.getRuntime().freeMemory(), e ) );
				try {
					Runtime.getRuntime().exit( -102 );
				} catch (final Throwable tt) {
					tt.printStackTrace();
					try {
						Thread.sleep( 20000L );
					} catch (final InterruptedException e2) {
						// ignore
					}
					// halt is used when exit itself throws, after a 20 second pause.
					Runtime.getRuntime().halt( -103 );
				}
			} catch (final Throwable t) {
				System.out.println( Format.Throwable.toText( "AE3 ACT LAUNCHER: error while doing maintenance, panic level: " + (sequentalErrors + 1) + "/10", t ) );
				++sequentalErrors;
				if (sequentalErrors >= 10) {
					System.err.println( "AE3 ACT LAUNCHER: 10 sequental errors while doing maintenance: trying to restart..." );
					try {
						Runtime.getRuntime().exit( -104 );
					} catch (final Throwable tt) {
						tt.printStackTrace();
						try {
							Thread.sleep( 20000L );
						} catch (final InterruptedException e2) {
							// ignore
						}
						Runtime.getRuntime().halt( -105 );
					}
				}
			}
		}
	}
}
