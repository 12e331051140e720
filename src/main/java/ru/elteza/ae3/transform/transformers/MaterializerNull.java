/*
 * Materializer for content type "jos/null" whose result is always null, typed as Void.
 */
package ru.elteza.ae3.transform.transformers;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

public final class MaterializerNull extends TransformMaterializerSimple<Void> {
	
	public MaterializerNull() {
		super("jos/null", Void.class);
	}
	
	@Override
	public Void materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes) {
		// Buffer, content type and attributes are ignored.
		return null;
	}
	
}
