package ru.elteza.ae3.l2.xls;

import java.io.File;
import java.io.FileInputStream;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.LayoutEngine;

/** @category
 *           Tests */
public class TestXls {
	/** Renders a layout (the documentation, or the JSLD file given as the only
	 * argument) to a temporary file and opens it.
	 * 
	 * @param args
	 * @throws Throwable */
	public static void main(final String[] args) throws Throwable {
		/** global internal initialization */
		Engine.createGuid();
		final File tmpFile = File.createTempFile("xmltest-", ".xml");
		System.out.println("LayoutEngine2 XML renderer test, output to: " + tmpFile.getAbsolutePath());
		final BaseObject layout;
		// Exactly one argument is read as a JSLD file; no arguments, or more than one, fall back
		// to the built-in documentation layout.
		if (args == null || args.length == 0) {
			layout = LayoutEngine.getDocumentation();
		} else if (args.length > 1) {
			layout = LayoutEngine.getDocumentation();
		} else {
			layout = LayoutEngine.parseJSLD(new FileInputStream(args[0]));
		}
		final XlsFileTargetContext target = new XlsFileTargetContext(tmpFile);
		target.transform(layout).baseValue();
		// Only the bare file name is passed, together with its parent directory, so the output
		// file opens from where it was written.
		try {
			Engine.createProcess(tmpFile.getName(), null, tmpFile.getParentFile());
		} catch (final java.io.IOException e) {
			System.out.println("no viewer opens " + tmpFile.getAbsolutePath() + " (" + e.getMessage() + "), the files stay");
		}
	}
}
