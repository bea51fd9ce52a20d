/*
 * Loads a range of sheets from an .xlsx file, which may be password-protected, into a named
 * XDataSet5 table. Each sheet row from loadStartRowIndex onward becomes one data-set row, and each
 * sheet column from loadStartColumnIndex onward becomes one data-set column. process opens the
 * package, decrypting it first when a password is given, and builds an XSSFWorkbook on it;
 * processFile then streams each selected sheet through a SAX parser whose events go to
 * SheetToXDATASET. That handler writes each cell's streamed text, except that formula cells are
 * re-evaluated through the workbook and that result is used. Skipped rows and columns are written
 * as empty strings, and the row counter is shared across sheets, so each sheet is appended below
 * the previous one.
 */
package jalrovex.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFFormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

/**
 * Streams sheets loadStartSheetIndex through loadEndSheetIndex, both inclusive, into one data set,
 * addressed by (column, row). A user-model workbook is also built on the same package so formula
 * cells can be re-evaluated.
 */
public class XLSX2XDATASET2 {

	/**
	 * Set by process or setDncryptionXlsx and closed in process's finally block; the streaming
	 * reader and the workbook both read from it.
	 */
	private OPCPackage               xlsxPackage                 = null;
	private XDataSet5                xDataSet5                   = null;

	/**
	 * Zero-based sheet positions in the order the package's sheet iterator returns them; both
	 * bounds are inclusive.
	 */
	private int                      loadStartSheetIndex         = 0;
	private int                      loadEndSheetIndex           = 0;
	/**
	 * Zero-based sheet row and column where copying starts; data-set column 0 is always sheet
	 * column loadStartColumnIndex.
	 */
	private int                      loadStartRowIndex           = 0;
	private int                      loadStartColumnIndex        = 0;
	
	/**
	 * Width every data-set row is padded to: startRow fills skipped rows and endRow fills trailing
	 * columns up to this count.
	 */
	private int                      dataSetColumnCount          = 0;
	/**
	 * Index of the last data-set row written, starting at -1 so the first row becomes 0; it lives
	 * on the outer object, so it keeps counting across sheets.
	 */
	private int                      currentDataSetRowIndex      = -1;
	private String                   fileAbsolutePath            = "";
	private String                   dataSetName                 = "";
	
	protected final Log              logger                      = LogFactory.getLog(getClass()); 
	
	/**
	 * User-model view of the same package, which cell() reads to get a cell's type and evaluate
	 * formulas.
	 */
	private XSSFWorkbook workbook = null;
	
	/**
	 * Set by processFile just before each sheet is parsed, so cell() looks up the sheet that is
	 * being streamed.
	 */
	private int currentSheetIndex = 0;

	public XLSX2XDATASET2(
			                              XDataSet5 xDataSet5
			                            , String    dataSetName
			                            , int       dataSetColumnCount
			                            , String    fileAbsolutePath
			                            , int       loadStartSheetIndex
			                            , int       loadEndSheetIndex
			                            , int       loadStartRowIndex
			                            , int       loadStartColumnIndex
			                            ) {
		this.xDataSet5                = xDataSet5;
		this.dataSetName              = dataSetName;
		this.dataSetColumnCount       = dataSetColumnCount;
		this.fileAbsolutePath         = fileAbsolutePath;
		this.loadStartSheetIndex      = loadStartSheetIndex;
		this.loadEndSheetIndex        = loadEndSheetIndex;
		this.loadStartRowIndex        = loadStartRowIndex;
		this.loadStartColumnIndex     = loadStartColumnIndex;
	}

	/**
	 * An empty password opens the file directly and read-only, and any other value goes through
	 * setDncryptionXlsx. A missing file is only logged and the method returns with the data set
	 * unchanged. Any failure is rethrown as a plain Exception that carries only the message.
	 */
	public void process(String excelPassword) throws Exception {
		try {
			logger.info("dataSetName = [" + dataSetName + "]");
			logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
			logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");

			logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
			logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
			logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
			logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");

			File  xlsxFile   = new File(fileAbsolutePath);

			if (!xlsxFile.exists()) {
				logger.error("Not found or not a file: " + xlsxFile.getPath());
				return;
			}
			logger.info("xlsx file is exist");

			if (excelPassword.length() != 0) {
				//if password exist
				setDncryptionXlsx(xlsxFile, excelPassword);
			} else {
				try {
					xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
				} catch (Exception e) {
					logger.error("loadExcelToXDataSet e = " + e.getMessage());
					throw new RuntimeException("Can't open the specified file");
				}
			}
			
			logger.info("OPCPackage open success");

			 // Open workbook for reading, from the package opened above (decrypted if needed)
			workbook = new XSSFWorkbook(xlsxPackage);
			logger.info("workbook open & read success");
			
			// Needs both xlsxPackage and workbook set: sheets are streamed from the package while
			// cell() reads the workbook.
			processFile();

		} catch (Exception ex) {
			logger.error("loadExcelToXDataSet ex = " + ex.getMessage());
			ex.printStackTrace();
			throw new Exception(ex.getMessage());
		} finally {
			// Closes the package shared by the workbook and the stream reader; a close error is
			// only logged.
			if (xlsxPackage != null) {
				try {
					xlsxPackage.close();
					logger.info("OPCPackage close success");
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - xlsxPackage = " + ignore);
				}
			}
		}

	}

	// if password
	public void setDncryptionXlsx(File xlsxFile, String excelPassword) throws Exception {
		InputStream dataStream = null;
		FileInputStream fin = null;
		POIFSFileSystem poifs = null;
		EncryptionInfo encryptionInfo = null;
		Decryptor decryptor = null;

		// Reads the encryption header from the OLE2 container, checks the password, and opens
		// xlsxPackage from the decrypted stream. A wrong password throws a RuntimeException, which
		// the catch below rewraps, so process sees a plain Exception with that message.
		try {
			fin = new FileInputStream(xlsxFile);
			poifs = new POIFSFileSystem(fin);
			encryptionInfo = new EncryptionInfo(poifs);
			decryptor = Decryptor.getInstance(encryptionInfo);
			if (!decryptor.verifyPassword(excelPassword)) {
			throw new RuntimeException("Unable to process: document is encrypted");
			}

			try {
			dataStream = decryptor.getDataStream(poifs);
			} catch (Exception e) {
				logger.error("setDncryptionXlsx - e = " + e.getMessage());			
				throw new RuntimeException("Unable to process encrypted document", e);
			} 

			// The package must be opened here, before the finally block closes dataStream, fin and
			// poifs, because it is built from that decrypted stream.
			xlsxPackage = OPCPackage.open(dataStream);
		} catch (Exception ex) {
			logger.error("setDncryptionXlsx - ex = " + ex.getMessage());
			throw new Exception(ex.getMessage());
			
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - dataStream = " + ignore);
				}
			}
			
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - fin = " + ignore);
				}
			}
			
			if (poifs != null) {
				try {
					poifs.close();
				} catch (IOException ignore) {
					logger.error("setDncryptionXlsx - poifs = " + ignore);
				}
			}
			
		}
	}

	/**
	 * Walks the sheet parts in iterator order, counting from 0, and reads shared strings and
	 * styles once for all of them. Example: with bounds 1 and 2 on a four-sheet file, sheet 0 is
	 * closed unread, sheets 1 and 2 are parsed, then sheet 3 is closed and the loop stops.
	 */
	public void processFile() throws IOException, OpenXML4JException, ParserConfigurationException, SAXException {
		
		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
		
		XSSFReader              xssfReader = new XSSFReader(this.xlsxPackage);
		StylesTable               styles = xssfReader.getStylesTable();
		XSSFReader.SheetIterator sheetIter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

		int sheetIndex = 0;

		while (sheetIter.hasNext()) {
			InputStream sheetInputStream = sheetIter.next();
			String sheetName = sheetIter.getSheetName();

			logger.info("Sheet Index = " + sheetIndex + ", Sheet Name = [" + sheetName + "]");

			if (sheetIndex < loadStartSheetIndex) {
				logger.info("below load start sheet index, sheet index = " + sheetIndex);
				sheetInputStream.close();
				sheetIndex++;
				continue;
			}

			if (sheetIndex > loadEndSheetIndex) {
				logger.info("above load end sheet index, sheet index = " + sheetIndex);
				sheetInputStream.close();
				break;
			}

			// cell lookups in the workbook must use the sheet being parsed
			currentSheetIndex = sheetIndex;
			// A fresh handler per sheet resets row and column tracking to -1, while the data-set
			// row counter keeps growing.
			processSheet(styles, strings, new SheetToXDATASET(), sheetInputStream);
			
			sheetInputStream.close();
			logger.info("success to close sheet input stream, sheet index = " + sheetIndex);

			sheetIndex++;
		}

	}

	/**
	 * Feeds one sheet's XML through POI's XSSFSheetXMLHandler, which turns it into startRow, cell
	 * and endRow calls on sheetHandler. A ParserConfigurationException is only logged, so that
	 * sheet loads nothing; IO and SAX errors propagate.
	 */
	public void processSheet(
			StylesTable                               styles,
			ReadOnlySharedStringsTable         strings,
			XSSFSheetXMLHandler.SheetContentsHandler sheetHandler,
			InputStream                    sheetInputStream)
			throws IOException, ParserConfigurationException, SAXException {

		DataFormatter formatter = null;
		InputSource sheetSource = null;
		XMLReader sheetParser = null;

		try {
			formatter = new CustomDataFormatter();
			sheetSource = new InputSource(sheetInputStream);
			logger.info("success to create sheet source");

			sheetParser = SAXHelper.newXMLReader();
			logger.info("success to create sheet xml parser");

			// Without a comments table cell() always gets a null comment; formulasNotResults false
			// makes formula cells arrive as their cached result text.
			ContentHandler handler = new XSSFSheetXMLHandler(
					styles,        // StylesTable
					null,       // CommentsTable
					strings,   // SharedStringsTable
					sheetHandler,  // SheetContentsHandler
					formatter,     // DataFormatter
					false);        // formulasNotResults 
		

			logger.info("success to create sheet xml parser event handler");

			sheetParser.setContentHandler(handler);
			logger.info("success to set sheet xml parser event handler");

			sheetParser.parse(sheetSource);
			logger.info("success to parse sheet xml document");
		} catch (ParserConfigurationException e) {
			logger.error("processSheet> SAX parser appears to be broken - " + e.getMessage(), e);
		}

	}
		
	/**
	 * Formats numeric values for the streaming handler. Valid Excel dates in a date format become
	 * yyyyMMdd; anything else becomes a plain number with at most five decimals and no grouping,
	 * so 3.1415926 gives "3.14159" and 1234567.0 gives "1234567".
	 */
	private class CustomDataFormatter extends DataFormatter {
		@Override
		public String formatRawCellContents(double value, int formatIndex, String formatString, boolean use1904Windowing) {
		    // 날짜 셀 타입확인하고 데이터 포맷 처리를 위한 구현
			if (DateUtil.isADateFormat(formatIndex, formatString)) {

				if (DateUtil.isValidExcelDate(value)) {

				// 1904 옵션은 Workbook내에서 고정됨, 예외처리에 필요한 파라미터
				Date d = DateUtil.getJavaDate(value, use1904Windowing);
				// If formatting fails, the error is logged at debug level and the value falls
				// through to the number format below.
				try {
					return new SimpleDateFormat("yyyyMMdd").format(d);
				} catch (Exception e) {
					logger.debug("Bad date value in Excel: " + d, e);
				}

			}
			}

			// 그외 숫재는 기본 처리되도록
			return new DecimalFormat("##0.#####").format(value);
		}
	}
	
	/**
	* Puts the cells of the requested sheet
	* into the data set.
	*/
	private class SheetToXDATASET implements XSSFSheetXMLHandler.SheetContentsHandler {
		private boolean firstCellOfRow = false;

		/**
		 * Last sheet row and column seen on this sheet, or -1 for none; they drive the gap filling
		 * in startRow and cell.
		 */
		private int currentSheetRowIndex = -1;
		private int currentSheetColumnIndex = -1;
		/**
		 * Row from the latest startRow, kept even for rows above loadStartRowIndex so that cell
		 * can skip their cells.
		 */
		private int eventSheetRowIndex = -1 ;
		
		/**
		 * Data-set column of the last cell written in this row; endRow pads from the next column.
		 */
		private int currentDataSetColumnIndex = 0;

		@Override
		public void startRow(int rowNum) {
			
			
			eventSheetRowIndex = rowNum;
			
			// Logs progress at rows 1, 10001, 20001 and so on.
			if (rowNum % 10000 == 1) {
				logger.info("rowNum = " + rowNum);
			}

			if (rowNum < loadStartRowIndex) {
				logger.info("below load start sheet row index, sheet row index = " + rowNum);

				return;
			}

			try {
				// Rows that had no row event get a full row of empty strings, but only at or after
				// loadStartRowIndex. Example: start row 2, last row -1, first event at row 5: rows
				// 2 to 4 become empty data-set rows 0 to 2, then row 5 becomes row 3.
				for (int rowIndex = currentSheetRowIndex + 1; rowIndex <rowNum; rowIndex++) {
					if (rowIndex - loadStartRowIndex >= 0) {
						currentDataSetRowIndex++;
						logger.info("set dummy row data, dataset row index = " + currentDataSetRowIndex);

						for (int dataSetColumnIndex = 0; dataSetColumnIndex < dataSetColumnCount; dataSetColumnIndex++) {
							xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
						}
					}
				}
			} catch (XDataException e) {
				logger.error("startRow", e);
			}

			this.firstCellOfRow = true;
			this.currentSheetRowIndex = rowNum;
			this.currentSheetColumnIndex = -1;
			// -1 lets endRow pad from column 0 when the row had no loaded cells.
			this.currentDataSetColumnIndex = -1;

			currentDataSetRowIndex++;

		}

		/** Fills the remaining columns of the row with empty values */
		@Override
		public void endRow(int rowNum) {

			// Rows that startRow skipped get no padding, so no data-set row is touched.
			if (rowNum < loadStartRowIndex) {
				logger.info("below load start sheet row index, sheet row index = " + rowNum);

				return;
			}

			// Example: with dataSetColumnCount 5 and the last cell in data-set column 2, columns 3
			// and 4 get ""; if the last cell reached column 4 or beyond, nothing is written.
			for (int dataSetColumnIndex = currentDataSetColumnIndex + 1; dataSetColumnIndex < dataSetColumnCount; dataSetColumnIndex++) {
				try {
					xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
				} catch (XDataException e) {
					System.out.println("endRow> Exception Msg = " + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		@Override
		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			
			if (eventSheetRowIndex < loadStartRowIndex) {
				return;
			}
			
			// A missing reference is taken as the column right after the previous one: last row 4
			// and column 1 give CellAddress(4, 2), "C5".
			if (cellReference == null) {
				cellReference = new CellAddress(this.currentSheetRowIndex, this.currentSheetColumnIndex + 1).formatAsString();
			}

			// CellReference indexes are zero-based, so "C5" gives column 2.
			int sheetColumnIndex = (new CellReference(cellReference)).getCol();

			// Columns left of the start column are dropped without updating
			// currentSheetColumnIndex.
			if (sheetColumnIndex < loadStartColumnIndex) {
				logger.info("sheet row index = " + eventSheetRowIndex + ", below load start sheet column index, sheet column index = " + sheetColumnIndex);
				return;
			}

			// Example: start column 1, last column 1, this cell in column 4: sheet columns 2 and 3
			// become empty data-set columns 1 and 2, and this cell goes to column 3.
			for (int missedSheetColumnIndex = this.currentSheetColumnIndex + 1; missedSheetColumnIndex < sheetColumnIndex; missedSheetColumnIndex++) {
				if (missedSheetColumnIndex >= loadStartColumnIndex) {
					int dataSetColumnIndex = missedSheetColumnIndex - loadStartColumnIndex;

					if (dataSetColumnIndex >= 0) {
						try {
							xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
						} catch (XDataException e) {
							logger.error("endRow", e);
						}
					}
				}
			}

			this.currentSheetColumnIndex = sheetColumnIndex;
			currentDataSetColumnIndex = currentSheetColumnIndex - loadStartColumnIndex;

			//cell information
		    XSSFCell cell =  workbook.getSheetAt(currentSheetIndex)
		      .getRow(new CellReference(cellReference).getRow())
		      .getCell(new CellReference(cellReference).getCol());
		    
		    // FORMULA type check, value of evaluation of formula
		     XSSFFormulaEvaluator fe = new XSSFFormulaEvaluator(workbook);
			 // Stays empty unless a formula evaluates to a number or boolean; string, error and
			 // other results keep the streamed formattedValue.
			 String thisStr = "";
		    
		     // Only formula cells are re-evaluated against the workbook; other types keep the text
		     // from CustomDataFormatter.
		     switch (cell.getCellType()) {
			 case Cell.CELL_TYPE_FORMULA:
					
					// evaluateFormulaCell stores the computed result in the cell and returns its
					// type, so the getters below read the fresh value.
					switch (fe.evaluateFormulaCell(cell)) {
					case Cell.CELL_TYPE_NUMERIC:
						//getDataFormatString() == "General"  일반(숫자값),
				    	//getDataFormatString() == "m/d/yy"   날짜
						if (HSSFDateUtil.isCellDateFormatted(cell)) {
							// Formula dates come out as yyyy-MM-dd, unlike the yyyyMMdd that
							// CustomDataFormatter gives plain date cells.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							logger.info("[DATE] cellValue : " + sdf.format(cell.getDateCellValue()));
							thisStr = sdf.format(cell.getDateCellValue());
						} else {
							logger.info("[NUMBER] cellValue : " + cell.getNumericCellValue());

							// Up to six decimals with no grouping: 2.50 gives "2.5" and 10.0 gives
							// "10".
							DecimalFormat dft = new DecimalFormat("###########.######");
							thisStr = dft.format(cell.getNumericCellValue());
						}
						break;
					case Cell.CELL_TYPE_BOOLEAN: // boolean value   
						logger.info("[BOOLEAN] cellValue : " + cell.getBooleanCellValue());
					   thisStr = String.valueOf(cell.getBooleanCellValue());
					break;
					default:
						break;
					}
				logger.info(" thisStr : " + thisStr);
				break;
			default:
				break;
		     }
		     // formattedValue is replaced only when a formula branch above assigned text.
		     if (thisStr != "") formattedValue = thisStr;
	     
		       try {
				// A data-set error is logged and the next cell event still arrives.
				xDataSet5.setData(dataSetName, currentDataSetColumnIndex, currentDataSetRowIndex, formattedValue);
			} catch (XDataException e) {
				logger.error("cell", e);
			}
		}

		/**
		 * Sheet header and footer text is not loaded.
		 */
		@Override
		public void headerFooter(String text, boolean isHeader, String tagName) {
			// Do nothing
		}
	}

}
