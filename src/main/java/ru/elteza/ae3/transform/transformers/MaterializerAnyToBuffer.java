/*
 * Materializer whose result is the given TransferBuffer itself, reported under the TransferBuffer
 * target class.
 */
package ru.elteza.ae3.transform.transformers;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializer;

public final class MaterializerAnyToBuffer extends TransformMaterializer<TransferBuffer> {
	
	/**
	 * One shared array is returned by every targets() call, so callers must not modify it.
	 */
	private final static Class<?>[] TARGETS = new Class<?>[] {
			TransferBuffer.class
	};
	
	public MaterializerAnyToBuffer() {
		// empty
	}
	
	@Override
	public TransferBuffer materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes) {
		
		// Content type and attributes are ignored.
		return buffer;
	}
	
	public Class<?>[] targets() {
		
		return MaterializerAnyToBuffer.TARGETS;
	}
	
	public String[] variety() {
		
		return null;
	}
}
