/*
 * Time factory that hands out one shared CurrentTime as its date. start runs a TimeService on a
 * new ServiceThread, and destroy asks that service to stop.
 */
package ru.elteza.ae3impl.time;

import java.util.Date;

import ru.elteza.ae3.AbstractEngineImpl;
import ru.elteza.ae3.act.ServiceThread;

public class TimePoller extends AbstractEngineImpl.TimeFactory {
	private final CurrentTime date;

	private final TimeService service;

	public TimePoller() {

		this.date = new CurrentTime();
		this.service = new TimeService();
	}

	public Date date() {

		return this.date;
	}

	public void destroy() {

		this.service.stop();
	}

	@Override
	public void start() {

		// Each call launches another thread for the same service instance.
		new ServiceThread(null, this.service).start();
	}

	@Override
	public String toString() {

		return "Poller Time Retriever";
	}
}
