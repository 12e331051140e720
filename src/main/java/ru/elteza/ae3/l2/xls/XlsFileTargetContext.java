/*
 * Renders a layout into an XML file: JsonTargetContext in CLONE mode builds this.result, and
 * doFinish serialises that result under a "layout" root element and copies the bytes into the
 * given file.
 */
package ru.elteza.ae3.l2.xls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.l2.json.JsonTargetContext;
import ru.elteza.ae3.l2.json.TargetMode;
import ru.elteza.ae3.xml.Xml;

public class XlsFileTargetContext extends JsonTargetContext {
	private final File file;
	
	/** @param file */
	public XlsFileTargetContext(final File file) {
		super( null, TargetMode.CLONE );
		this.file = file;
	}
	
	public void doFinish() {
		try {
			final TransferCopier xml = Xml.toXmlBinary( "layout", this.result, true, null, null, 0 );
			final OutputStream stream = new FileOutputStream(this.file);
			Transfer.toStream( xml.nextCopy() , stream, true);
		} catch (final IOException e) {
			// doFinish declares no checked exceptions, so a failure to serialise or write surfaces
			// as an unchecked RuntimeException wrapping the IOException.
			throw new RuntimeException(e);
		}
	}
}
