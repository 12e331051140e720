/*
 * Materializes one content type chosen at construction into a String, with decoding done by
 * Main.getString.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

public final class MaterializerTextPlainToString extends TransformMaterializerSimple<String> {
	
	public MaterializerTextPlainToString(final String contentType) {
		// The registered content type is whatever the caller passes in, so a single class can
		// serve several text types.
		super(contentType, String.class);
	}
	
	@Override
	protected String materialize(
			final String contentType,
			final TransferBuffer buffer,
			final BaseObject attributes) throws IOException {
		return Main.getString(buffer, attributes);
	}
}
