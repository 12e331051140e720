/*
 * Wraps a jxl WritableSheet so it can be used anywhere a WritableSheet is expected. Every
 * interface method is passed unchanged to the wrapped sheet. The setCell* helpers add typed
 * writing: each builds a jxl cell of one kind at column x, row y, chooses a format, and adds the
 * cell to the wrapped sheet. A non-null caller format always wins; otherwise the helper falls back
 * to one of the per-instance default formats below. The constructor is package-private, so only
 * code in this package can create a wrapper.
 */
package ru.elteza.util.xls;

import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jxl.Cell;
import jxl.CellView;
import jxl.Hyperlink;
import jxl.Image;
import jxl.LabelCell;
import jxl.Range;
import jxl.SheetSettings;
import jxl.format.CellFormat;
import jxl.format.PageOrientation;
import jxl.format.PaperSize;
import jxl.write.DateFormat;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableHyperlink;
import jxl.write.WritableImage;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class WorkbookSheetChange implements jxl.write.WritableSheet {
	/**
	 * Default format for setCellPrice when no cell format is given; it uses the same FLOAT pattern
	 * as CF_FORMAT, so price and floating cells look alike unless the caller passes a format.
	 */
	private final WritableCellFormat CP_FORMAT = new WritableCellFormat(jxl.write.NumberFormats.FLOAT);

	/**
	 * Default format for setCellFloating when its cellFormat argument is null.
	 */
	private final WritableCellFormat CF_FORMAT = new WritableCellFormat(jxl.write.NumberFormats.FLOAT);

	/**
	 * Default format for setCellInteger; it is also passed to the Number constructor there before
	 * being replaced by the chosen format.
	 */
	private final WritableCellFormat CI_FORMAT = new WritableCellFormat(jxl.write.NumberFormats.INTEGER);

	/**
	 * Default text format for setCellLabel, used only when no cell format is supplied.
	 */
	private final WritableCellFormat CT_FORMAT = new WritableCellFormat(jxl.write.NumberFormats.TEXT);

	/**
	 * Default date pattern for setCellDate, used only when both cellFormat and the format string
	 * are null; one instance is shared by every default date cell this wrapper writes.
	 */
	private final WritableCellFormat CD_FORMAT = new WritableCellFormat(new DateFormat("yyyy/MM/dd HH:mm"));

	/**
	 * Target of every delegated call; it is assigned once in the constructor and never replaced,
	 * so all reads and writes through this wrapper reach the same sheet.
	 */
	private final WritableSheet sheet;

	/** @param sheet */
	WorkbookSheetChange(final WritableSheet sheet) {
		// The sheet is stored as given with no null check, so a null sheet fails only on the first
		// delegated call.
		this.sheet = sheet;
	}

	/**
	 * Pure delegation: this and the other overridden WritableSheet methods add no behaviour of
	 * their own, and exceptions from the wrapped sheet propagate unchanged.
	 */
	@Override
	public void addCell(final WritableCell cell) throws WriteException, RowsExceededException {
		this.sheet.addCell( cell );
	}

	@Override
	public void addColumnPageBreak(final int col) {
		this.sheet.addColumnPageBreak( col );
	}

	@Override
	public void addHyperlink(final WritableHyperlink hyperlink) throws WriteException, RowsExceededException {
		this.sheet.addHyperlink( hyperlink );
	}

	@Override
	public void addImage(final WritableImage image) {
		this.sheet.addImage( image );
	}

	@Override
	public void addRowPageBreak(final int row) {
		this.sheet.addRowPageBreak( row );
	}

	/**
	 * @param cell
	 * @param col1
	 * @param row1
	 * @throws WriteException
	 */
	@Override
	public void applySharedDataValidation(final WritableCell cell, final int col1, final int row1) throws WriteException {
		this.sheet.applySharedDataValidation( cell, col1, row1 );
	}

	/**
	 * @param pattern
	 * @param firstCol
	 * @param firstRow
	 * @param lastCol
	 * @param lastRow
	 * @param reverse
	 * @return cell
	 */
	@Override
	public Cell findCell(final Pattern pattern, final int firstCol, final int firstRow, final int lastCol, final int lastRow, final boolean reverse) {
		return this.sheet.findCell( pattern, firstCol, firstRow, lastCol, lastRow, reverse );
	}

	/**
	 * @param contents
	 * @return cell
	 */
	@Override
	public Cell findCell(final String contents) {
		return this.sheet.findCell( contents );
	}

	/**
	 * @param contents
	 * @param firstCol
	 * @param firstRow
	 * @param lastCol
	 * @param lastRow
	 * @param reverse
	 * @return cell
	 */
	@Override
	public Cell findCell(final String contents, final int firstCol, final int firstRow, final int lastCol, final int lastRow, final boolean reverse) {
		return this.sheet.findCell( contents, firstCol, firstRow, lastCol, lastRow, reverse );
	}

	/**
	 * @param contents
	 * @return cell
	 */
	@Override
	public LabelCell findLabelCell(final String contents) {
		return this.sheet.findLabelCell( contents );
	}

	/**
	 * @param column
	 * @param row
	 * @return cell
	 */
	@Override
	public Cell getCell(final int column, final int row) {
		return this.sheet.getCell( column, row );
	}

	/**
	 * @param loc
	 * @return cell
	 */
	@Override
	public Cell getCell(final String loc) {
		return this.sheet.getCell( loc );
	}

	/**
	 * @param col
	 * @return cell[]
	 */
	@Override
	public Cell[] getColumn(final int col) {
		return this.sheet.getColumn( col );
	}

	/**
	 * @param col
	 * @return format
	 */
	@Override
	public CellFormat getColumnFormat(final int col) {
		return this.sheet.getColumnFormat( col );
	}

	/**
	 * @return breaks []
	 */
	@Override
	public int[] getColumnPageBreaks() {
		return this.sheet.getColumnPageBreaks();
	}

	/**
	 * @return columns
	 */
	@Override
	public int getColumns() {
		return this.sheet.getColumns();
	}

	/**
	 * @param col
	 * @return view
	 */
	@Override
	public CellView getColumnView(final int col) {
		return this.sheet.getColumnView( col );
	}

	@Override
	public int getColumnWidth(final int col) {
		return this.sheet.getColumnWidth( col );
	}

	@Override
	public Image getDrawing(final int index) {
		return this.sheet.getDrawing( index );
	}

	@Override
	public Hyperlink[] getHyperlinks() {
		return this.sheet.getHyperlinks();
	}

	@Override
	public WritableImage getImage(final int i) {
		return this.sheet.getImage( i );
	}

	/**
	 * @return merged ranges
	 */
	@Override
	public Range[] getMergedCells() {
		return this.sheet.getMergedCells();
	}

	/**
	 * @return name
	 */
	@Override
	public String getName() {
		return this.sheet.getName();
	}

	/**
	 * @return num images
	 */
	@Override
	public int getNumberOfImages() {
		return this.sheet.getNumberOfImages();
	}

	/**
	 * @param row
	 * @return cell []
	 */
	@Override
	public Cell[] getRow(final int row) {
		return this.sheet.getRow( row );
	}

	/**
	 * @param row
	 * @return height
	 */
	@Override
	public int getRowHeight(final int row) {
		return this.sheet.getRowHeight( row );
	}

	/**
	 * @return breaks
	 */
	@Override
	public int[] getRowPageBreaks() {
		return this.sheet.getRowPageBreaks();
	}

	/**
	 * @return rows
	 */
	@Override
	public int getRows() {
		return this.sheet.getRows();
	}

	/**
	 * @param row
	 * @return view
	 */
	@Override
	public CellView getRowView(final int row) {
		return this.sheet.getRowView( row );
	}

	/**
	 * @return settings
	 */
	@Override
	public SheetSettings getSettings() {
		return this.sheet.getSettings();
	}

	/**
	 * @param column
	 * @param row
	 * @return cell
	 */
	@Override
	public WritableCell getWritableCell(final int column, final int row) {
		return this.sheet.getWritableCell( column, row );
	}

	/**
	 * @param loc
	 * @return cell
	 */
	@Override
	public WritableCell getWritableCell(final String loc) {
		return this.sheet.getWritableCell( loc );
	}

	/**
	 * @return []
	 */
	@Override
	public WritableHyperlink[] getWritableHyperlinks() {
		return this.sheet.getWritableHyperlinks();
	}

	@Override
	public void insertColumn(final int col) {
		this.sheet.insertColumn( col );
	}

	@Override
	public void insertRow(final int row) {
		this.sheet.insertRow( row );
	}

	/**
	 * @return hidden
	 */
	@Override
	public boolean isHidden() {
		return this.sheet.isHidden();
	}

	/**
	 * @return protected
	 */
	@Override
	public boolean isProtected() {
		return this.sheet.isProtected();
	}

	/**
	 * Arguments pass through in the library's order: first column and row, then last column and
	 * row.
	 */
	@Override
	public Range mergeCells(final int x1, final int y1, final int x2, final int y2) throws WriteException, RowsExceededException {
		return this.sheet.mergeCells( x1, y1, x2, y2 );
	}

	@Override
	public void removeColumn(final int col) {
		this.sheet.removeColumn( col );
	}

	@Override
	public void removeHyperlink(final WritableHyperlink hyperlink) {
		this.sheet.removeHyperlink( hyperlink );
	}

	@Override
	public void removeHyperlink(final WritableHyperlink hyperlink, final boolean removeCell) {
		this.sheet.removeHyperlink( hyperlink, removeCell );
	}

	@Override
	public void removeImage(final WritableImage image) {
		this.sheet.removeImage( image );
	}

	@Override
	public void removeRow(final int row) {
		this.sheet.removeRow( row );
	}

	/**
	 * @param cell
	 * @throws WriteException
	 */
	@Override
	public void removeSharedDataValidation(final WritableCell cell) throws WriteException {
		this.sheet.removeSharedDataValidation( cell );
	}

	/**
	 * @param x
	 * @param y
	 * @param date
	 * @param format
	 * @throws Exception
	 */
	public void setCellDate(final int x, final int y, final long date, final String format, final WorkbookCellFormat cellFormat) throws Exception {
		// Uses the default time zone of the running JVM, so the stored value depends on where the
		// program runs.
		final TimeZone zone = Calendar.getInstance().getTimeZone();
		// Shifts the epoch-millisecond instant forward by the zone's offset at that instant,
		// including any daylight-saving part: with a +3h offset, date 0 becomes 10,800,000 ms
		// (03:00 UTC).
		final jxl.write.DateTime label = new jxl.write.DateTime(x, y, new java.util.Date( date + zone.getOffset( date ) ));
		// Format precedence: the caller's cell format first, then the shared default pattern when
		// no pattern string is given, otherwise a fresh format built from the pattern on every
		// call.
		if (cellFormat != null) {
			label.setCellFormat( cellFormat );
		} else if (format == null) {
			label.setCellFormat( this.CD_FORMAT );
		} else {
			label.setCellFormat( new WritableCellFormat(new DateFormat( format )) );
		}
		this.sheet.addCell( label );
	}

	/**
	 * @param x
	 * @param y
	 * @param value
	 * @throws Exception
	 */
	public void setCellFloating(final int x, final int y, final double value, final WorkbookCellFormat cellFormat) throws Exception {
		// The value is stored as a double with no rounding; only the format controls how many
		// digits are shown.
		final jxl.write.Number label = new jxl.write.Number(x, y, value);
		if (cellFormat != null) {
			label.setCellFormat( cellFormat );
		} else {
			label.setCellFormat( this.CF_FORMAT );
		}
		this.sheet.addCell( label );
	}

	/**
	 * @param x
	 * @param y
	 * @param base
	 * @param value
	 * @param text
	 * @throws Exception
	 */
	public void setCellHyperlink(final int x, final int y, final String base, final String value, final String text, final WorkbookCellFormat cellFormat) throws Exception {
		// Resolves value relative to base by the java.net.URL rules: a relative "c" against a base
		// path "/a/b" gives "/a/c", and an absolute value replaces the base. A malformed base or
		// value throws before anything is added to the sheet.
		final URL url = new URL( new URL( base ), value );
		final WritableHyperlink hyperlink = new WritableHyperlink(x, y, url);
		// The description is set only for non-null text; otherwise the hyperlink keeps whatever
		// the library gives it by default.
		if (text != null) {
			hyperlink.setDescription( text );
		}
		this.sheet.addHyperlink( hyperlink );
		// The format is applied after addHyperlink by fetching the cell at (x, y) back from the
		// sheet, so this step relies on a cell existing there once the hyperlink has been added.
		if (cellFormat != null) {
			this.sheet.getWritableCell( x, y ).setCellFormat( cellFormat );
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param value
	 * @param text
	 * @throws Exception
	 */
	public void setCellHyperlink(final int x, final int y, final String value, final String text, final WorkbookCellFormat cellFormat) throws Exception {
		// Unlike the overload above, value must be an absolute URL, because there is no base to
		// resolve it against.
		final URL url = new URL( value );
		final WritableHyperlink hyperlink = new WritableHyperlink(x, y, url);
		if (text != null) {
			hyperlink.setDescription( text );
		}
		this.sheet.addHyperlink( hyperlink );
		if (cellFormat != null) {
			// Same order as the other overload: add the hyperlink first, then format the cell
			// found at its position.
			this.sheet.getWritableCell( x, y ).setCellFormat( cellFormat );
		}
	}

	/**
	 * @param x
	 * @param y
	 * @param value
	 * @throws Exception
	 */
	public void setCellInteger(final int x, final int y, final long value, final WorkbookCellFormat cellFormat) throws Exception {
		// The long value is widened to double, so integers beyond 2^53 in magnitude lose
		// precision; for example, 2^53 + 1 is stored as 2^53.
		final jxl.write.Number label = new jxl.write.Number(x, y, value, this.CI_FORMAT);
		// The format given to the constructor is overwritten here, so the cell's final format is
		// the caller's format or CI_FORMAT.
		label.setCellFormat( cellFormat != null
			? cellFormat
			: this.CI_FORMAT );
		this.sheet.addCell( label );
	}

	/**
	 * @param x
	 * @param y
	 * @param text
	 * @throws Exception
	 */
	public void setCellLabel(final int x, final int y, final String text, final WorkbookCellFormat cellFormat) throws Exception {
		// The text is stored as a label; unless a cell format is given, the TEXT default keeps it
		// shown as entered.
		final jxl.write.Label label = new Label(x, y, text);
		label.setCellFormat( cellFormat != null
			? cellFormat
			: this.CT_FORMAT );
		this.sheet.addCell( label );
	}

	/**
	 * @param x
	 * @param y
	 * @param value
	 */
	public void setCellPrice(final int x, final int y, final double value, final WorkbookCellFormat cellFormat) throws Exception {
		// Stored exactly like setCellFloating; only the default format field differs.
		final jxl.write.Number label = new jxl.write.Number(x, y, value);
		label.setCellFormat( cellFormat != null
			? cellFormat
			: this.CP_FORMAT );
		this.sheet.addCell( label );
	}

	@Override
	public void setColumnGroup(final int startCol, final int endCol, final boolean collapsed) throws WriteException, RowsExceededException {
		this.sheet.setColumnGroup( startCol, endCol, collapsed );
	}

	@Override
	public void setColumnView(final int col, final CellView view) {
		this.sheet.setColumnView( col, view );
	}

	@Override
	public void setColumnView(final int col, final int width) {
		this.sheet.setColumnView( col, width );
	}

	@Override
	public void setColumnView(final int col, final int width, final CellFormat format) {
		this.sheet.setColumnView( col, width, format );
	}

	/**
	 * @param x
	 * @param width
	 */
	public void setColumnWidth(final int x, final int width) throws Exception {
		// A fresh CellView carries only the size, so any earlier view settings for the column,
		// such as a column format, are replaced.
		final CellView view = new CellView();
		// scale the given width to cell view size units
		view.setSize( (int) Math.ceil( width * 36.6 ) );
		this.sheet.setColumnView( x, view );
	}

	@Override
	public void setFooter(final String left, final String center, final String right) {
		this.sheet.setFooter( left, center, right );
	}

	@Override
	public void setHeader(final String left, final String center, final String right) {
		this.sheet.setHeader( left, center, right );
	}

	@Override
	public void setHidden(final boolean hidden) {
		this.sheet.setHidden( hidden );
	}

	/**
	 * @param name
	 */
	@Override
	public void setName(final String name) {
		this.sheet.setName( name );
	}

	/**
	 * The page-setup overloads below pass the same settings with progressively more detail
	 * straight to the wrapped sheet.
	 */
	@Override
	public void setPageSetup(final PageOrientation orientation) {
		this.sheet.setPageSetup( orientation );
	}

	@Override
	public void setPageSetup(final PageOrientation orientation, final double headerMargin, final double footerMargin) {
		this.sheet.setPageSetup( orientation, headerMargin, footerMargin );
	}

	@Override
	public void setPageSetup(final PageOrientation orientation, final PaperSize paperSize, final double headerMargin, final double footerMargin) {
		this.sheet.setPageSetup( orientation, paperSize, headerMargin, footerMargin );
	}

	/**
	 * @param protect
	 */
	@Override
	public void setProtected(final boolean protect) {
		this.sheet.setProtected( protect );
	}

	@Override
	public void setRowGroup(final int startRow, final int endRow, final boolean collapsed) throws WriteException, RowsExceededException {
		this.sheet.setRowGroup( startRow, endRow, collapsed );
	}

	@Override
	public void setRowView(final int row, final boolean hidden) throws RowsExceededException {
		this.sheet.setRowView( row, hidden );
	}

	@Override
	public void setRowView(final int row, final CellView view) throws RowsExceededException {
		this.sheet.setRowView( row, view );
	}

	/**
	 * Here i is the row index, forwarded as the row together with the height.
	 */
	@Override
	public void setRowView(final int i, final int height) throws RowsExceededException {
		this.sheet.setRowView( i, height );
	}

	@Override
	public void setRowView(final int row, final int height, final boolean collapsed) throws RowsExceededException {
		this.sheet.setRowView( row, height, collapsed );
	}

	/**
	 * @param range
	 */
	@Override
	public void unmergeCells(final Range range) {
		this.sheet.unmergeCells( range );
	}

	/**
	 * The group-removal calls mirror setColumnGroup and setRowGroup above and take the same start
	 * and end indexes.
	 */
	@Override
	public void unsetColumnGroup(final int startCol, final int endCol) throws WriteException, RowsExceededException {
		this.sheet.unsetColumnGroup( startCol, endCol );
	}

	@Override
	public void unsetRowGroup(final int startRow, final int endRow) throws WriteException, RowsExceededException {
		this.sheet.unsetRowGroup( startRow, endRow );
	}
}
