/*
 * Writes the request object's toString() as UTF-8 plain text, with the input class and advertised
 * result type set by the constructor.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.transform.SerializationRequest;
import ru.elteza.ae3.transform.SimpleSerializer;

public final class SerializerStringBufferToText extends SimpleSerializer {
	
	public SerializerStringBufferToText(final Class<?> inputClass, final String resultType) {
		super(inputClass, resultType);
	}
	
	@Override
	public boolean serialize(final SerializationRequest request) throws IOException {
		
		// The result type is fixed to UTF-8 plain text whatever resultType was given; with no
		// collector, or only the discarding one, nothing is written.
		final TransferCollector out = request.setResultType("text/plain; charset=UTF-8");
		if (out == null || out == TransferCollector.NUL_COLLECTOR) {
			return true;
		}
		
		// A null object throws NullPointerException here; the text is fully encoded in memory
		// before it is absorbed.
		final byte[] bytes = request.getObject().toString().getBytes(StandardCharsets.UTF_8);
		out.getTarget().absorbArray(bytes, 0, bytes.length);
		out.close();
		return true;
	}
}
