/*
 * Materializer that produces a TransferCopier from the buffer through toBinary, and reports
 * TransferCopier as its only target class.
 */
package ru.elteza.ae3.transform.transformers;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.transform.TransformMaterializer;

public final class MaterializerAnyToCopier extends TransformMaterializer<TransferCopier> {
	
	/**
	 * One shared array is returned by every targets() call, so callers must not modify it.
	 */
	private final static Class<?>[] TARGETS = new Class<?>[] {
			TransferCopier.class
	};
	
	public MaterializerAnyToCopier() {
		// empty
	}
	
	@Override
	public TransferCopier materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes) {
		
		// Content type and attributes are ignored.
		return buffer.toBinary();
	}
	
	public Class<?>[] targets() {
		
		return MaterializerAnyToCopier.TARGETS;
	}
	
	public String[] variety() {
		
		return null;
	}
}
