/*
 * Writes a transformed layout result as XML with root element layout into the given file when the
 * transform finishes.
 */
package ru.elteza.ae3.l2.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.l2.NativeTargetContext;
import ru.elteza.ae3.xml.Xml;

public class XmlFileTargetContext extends NativeTargetContext {
	private final File file;

	public XmlFileTargetContext(final File file) {
		super( null, TargetMode.CLONE );
		this.file = file;
	}

	@Override
	public void doFinish() {
		try {
			final TransferCopier c = Xml.toXmlBinary( "layout", this.result, true, null, null, 0 );
			final FileOutputStream os = new FileOutputStream( this.file );
			// The copier holds the serialized bytes; nextCopy supplies a stream of them for the
			// file.
			Transfer.toStream( c.nextCopy(), os, true );
		} catch (final IOException e) {
			// doFinish declares no checked exceptions, so I/O errors are wrapped.
			throw new RuntimeException( e );
		}
	}
}
