/*
 * Builds or edits an Excel workbook in memory: an inner jxl WritableWorkbook writes into a
 * TransferCollector instead of a file, and buildWorkbook writes, closes and hands back the result
 * as a TransferCopier. Every WritableWorkbook override forwards to that inner workbook, and those
 * returning sheets wrap them in WorkbookSheetChange. Callers create sheets and cell formats here,
 * then call buildWorkbook; write, close and setOutputFile carry assertions that fail when
 * assertions are enabled, leaving buildWorkbook as the route to output.
 */
package ru.elteza.util.xls;

import java.io.File;
import java.io.IOException;

import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.biff.DisplayFormat;
import jxl.format.Colour;
import jxl.write.DateFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import ru.elteza.ae3.binary.Transfer;
import ru.elteza.ae3.binary.TransferCollector;
import ru.elteza.ae3.binary.TransferCopier;

public class WorkbookChange extends WritableWorkbook {
	/**
	 * Receives every forwarded call and writes its bytes into the collector's output stream.
	 */
	private final WritableWorkbook workbook;
	
	/**
	 * Initialised before either constructor body runs, so the collector's output stream already
	 * exists when the inner workbook is created.
	 */
	private final TransferCollector collector = Transfer.createCollector();
	
	/** @throws Exception */
	WorkbookChange() throws Exception {
		// Starts an empty workbook using the ISO-8859-1 settings from ExcelSAPI.settings.
		this.workbook = Workbook.createWorkbook( this.collector.getOutputStream(), ExcelSAPI.settings() );
	}
	
	/**
	 * @param workbook
	 * @throws Exception
	 */
	WorkbookChange(final Workbook workbook) throws Exception {
		// Starts as a writable copy of the given workbook's contents, read with the same settings.
		this.workbook = Workbook.createWorkbook( this.collector.getOutputStream(), workbook, ExcelSAPI.settings() );
	}
	
	/**
	 * @param name
	 * @param sheet
	 * @param start_col
	 * @param start_row
	 * @param end_col
	 * @param end_row
	 */
	@Override
	public void addNameArea(
			final String name,
			final WritableSheet sheet,
			final int start_col,
			final int start_row,
			final int end_col,
			final int end_row) {
		this.workbook.addNameArea( name, sheet, start_col, start_row, end_col, end_row );
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public TransferCopier buildWorkbook() throws Exception {
		// Write must come before close so the sheets reach the collector; only then does
		// toCloneFactory see the complete workbook, and the inner workbook is closed afterwards,
		// which ends editing.
		this.workbook.write();
		this.workbook.close();
		return this.collector.toCloneFactory();
	}
	
	/**
	 * @throws IOException
	 * @throws WriteException
	 */
	@Override
	public void close() throws IOException, WriteException {
		// With assertions enabled (-ea) this throws AssertionError; without them it only closes
		// the inner workbook.
		assert !true : "ExcelWorkbook.WorkbookChange is not used this way!";
		this.workbook.close();
	}
	
	/**
	 * @param sheetIndex
	 * @param newName
	 * @param index
	 */
	@Override
	public void copySheet(final int sheetIndex, final String newName, final int index) {
		this.workbook.copySheet( sheetIndex, newName, index );
	}
	
	/**
	 * @param name
	 * @param newName
	 * @param index
	 */
	@Override
	public void copySheet(final String name, final String newName, final int index) {
		this.workbook.copySheet( name, newName, index );
	}
	
	/**
	 * @return
	 */
	public WorkbookCellFormat createCellFormat() {
		return new WorkbookCellFormat();
	}
	
	/**
	 * @param dateFormat
	 * @return
	 * @throws Exception
	 */
	public WorkbookCellFormat createCellFormatDate(final String dateFormat) throws Exception {
		// A null pattern falls back to "yyyy/MM/dd HH:mm"; any other string is passed as the
		// pattern to jxl's DateFormat.
		return new WorkbookCellFormat( new DateFormat( dateFormat == null
																			? "yyyy/MM/dd HH:mm"
																			: dateFormat ) );
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public WorkbookCellFormat createCellFormatFloating() throws Exception {
		return new WorkbookCellFormat( NumberFormats.FLOAT );
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public WorkbookCellFormat createCellFormatInteger() throws Exception {
		return new WorkbookCellFormat( NumberFormats.INTEGER );
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public WorkbookCellFormat createCellFormatPrice() throws Exception {
		// Uses the same FLOAT format as createCellFormatFloating, so both display numbers alike.
		return new WorkbookCellFormat( NumberFormats.FLOAT );
	}
	
	/**
	 * @return
	 * @throws Exception
	 */
	public WorkbookCellFormat createCellFormatText() throws Exception {
		return new WorkbookCellFormat( NumberFormats.TEXT );
	}
	
	/**
	 * @param sheetName
	 * @return
	 */
	public WorkbookSheetChange createSheet(final String sheetName) {
		// Appends at the end: the index is the current sheet count, so with 2 sheets the new one
		// lands at index 2.
		return new WorkbookSheetChange( this.workbook.createSheet( sheetName, this.workbook.getNumberOfSheets() ) );
	}
	
	/**
	 * @param name
	 * @param index
	 * @return
	 */
	@Override
	public WritableSheet createSheet(final String name, final int index) {
		return new WorkbookSheetChange( this.workbook.createSheet( name, index ) );
	}
	
	/**
	 * @param index
	 * @return
	 */
	public WorkbookSheetChange createSheetChange(final int index) {
		// Wraps an existing sheet chosen by zero-based index.
		return new WorkbookSheetChange( this.workbook.getSheet( index ) );
	}
	
	/**
	 * @param name
	 * @return
	 */
	@Override
	public Range[] findByName(final String name) {
		return this.workbook.findByName( name );
	}
	
	/**
	 * @param name
	 * @return
	 */
	@Override
	public WritableCell findCellByName(final String name) {
		return this.workbook.findCellByName( name );
	}
	
	/**
	 * @return
	 */
	@Override
	public int getNumberOfSheets() {
		return this.workbook.getNumberOfSheets();
	}
	
	/**
	 * @return
	 */
	@Override
	public String[] getRangeNames() {
		return this.workbook.getRangeNames();
	}
	
	/**
	 * @param index
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	@Override
	public WritableSheet getSheet(final int index) throws IndexOutOfBoundsException {
		// Each call creates a new wrapper, so two calls for the same index return different
		// objects over the same inner sheet.
		return new WorkbookSheetChange( this.workbook.getSheet( index ) );
	}
	
	/**
	 * @param name
	 * @return
	 */
	@Override
	public WritableSheet getSheet(final String name) {
		return new WorkbookSheetChange( this.workbook.getSheet( name ) );
	}
	
	/**
	 * @return
	 */
	@Override
	public String[] getSheetNames() {
		return this.workbook.getSheetNames();
	}
	
	/**
	 * @return
	 */
	@Override
	public WritableSheet[] getSheets() {
		// Each element of the array returned by the inner workbook is replaced by its wrapper in
		// place; a null array is returned unchanged.
		final WritableSheet[] sheets = this.workbook.getSheets();
		if (sheets != null) {
			for (int i = 0; i < sheets.length; ++i) {
				sheets[i] = new WorkbookSheetChange( sheets[i] );
			}
			return sheets;
		}
		return sheets;
	}
	
	/**
	 * @param location
	 * @return
	 */
	@Override
	public WritableCell getWritableCell(final String location) {
		return this.workbook.getWritableCell( location );
	}
	
	/**
	 * @param displayFormat
	 * @return
	 */
	public WorkbookCellFormat importCellFormat(final DisplayFormat displayFormat) {
		return new WorkbookCellFormat( displayFormat );
	}
	
	/**
	 * @param name
	 * @param index
	 * @param sheet
	 * @return
	 */
	@Override
	public WorkbookSheetChange importSheet(final String name, final int index, final Sheet sheet) {
		// Return type is narrowed to WorkbookSheetChange, so callers get the wrapper without a
		// cast.
		return new WorkbookSheetChange( this.workbook.importSheet( name, index, sheet ) );
	}
	
	/**
	 * @param fromIndex
	 * @param toIndex
	 * @return
	 */
	@Override
	public WritableSheet moveSheet(final int fromIndex, final int toIndex) {
		return new WorkbookSheetChange( this.workbook.moveSheet( fromIndex, toIndex ) );
	}
	
	/**
	 * @param name
	 */
	@Override
	public void removeRangeName(final String name) {
		this.workbook.removeRangeName( name );
	}
	
	/**
	 * @param index
	 */
	@Override
	public void removeSheet(final int index) {
		this.workbook.removeSheet( index );
	}
	
	/**
	 * @param c
	 * @param red
	 * @param green
	 * @param blue
	 */
	@Override
	public void setColourRGB(final Colour c, final int red, final int green, final int blue) {
		this.workbook.setColourRGB( c, red, green, blue );
	}
	
	/**
	 * @param fileName
	 * @throws IOException
	 */
	@Override
	public void setOutputFile(final File fileName) throws IOException {
		// Same assertion guard as close; without assertions the output file is set on the inner
		// workbook.
		assert !true : "ExcelWorkbook.WorkbookChange is not used this way!";
		this.workbook.setOutputFile( fileName );
	}
	
	/**
	 * @param prot
	 */
	@Override
	public void setProtected(final boolean prot) {
		this.workbook.setProtected( prot );
	}
	
	/**
	 * @throws IOException
	 */
	@Override
	public void write() throws IOException {
		// Same assertion guard; buildWorkbook writes the inner workbook directly and never goes
		// through this method.
		assert !true : "ExcelWorkbook.WorkbookChange is not used this way!";
		this.workbook.write();
	}
}
