/*
 * Parses "text/xml" content into a BaseObject through Xml.toBase, returning whatever type the
 * parser builds.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializerSimple;
import ru.elteza.ae3.xml.Xml;

public final class MaterializerTextXmlToBase extends TransformMaterializerSimple<BaseObject> {
	
	public MaterializerTextXmlToBase() {
		super("text/xml", BaseObject.class);
	}
	
	@Override
	protected BaseObject materialize(
			final String contentType,
			final TransferBuffer buffer,
			final BaseObject attributes) throws IOException {
		// The bytes are always decoded as UTF-8; any charset in the attributes is ignored, as is
		// contentType.
		final BaseObject result = Xml
				.toBase(
						"matTextToMap",
						buffer.toBinary(),
						StandardCharsets.UTF_8,
						null,
						null,
						null);
		return result;
	}
}
