/*
 * Plugs report receiver creation into the object factory registry: a String source becomes a
 * receiver through Report.createReceiver, and the static arrays advertise String as the source
 * type, ReportReceiver as the target type and three variant names.
 */
package ru.elteza.ae3.report;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.produce.ObjectFactory;

final class FactoryReciever implements ObjectFactory<String, ReportReceiver> {
	
	private static final Class<?>[] SOURCES = {
			String.class
	};
	
	private static final Class<?>[] TARGETS = {
			ReportReceiver.class
	};
	
	private static final String[] VARIETY = {
			"reciever",
			"logger",
			"LOGGER"
	};
	
	@Override
	public final boolean accepts(final String variant, final BaseObject attributes, final Class<?> source) {
		
		// Variant and attributes are ignored, so any non-null source class is accepted.
		if (source != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public final ReportReceiver produce(final String variant, final BaseObject attributes, final String source) {
		
		return Report.createReceiver(source);
	}

	@Override
	public final Class<?>[] sources() {
		
		return FactoryReciever.SOURCES;
	}
	
	@Override
	public final Class<?>[] targets() {
		
		return FactoryReciever.TARGETS;
	}
	
	@Override
	public final String[] variety() {
		
		return FactoryReciever.VARIETY;
	}
}
