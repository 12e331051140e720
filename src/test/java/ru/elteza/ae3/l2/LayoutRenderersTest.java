/*
 * Renders one layout tree, parsed once from inline JSON at class setup, through the XHTML, HTML
 * and XML target contexts into a shared temporary folder, then checks each output file for
 * expected fragments. It also renders the engine's layout documentation, and builds and reads back
 * spreadsheet workbooks through ExcelSAPI. Each render test writes its own file name, so the tests
 * never overwrite each other's output. Each test calls baseValue on the transform result before
 * reading the file back.
 */
package ru.elteza.ae3.l2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import jxl.Workbook;
import ru.elteza.ae3.Engine;
import ru.elteza.ae3.base.BaseObject;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.ae3.l2.html.HtmlFolderTargetContext;
import ru.elteza.ae3.l2.skin.Skin;
import ru.elteza.ae3.l2.xhtml.XhtmlFolderTargetContext;
import ru.elteza.ae3.l2.xml.XmlFileTargetContext;
import ru.elteza.util.xls.ExcelSAPI;
import ru.elteza.util.xls.WorkbookChange;
import ru.elteza.util.xls.WorkbookSheetChange;

public class LayoutRenderersTest {
	private static BaseObject tree;

	private static File folder;

	@BeforeClass
	public static void boot() throws Exception {
		// the engine starts as a program starts it: by its first use
		Engine.createGuid();
		// A sequence with a title in meta holding a text, a numbered list of a text and a link,
		// and a two-wide grid of three cells.
		LayoutRenderersTest.tree = LayoutEngine.parseJSLD(new ByteArrayInputStream(("{\"layout\":\"sequence\",\"meta\":{\"title\":\"Sample\"},\"elements\":[\"hello\","
				+ "{\"layout\":\"numbered\",\"elements\":[\"first\",{\"layout\":\"link\",\"href\":\"http://x/\",\"title\":\"X\"}]},"
				+ "{\"layout\":\"grid\",\"width\":2,\"elements\":[\"1\",\"2\",\"3\"]}]}").getBytes(StandardCharsets.UTF_8)));
		// Made once and shared by all render tests; this class does not delete it.
		LayoutRenderersTest.folder = Files.createTempDirectory("l2").toFile();
	}

	private static String read(final String name) throws Exception {
		// Files.readString decodes the file as UTF-8.
		return Files.readString(new File(LayoutRenderersTest.folder, name).toPath());
	}

	@Test
	public void xhtmlRendersTheTree() throws Exception {
		new XhtmlFolderTargetContext(Skin.SKIN_STANDARD, LayoutRenderersTest.folder, new File(LayoutRenderersTest.folder, "x.html")).transform(LayoutRenderersTest.tree).baseValue();
		final String page = read("x.html");
		// The numbered layout must show up as an <ol> list in the page.
		assertTrue(page, page.contains("Sample") && page.contains("hello") && page.contains("http://x/") && page.contains("<ol"));
	}

	@Test
	public void htmlRendersTheTree() throws Exception {
		new HtmlFolderTargetContext(Skin.SKIN_STANDARD, LayoutRenderersTest.folder, new File(LayoutRenderersTest.folder, "h.html")).transform(LayoutRenderersTest.tree).baseValue();
		final String page = read("h.html");
		// The HTML page must also contain a <table>.
		assertTrue(page, page.contains("hello") && page.contains("http://x/") && page.contains("<table") && page.contains("<ol"));
	}

	@Test
	public void xmlRendersTheTree() throws Exception {
		new XmlFileTargetContext(new File(LayoutRenderersTest.folder, "n.xml")).transform(LayoutRenderersTest.tree).baseValue();
		final String xml = read("n.xml");
		assertTrue(xml, xml.contains("<layout") && xml.contains("hello") && xml.contains("first"));
	}

	@Test
	public void documentationListsTheRegisteredLayouts() throws Exception {
		// The documentation is a tree in its own right, fed to the same XML renderer. It must name
		// the numbered and grid layouts used above.
		new XmlFileTargetContext(new File(LayoutRenderersTest.folder, "doc.xml")).transform(LayoutEngine.getDocumentation()).baseValue();
		final String xml = read("doc.xml");
		assertTrue(xml, xml.contains("numbered") && xml.contains("grid"));
	}

	@Test
	public void workbookIsWrittenAndReadBack() throws Exception {
		final WorkbookChange book = ExcelSAPI.createWorkbook();
		final WorkbookSheetChange sheet = book.createSheet("First");
		// The first index matches jxl getCell's first index, the column. The five cells therefore
		// lie in row 0, columns 0 to 4.
		sheet.setCellLabel(0, 0, "text", book.createCellFormatText());
		sheet.setCellDate(1, 0, 0L, null, book.createCellFormatDate(null));
		sheet.setCellInteger(2, 0, 42, book.createCellFormatInteger());
		sheet.setCellPrice(3, 0, 3.5, book.createCellFormatPrice());
		sheet.setCellHyperlink(4, 0, "http://example.com/", "link", book.createCellFormat());
		final TransferCopier xls = book.buildWorkbook();
		// Reads back once from a plain byte array and, in the last assertion, once straight from
		// the TransferCopier, so both getWorkbook inputs are tried.
		final Workbook read = ExcelSAPI.getWorkbook(xls.nextDirectArray());
		assertEquals("First", read.getSheetNames()[0]);
		assertEquals("text", read.getSheet(0).getCell(0, 0).getContents());
		assertEquals("42", read.getSheet(0).getCell(2, 0).getContents());
		// The price format writes two decimals, so 3.5 reads back as "3.50".
		assertEquals("3.50", read.getSheet(0).getCell(3, 0).getContents());
		assertEquals("link", ExcelSAPI.getWorkbook(xls).getSheet(0).getCell(4, 0).getContents());
	}

	@Test
	public void anExistingWorkbookIsChanged() throws Exception {
		final java.io.ByteArrayOutputStream written = new java.io.ByteArrayOutputStream();
		// Builds the starting workbook with jxl itself in memory. It is written and closed before
		// its bytes are taken.
		final jxl.write.WritableWorkbook original = Workbook.createWorkbook(written);
		original.createSheet("First", 0).addCell(new jxl.write.Label(0, 0, "before"));
		original.write();
		original.close();
		// The change wraps the parsed workbook. Cell (0,0) of sheet 0 is overwritten, and the
		// rebuilt bytes must show "after".
		final WorkbookChange change = ExcelSAPI.createWorkbookChange(ExcelSAPI.getWorkbook(written.toByteArray()));
		change.createSheetChange(0).setCellLabel(0, 0, "after", change.createCellFormatText());
		assertEquals("after", ExcelSAPI.getWorkbook(change.buildWorkbook()).getSheet(0).getCell(0, 0).getContents());
	}
}
