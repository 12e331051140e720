package ru.elteza.ae3.e4.act;

import ru.elteza.ae3.act.Act;
import ru.elteza.ae3.exec.ExecProcess;

/** Runs tasks one at a time in a thread of its own, in the process given.
 *
 * @param <T> the type of the tasks */
final class SingleThreadManagerService<T extends Task<?>> extends AbstractManagerService<T> {
	private final SingleThreadManager<T, ?> manager;

	/** @param name the name
	 * @param process the process the tasks run in
	 * @param manager the queue and the loop */
	SingleThreadManagerService(final String name, final ExecProcess process, final SingleThreadManager<T, ?> manager) {
		super(name);
		this.manager = manager;
		Act.launchService(process, manager);
	}

	@Override
	public void submit(final T task) {
		this.checkRunning();
		this.manager.enqueue(task);
	}

	@Override
	public void stop() {
		super.stop();
		this.manager.stopLoops();
	}
}
