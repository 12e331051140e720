/*
 * Command-line check of the HTML renderer. It points the engine at resource folders beside the
 * working directory, picks a root layout from the arguments, and renders it twice into new
 * temporary folders. On the second pass it tries to open the resulting index.html.
 */
package ru.elteza.ae3.l2.html.test;

import java.io.File;
import java.io.FileInputStream;

import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseNativeObject;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.l2.LayoutEngine;
import ru.elteza.ae3.l2.html.HtmlFolderTargetContext;
import ru.elteza.ae3.l2.skin.Skin;
import ru.elteza.ae3.report.Report;

public class TestHtml {

	public static void main(final String[] args) throws Throwable {

		final File userDir = new File(System.getProperty("user.dir"));
		/**
		 * define resource location
		 */
		{
			final File pathPublic = new File(userDir.getParentFile(), "acm-cvs/sys-current");
			assert pathPublic.exists() : "public doesn't exist: " + pathPublic.getAbsolutePath();
			assert new File(pathPublic, "axiom").exists() : "public/axiom doesn't exist: public=" + pathPublic
					.getAbsolutePath();
			final File pathProtected = new File(userDir.getParentFile(), "unit-test/!protected");
			final File pathPrivate = new File(userDir.getParentFile(), "unit-test/!private");
			/**
			 * define global environment for current JVM
			 */
			{
				System.setProperty("ru.elteza.ae3.properties.path.public", pathPublic.getAbsolutePath());
				System.setProperty("ru.elteza.ae3.properties.path.protected", pathProtected.getAbsolutePath());
				System.setProperty("ru.elteza.ae3.properties.path.private", pathPrivate.getAbsolutePath());
				System.setProperty("ru.elteza.ae3.properties.log.level", "DEBUG");
				/**
				 * initialize the engine and print the resulting environment
				 */
				{
					Engine.createGuid();
					System.out.println("public: " + Engine.PATH_PUBLIC);
					System.out.println("protected: " + Engine.PATH_PROTECTED);
					System.out.println("private: " + Engine.PATH_PRIVATE);
					System.out.println("level: " + Report.LEVEL_NAME);
				}
			}
		}
		// No arguments renders the documentation-layouts layout. Two or more arguments render
		// LayoutEngine.getDocumentation(), and the arguments themselves are ignored. Exactly one
		// argument is read as a file path and parsed as JSLD.
		final Object root;
		if (args == null || args.length == 0) {
			root = new BaseNativeObject("layout", "documentation-layouts");
		} else if (args.length > 1) {
			root = LayoutEngine.getDocumentation();
		} else {
			final FileInputStream input = new FileInputStream(args[0]);
			root = LayoutEngine.parseJSLD(input);
		}
		// Counts down from 1 to 0, so the render runs twice, each time into its own folder.
		for (int i = 1; i >= 0; i--) {
			// createTempFile reserves a unique name; deleting that file and then calling mkdirs
			// reuses the name as a directory.
			final File folder = File.createTempFile("htmltest-", ".tmp");
			folder.delete();
			folder.mkdirs();
			System.out.println(
					"LayoutEngine2 HTML renderer test, output to: " + folder.getAbsolutePath() + ", exists?="
							+ folder.exists() + ", folder?=" + folder.isDirectory());
			final File index = new File(folder, "index.html");
			// The root is cast to BaseObject, so a JSLD file whose top value is not an object
			// fails here with ClassCastException.
			new HtmlFolderTargetContext(Skin.SKIN_STANDARD, folder, index).transform((BaseObject) root).baseValue();
			// Only the last pass (i == 0) opens the page; an IOException from starting the viewer
			// is printed, and the output files are kept.
			if (i == 0) {
				try {
					Engine.createProcess(index.getName(), null, index.getParentFile());
				} catch (final java.io.IOException e) {
					System.out.println("no viewer opens " + index.getAbsolutePath() + " (" + e.getMessage() + "), the files stay");
				}
			}
		}
	}
}
