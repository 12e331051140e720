/*
 * Runs a single service in TlsPack.CTX that executes pending TlsSocket tasks. Any thread can offer
 * a socket to a plane-switching queue. Each main() pass moves the sockets offered so far into a
 * local FIFO, then calls executeTask on each one, aborting any socket whose task throws. A pass
 * that finds no sockets waits via switchPlanesWaitReady(0L) and returns true. Other passes add
 * their counts to the static totals that statusFill reports. Loading the class creates and
 * launches the single instance.
 */
package ru.elteza.ae3.transfer.tls;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.act.ActService;
import ru.elteza.ae3.help.Format;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.status.StatusInfo;
import ru.elteza.util.FifoQueueBuffered;
import ru.elteza.util.FifoQueueMultithreadEnqueue;
import ru.elteza.util.FifoQueueServiceMultithreadSwitching;

final class TlsTaskProcessor implements ActService {

    private static final String OWNER = "TASK-PROCESSOR";

    private static final TlsTaskProcessor PROCESSOR;

    /**
     * Totals are added once per pass, not per task. stsLoopsStarted also counts idle passes, but
     * stsLoopsFinished does not, so the difference includes them.
     */
    private static int stsLoopsFinished, stsLoopsStarted, stsTasksFailed, stsTasksSucceed, stsTasksStarted;

    static {
        PROCESSOR = new TlsTaskProcessor();
        TlsTaskProcessor.stsLoopsFinished = 0;
        TlsTaskProcessor.stsLoopsStarted = 0;
        TlsTaskProcessor.stsTasksFailed = 0;
        TlsTaskProcessor.stsTasksSucceed = 0;
        TlsTaskProcessor.stsTasksStarted = 0;
    }

    static final void enqueueSocket(final TlsSocket socket) {

        TlsTaskProcessor.PROCESSOR.enqueue(socket);
    }

    static final void statusFill(final StatusInfo data) {

        data.put("Total task loops started", Format.Compact.toDecimal(TlsTaskProcessor.stsLoopsStarted));
        data.put("Total task loops finished", Format.Compact.toDecimal(TlsTaskProcessor.stsLoopsFinished));
        data.put("Total task tasks started", Format.Compact.toDecimal(TlsTaskProcessor.stsTasksStarted));
        data.put("Total task tasks succeed", Format.Compact.toDecimal(TlsTaskProcessor.stsTasksSucceed));
        data.put("Total task tasks failed", Format.Compact.toDecimal(TlsTaskProcessor.stsTasksFailed));
    }

    private final FifoQueueBuffered<TlsSocket> activeSet;

    private final FifoQueueServiceMultithreadSwitching<TlsSocket> queue;

    private TlsTaskProcessor() {

        this.activeSet = new FifoQueueBuffered<>();
        this.queue = new FifoQueueServiceMultithreadSwitching<>();
        // Launching from the constructor means the first enqueueSocket, which loads the class,
        // also starts the service.
        Act.launchService(TlsPack.CTX, this);
    }

    final void enqueue(final TlsSocket socket) {

        this.queue.offerLast(socket);
    }

    @Override
    public final boolean main() throws Throwable {

        ++TlsTaskProcessor.stsLoopsStarted;
        {
            // A null result means nothing was offered since the last switch.
            final FifoQueueMultithreadEnqueue<TlsSocket> zq = this.queue.switchPlanes();
            if (zq != null) {
                {
                    TlsSocket target;
                    while ((target = zq.pollFirst()) != null) {
                        // activeSet is touched only by main, so the loop below works without
                        // further locking.
                        this.activeSet.offerLast(target);
                    }
                }
            }
        }
        int started = 0//
        , succeed = 0//
        , failed = 0//
        ;
        for (;;) {
            final TlsSocket socket = this.activeSet.pollFirst();
            if (socket == null) {
                // No socket was handled this pass, so it waits for more work and leaves the task
                // and finished-loop totals untouched.
                if (started == 0) {
                    this.queue.switchPlanesWaitReady(0L);
                    return true;
                }

                TlsTaskProcessor.stsTasksStarted += started;
                TlsTaskProcessor.stsTasksSucceed += succeed;
                TlsTaskProcessor.stsTasksFailed += failed;
                ++TlsTaskProcessor.stsLoopsFinished;

                // Thread.interrupted also clears the flag. The pass reports false only when the
                // thread was interrupted.
                return !Thread.interrupted();
            }
            try {
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            TlsTaskProcessor.OWNER,
                            "DEBUG",
                            "TLS loop item - " + socket.getRemoteAddress());
                }
                // Counted before executeTask, so a throwing task counts as both started and
                // failed.
                ++started;
                socket.executeTask();
                ++succeed;
            } catch (final Throwable t) {
                ++failed;
                if (Report.MODE_DEBUG) {
                    TlsPack.LOG.event(
                            TlsTaskProcessor.OWNER,
                            "DEBUG",
                            Format.Throwable.toText("EXCEPTION -> SOCKET ABORT - " + socket.getRemoteAddress(), t));
                }
                // The message carries the error type and text, for example "Socket Task Error:
                // IOException(Broken pipe)". The loop then goes on to the next socket.
                socket.abort("Socket Task Error: " + t.getClass().getSimpleName() + '(' + t.getMessage() + ')');
            }
        }
    }

    @Override
    public final boolean start() {

        return true;
    }

    @Override
    public final boolean stop() {

        return true;
    }

    @Override
    public final String toString() {

        return TlsTaskProcessor.OWNER;
    }

    @Override
    public final boolean unhandledException(final Throwable error) {

        TlsPack.LOG.event(TlsTaskProcessor.OWNER, "unhandled exception", Format.Throwable.toText(error));
        // Logs the error and returns true for every error.
        return true;
    }
}
