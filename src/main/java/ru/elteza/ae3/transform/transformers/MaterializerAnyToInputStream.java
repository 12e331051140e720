/*
 * Materializer that exposes the buffer as an InputStream through toInputStream, and reports
 * InputStream as its only target class.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.InputStream;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializer;

public final class MaterializerAnyToInputStream extends TransformMaterializer<InputStream> {
	
	/**
	 * One shared array is returned by every targets() call, so callers must not modify it.
	 */
	private final static Class<?>[] TARGETS = new Class<?>[] {
			InputStream.class
	};
	
	public MaterializerAnyToInputStream() {
		// empty
	}
	
	@Override
	public InputStream materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes) {
		
		// The caller owns the stream and is responsible for closing it.
		return buffer.toInputStream();
	}
	
	public Class<?>[] targets() {
		
		return MaterializerAnyToInputStream.TARGETS;
	}
	
	public String[] variety() {
		
		return null;
	}
}
