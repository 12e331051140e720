/*
 * Reads one Java-serialized object from the buffer for content type "jos/serialize". The input is
 * limited by a class filter. Empty input, unknown classes and data without a serialization header
 * all give null, while other read failures propagate as IOException.
 */
package ru.elteza.ae3.transform.transformers;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.report.Report;
import ru.elteza.ae3.transform.TransformMaterializerSimple;

public final class MaterializerJavaSerialization extends TransformMaterializerSimple<Object> {
	
	/** Only the classes of the platform and of this program are read. */
	private static final ObjectInputFilter FILTER = ObjectInputFilter.Config.createFilter("java.**;ru.elteza.**;!*");
	
	public MaterializerJavaSerialization() {
		super("jos/serialize", Object.class);
	}
	
	@Override
	public Object materialize(final String contentType, final TransferBuffer buffer, final BaseObject attributes)
			throws IOException {
		try {
			// A null or empty buffer gives null before any stream is opened.
			if (buffer == null || !buffer.hasRemaining()) {
				return null;
			}
			try (InputStream in = buffer.toInputStream()) {
				if (in == null) {
					return null;
				}
				try (ObjectInputStream ois = new ObjectInputStream(in)) {
					// The filter is installed before readObject; a class it rejects makes
					// readObject throw InvalidClassException, which is not caught here.
					ois.setObjectInputFilter(MaterializerJavaSerialization.FILTER);
					return ois.readObject();
				} catch (final ClassNotFoundException e) {
					// Unknown classes are reported and turned into a null result instead of an
					// exception.
					Report.exception(
							"MATERIALIZER-JAVA-SERIALIZATION",
							"Unknown class, will return null",
							e);
					return null;
				}
			}
		} catch (final StreamCorruptedException e) {
			// StreamCorruptedException is caught around the whole body, so it covers both a bad
			// header while the ObjectInputStream is built and corrupt data found later by
			// readObject.
			System.out.println("Transform/Materialize: not a serialized stream on last chance!");
			return null;
		}
	}
	
}
