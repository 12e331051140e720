package ru.elteza.ae3;

import ru.elteza.ae3.act.ImplementAct;
import ru.elteza.ae3.cache.ImplementCache;
import ru.elteza.ae3.ecma.Ecma;
import ru.elteza.ae3.ecma.ImplementEcma;
import ru.elteza.ae3.exec.ExecProcess;
import ru.elteza.ae3.report.ImplementReport;
import ru.elteza.ae3impl.guid.XrandXbufXque;
import ru.elteza.ae3impl.time.TimePoller;

/** The engine's implementation: the factories it uses and the start of its parts, in the order
 * they need each other. */
public final class ImplementEngine {
	/** true when memory is short */
	public static final boolean MODE_SIZE = Engine.MODE_SIZE;

	static AbstractEngineImpl.GuidFactory createGuidFactory() {
		return new XrandXbufXque();
	}

	static AbstractEngineImpl.TimeFactory createTimeFactory() {
		final AbstractEngineImpl.TimeFactory time = new TimePoller();
		time.start();
		return time;
	}

	/** Starts the parts of the engine, each after the parts it uses. */
	static void start() {
		ImplementReport.implementInitialize();
		ImplementReport.implementStart();
		ImplementAct.implementInitialize();
		ImplementAct.implementStart();
		ImplementCache.implementInitialize();
		ImplementCache.implementStart();
		ImplementEcma.implementStart();
		Ecma.setupGlobalObject(ExecProcess.GLOBAL);
	}

	private ImplementEngine() {
		// static
	}
}
