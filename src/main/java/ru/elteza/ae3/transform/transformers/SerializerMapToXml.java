/*
 * Serializes the request object as XML text encoded in UTF-8, with the input class and advertised
 * result type set by the constructor.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.Base;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.transform.SerializationRequest;
import ru.elteza.ae3.transform.SimpleSerializer;
import ru.elteza.ae3.xml.Xml;

public final class SerializerMapToXml extends SimpleSerializer {
	
	public SerializerMapToXml(final Class<?> inputClass, final String resultType) {
		super(inputClass, resultType);
	}
	
	@Override
	public boolean serialize(final SerializationRequest request) throws IOException {
		// The result type set here is fixed, whatever resultType was given to the constructor.
		final TransferCollector out = request.setResultType("text/xml; charset=UTF-8");
		// When there is no collector, or only the discarding one, nothing is written, yet true is
		// still returned.
		if (out == null || out == TransferCollector.NUL_COLLECTOR) {
			return true;
		}
		
		// The object is wrapped with Base.forUnknown and written under the name "response"; the
		// whole document is built in memory before it is written.
		final byte[] bytes = Xml
				.toXmlString("response", Base.forUnknown(request.getObject()), false)
				.getBytes(StandardCharsets.UTF_8);
		out.getTarget().absorbArray(bytes, 0, bytes.length);
		// The collector is closed once the bytes are absorbed, so it cannot be written to again.
		out.close();
		return true;
	}
}
