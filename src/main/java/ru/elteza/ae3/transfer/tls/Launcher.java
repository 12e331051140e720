/*
 * Binds a process, a function and its argument so the call can be run later in one of two ways.
 * destroy runs it at once through Act.launch. launch queues it on a TransferTarget with
 * enqueueAction.
 */
package ru.elteza.ae3.transfer.tls;

import java.util.function.Function;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.binary.TransferTarget;
import ru.elteza.ae3.exec.ExecProcess;

final class Launcher {
    
    private final Object argument;
    
    private final Function<Object, Object> function;
    
    private final ExecProcess process;
    
    Launcher(final ExecProcess process, final Function<Object, Object> function, final Object argument) {
        
        this.process = process;
        this.function = function;
        this.argument = argument;
    }
    
    final void destroy() {
        
        try {
            // If launching runs out of memory, the process is ended. It first logs the thread
            // count and free heap, then exits with -21. If exit itself throws, it prints the
            // trace, waits 20 seconds and halts with -22, which skips shutdown hooks.
            Act.launch(this.process, this.function, this.argument);
        } catch (final OutOfMemoryError e) {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            // Climbs to the root thread group so activeCount estimates threads across the whole
            // JVM, not just the caller's group.
            while (tg.getParent() != null) {
                tg = tg.getParent();
            }
            TlsPack.LOG.event(
                    "TLS_SOCKET",
                    "FATAL",
                    "LAUNCHER FAILED!\r\n\tThread count: " + tg.activeCount() + "\r\n\tMem free: " + Runtime
                            .getRuntime()
                            .freeMemory());
            try {
                Runtime.getRuntime().exit(-21);
            } catch (final Throwable t) {
                t.printStackTrace();
                try {
                    Thread.sleep(20000L);
                } catch (final InterruptedException e1) {
                    // ignore
                }
                Runtime.getRuntime().halt(-22);
            }
        }
    }
    
    final void launch(final TransferTarget target) {
        
        // Unlike destroy, nothing runs here. When and on which thread the call runs depends on the
        // target's enqueueAction.
        target.enqueueAction(this.process, this.function, this.argument);
    }
}
