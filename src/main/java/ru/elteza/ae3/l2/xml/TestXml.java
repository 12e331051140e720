/*
 * Renders a layout description to a temporary XML file through XmlFileTargetContext, then tries to
 * open that file by starting a process named after it in its own directory.
 */
package ru.elteza.ae3.l2.xml;

import java.io.File;
import java.io.FileInputStream;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.LayoutEngine;

public class TestXml {
	public static void main(final String[] args) throws Throwable {
		Engine.createGuid();
		final File f = File.createTempFile( "xmltest-", ".xml" );
		System.out.println( "LayoutEngine2 XML renderer test, output to: " + f.getAbsolutePath() );
		// Exactly one argument is parsed as a layout file; no arguments, or two or more, fall back
		// to the built-in documentation.
		final BaseObject input = args == null || args.length == 0
			? LayoutEngine.getDocumentation()
			: args.length > 1
				? LayoutEngine.getDocumentation()
				: LayoutEngine.parseJSLD( new FileInputStream( args[0] ) );
		new XmlFileTargetContext( f ).transform( input ).baseValue();
		// A failed launch is printed, not thrown, so the written file stays.
		try {
			Engine.createProcess( f.getName(), null, f.getParentFile() );
		} catch (final java.io.IOException e) {
			System.out.println("no viewer opens " + f.getAbsolutePath() + " (" + e.getMessage() + "), the files stay");
		}
	}
}
