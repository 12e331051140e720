/*
 * Parses "text/xml" content with Xml.toBase and keeps the result only when it is a BaseMap.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.elteza.ae3.base.BaseMap;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.transform.TransformMaterializerSimple;
import ru.elteza.ae3.xml.Xml;

public final class MaterializerTextXmlToMap extends TransformMaterializerSimple<BaseMap> {
	
	public MaterializerTextXmlToMap() {
		super("text/xml", BaseMap.class);
	}
	
	@Override
	protected BaseMap materialize(
			final String contentType,
			final TransferBuffer buffer,
			final BaseObject attributes) throws IOException {
		// The bytes are always decoded as UTF-8; any charset in the attributes is ignored.
		final BaseObject result = Xml
				.toBase(
						"matTextToMap",
						buffer.toBinary(),
						StandardCharsets.UTF_8,
						null,
						null,
						null);
		// A parse result that is not a BaseMap, or a null result, gives null instead of a cast
		// failure.
		return result instanceof BaseMap
			? (BaseMap) result
			: null;
	}
}
