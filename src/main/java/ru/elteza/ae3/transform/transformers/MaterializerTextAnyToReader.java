/*
 * Wraps text content in an InputStreamReader that decodes with the charset Message.getCharset
 * finds in the attributes, for any content type starting with "text/".
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.help.Message;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

public final class MaterializerTextAnyToReader extends TransformMaterializerSimple<InputStreamReader> {
	
	public MaterializerTextAnyToReader() {
		super("text/*", InputStreamReader.class);
	}
	
	/**
	 * Only the "text/" prefix is checked, so "text/html; charset=UTF-8" matches too; a null
	 * contentType throws NullPointerException.
	 */
	public boolean canMaterialize(final String contentType, final BaseObject attributes) {
		return contentType.startsWith("text/");
	}
	
	@Override
	protected InputStreamReader materialize(
			final String contentType,
			final TransferBuffer buffer,
			final BaseObject attributes) throws IOException {
		final Charset charset = Message.getCharset(attributes);
		// The reader is unbuffered and reads straight from the buffer's stream, and the caller
		// must close it.
		return new InputStreamReader(buffer.toInputStream(), charset);
	}
}
