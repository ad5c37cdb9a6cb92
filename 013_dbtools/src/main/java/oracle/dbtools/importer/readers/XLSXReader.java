/*
 * Reads .xlsx workbooks by inheriting all of XLSReader's sheet, header, row and width logic, and
 * changes only the reported name, type and format and the workbook factory. Because XLSReader's
 * openFile builds its workbook through newWorkbook(), this override makes it load an XSSFWorkbook.
 */
package oracle.dbtools.importer.readers;

import java.io.FileInputStream;
import java.io.IOException;

import oracle.dbtools.cmdline.Messages;
import oracle.dbtools.util.Logger;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XLSXReader extends XLSReader {
	public static final String NAME = Messages.getString("XLSXReader.0"); //$NON-NLS-1$
	public static final String FORMAT = "XLSX".toLowerCase();
	public static final String EXT = "XLSX".toUpperCase();

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getType() {
		return EXT;
	}

	@Override
	public String getFormat() {
		return FORMAT;
	}
	
	@Override
	protected XSSFWorkbook newWorkbook(FileInputStream reader) throws DataReaderException {
		try {
			return new XSSFWorkbook(reader);
		} catch (IOException e) {
			Logger.severe(XLSReader.class, e);
			throw (new DataReaderException(e.getMessage()));
		}
	}
}
