package ru.elteza.util.xls;

import java.io.File;
import java.io.InputStream;

import jxl.Workbook;
import jxl.WorkbookSettings;

import ru.elteza.ae3.base.BaseMessage;
import ru.elteza.ae3.binary.TransferBuffer;
import ru.elteza.ae3.binary.TransferCopier;
import ru.elteza.io.DataInputByteArrayFast;

/**
 * Static entry points. Each getWorkbook overload only turns its source into something jxl's
 * Workbook.getWorkbook can read.
 */
public class ExcelSAPI {
	/**
	 * @return
	 * @throws Exception
	 */
	public static final WorkbookChange createWorkbook() throws Exception {
		// The new workbook writes into memory, not a file; its bytes come out of buildWorkbook.
		return new WorkbookChange();
	}
	
	/**
	 * @param workbook
	 * @return
	 * @throws Exception
	 */
	public static final WorkbookChange createWorkbookChange(final Workbook workbook) throws Exception {
		return new WorkbookChange( workbook );
	}
	
	/**
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static final Workbook getWorkbook(final BaseMessage source) throws Exception {
		// The message body is converted to binary and read through a fresh input stream.
		return ExcelSAPI.getWorkbook( source.toBinary().getBinary() );
	}
	
	/**
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static final Workbook getWorkbook(final byte[] source) throws Exception {
		// The byte array is wrapped for reading as it stands.
		return Workbook.getWorkbook( new DataInputByteArrayFast( source ), ExcelSAPI.settings() );
	}
	
	/**
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static final Workbook getWorkbook(final File source) throws Exception {
		return Workbook.getWorkbook( source, ExcelSAPI.settings() );
	}
	
	/**
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static final Workbook getWorkbook(final TransferBuffer source) throws Exception {
		try (final InputStream input = source.toInputStream()) {
			return Workbook.getWorkbook( input, ExcelSAPI.settings() );
		}
	}
	
	/**
	 * @param source
	 * @return
	 * @throws Exception
	 */
	public static final Workbook getWorkbook(final TransferCopier source) throws Exception {
		try (final InputStream input = source.nextInputStream()) {
			return Workbook.getWorkbook( input, ExcelSAPI.settings() );
		}
	}
	
	/**
	 * @return settings for jxl: the 8-bit strings of a workbook are ISO-8859-1, whatever the
	 *         JVM's default charset, which jxl would take
	 */
	static final WorkbookSettings settings() {
		final WorkbookSettings settings = new WorkbookSettings();
		settings.setEncoding( "ISO-8859-1" );
		return settings;
	}
}
