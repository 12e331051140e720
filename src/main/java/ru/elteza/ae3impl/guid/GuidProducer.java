package ru.elteza.ae3impl.guid;

import java.util.function.Supplier;

/** Gives the identifiers of one generator, one each call. */
final class GuidProducer implements Supplier<String> {
	private final XrandXbufXque xque;

	GuidProducer(final XrandXbufXque xque) {
		this.xque = xque;
	}

	@Override
	public String get() {
		return this.xque.guid();
	}
}
