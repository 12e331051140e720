/*
 * Handles requests whose object is null by marking the result type "jos/null" and writing no
 * bytes.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;

import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.transform.AbstractSerializer;
import ru.elteza.ae3.transform.SerializationRequest;

public final class SerializerNull extends AbstractSerializer {
	
	public SerializerNull() {
		// empty
	}
	
	/**
	 * An empty or absent accept list counts as accepting anything; otherwise "jos/null" must
	 * appear, and a null entry in the list throws NullPointerException.
	 */
	private static boolean isValidType(final String[] types) {
		if (types == null || types.length == 0) {
			return true;
		}
		for (final String type : types) {
			if (type.equals("jos/null")) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean canSerialize(final SerializationRequest request) {
		
		// Both conditions are required, so a non-null object is never handled here, whatever the
		// accepted types are.
		return SerializerNull.isValidType(request.getAcceptTypes()) && request.getObject() == null;
	}
	
	@Override
	public boolean serialize(final SerializationRequest request) throws IOException {
		
		final TransferCollector out = request.setResultType("jos/null");
		if (out == null || out == TransferCollector.NUL_COLLECTOR) {
			return true;
		}
		
		// Closing with nothing absorbed gives an empty body.
		out.close();
		return true;
	}
}
