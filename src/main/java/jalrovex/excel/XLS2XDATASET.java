package jalrovex.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

public class XLS2XDATASET implements HSSFListener {
	private XDataSet5 xDataSet5 = null;
	private int loadStartSheetIndex = 0;
	private int loadEndSheetIndex = 0;
	private int loadStartRowIndex = 0;
	private int loadStartColumnIndex = 0;
	private int dataSetColumnCount = 0;
	private String fileAbsolutePath = "";
	private String dataSetName = "";
	private int currentSheetRowIndex = -1;
	private int currentSheetColumnIndex = -1;
	private int eventSheetIndex = -1;
	private int eventPrevSheetIndex = -1;
	private int prevExcelLoadRecordSum = 0;
	private int currentDataSetRowIndex = 0;
	private int currentDataSetColumnIndex = 0;
	protected final Log logger = LogFactory.getLog(getClass());
	private POIFSFileSystem fs;
	private int lastRowNumber;
	private int lastColumnNumber;

	private boolean outputFormulaValues = true;
	private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;
	private HSSFWorkbook stubWorkbook;

	// Records we pick up as we process
	private SSTRecord sstRecord;
	private FormatTrackingHSSFListener formatListener;

	private BoundSheetRecord[] orderedBSRs;
	private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

	// For handling formulas with string results
	private int nextRow;
	private int nextColumn;
	private boolean outputNextStringRecord;

	public XLS2XDATASET(XDataSet5 xDataSet5, String dataSetName, int dataSetColumnCount, String fileAbsolutePath,
			int loadStartSheetIndex, int loadEndSheetIndex, int loadStartRowIndex, int loadStartColumnIndex) {
		this.xDataSet5 = xDataSet5;
		this.dataSetName = dataSetName;
		this.dataSetColumnCount = dataSetColumnCount;
		this.fileAbsolutePath = fileAbsolutePath;
		this.loadStartSheetIndex = loadStartSheetIndex;
		this.loadEndSheetIndex = loadEndSheetIndex;
		this.loadStartRowIndex = loadStartRowIndex;
		this.loadStartColumnIndex = loadStartColumnIndex;
	}

	public void process(String excelPassword) throws IOException, XDataException, Exception {
		logger.info("dataSetName = [" + dataSetName + "]");
		logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
		logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");
		logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
		logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
		logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
		logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");

		File xlsFile = new File(fileAbsolutePath);
		// A missing file is only logged and the method returns without an exception, leaving the
		// data set unchanged.
		if (!xlsFile.exists()) {
			logger.error("Not found or not a file: " + xlsFile.getPath());
			return;
		}
		logger.info("xlsFile file is exist");

		// 복호화 설정이 있을 경우에만 셋팅
		if (excelPassword.length() != 0) {
			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);
		}

		// fs must be set before processFile runs, since the event factory reads from it.
		fs = new POIFSFileSystem(new FileInputStream(fileAbsolutePath));
		logger.info("Success to create POIFSFileSystem");
		// Failures while reading the workbook are logged and rethrown, so the caller can tell a
		// partial load from a full one.
		try {
			processFile();
		} catch (Exception e) {
			logger.error("loadExcelToXDataSet", e);
			throw e;
		} finally {
			// The password is set on the thread: clear it so later reads and writes on this thread
			// don't use it.
			Biff8EncryptionKey.setCurrentUserPassword(null);
		}
		logger.info("Success to process excel file");
	}

	/**
	 * Sets the password and reopens the file at fileAbsolutePath into fs; any failure is rethrown
	 * carrying only its message.
	 */
	public void setDncryptionXls(File xlsFile, String excelPassword) throws Exception {

		FileInputStream fin = null;
		POIFSFileSystem poifs = null;
		try {

			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);
			fs = new POIFSFileSystem(new FileInputStream(fileAbsolutePath));

		} catch (Exception ex) {
			logger.error("setDncryptionXlsx - ex = " + ex.getMessage());
			throw new Exception(ex.getMessage());
		} finally {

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
	 * Read an XLS file, and handle it
	 */
	public void processFile() throws IOException {
		// Chain the listeners: missing-record awareness, then number/date formatting
		MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
		logger.info("Success to create MissingRecordAwareHSSFListener");
		formatListener = new FormatTrackingHSSFListener(listener);
		logger.info("Success to create FormatTrackingHSSFListener");

		HSSFEventFactory factory = new HSSFEventFactory();
		logger.info("Success to create HSSFEventFactory");
		HSSFRequest request = new HSSFRequest();
		logger.info("Success to create HSSFRequest");

		// With formula values on, the format listener alone gets every record; otherwise the
		// sheet-record collector wraps it to build the stub workbook.
		if (outputFormulaValues) {
			// Output formula values
			request.addListenerForAllRecords(formatListener);
			logger.info("Success to addListenerForAllRecords, outputFormulaValues = " + outputFormulaValues);
		} else {
			// Output formulas (from the parsed tokens)
			// In order to do this, we need to listen to the SheetRecord
			// as well, which in turn triggers the StubHSSFWorkbook
			// in order to get a HSSFWorkbook for formula generation
			workbookBuildingListener = new EventWorkbookBuilder.SheetRecordCollectingListener(formatListener);
			request.addListenerForAllRecords(workbookBuildingListener);
			logger.info("Success to addListenerForAllRecords(SheetRecordCollectingListener), outputFormulaValues = "
					+ outputFormulaValues);
		}
		factory.processWorkbookEvents(request, fs);
		logger.info("Success to processWorkbookEvents");

	}

	/**
	 * Main HSSFListener method, processes events, and writes the cell values into the data set as the file is processed.
	 */
	public void processRecord(Record record) {
		int thisRow = -1;
		int thisColumn = -1;
		String thisStr = "";
		int sheetColumnIndex = -1;
		int dataSetColumnIndex = 0;

		switch (record.getSid()) {

		// the BOUNDSHEET record contains information about the locations in the DocumentEntry stream of lowlevel
		// records which pertain to each sheet in the workbook.
		// In order to make sense of the records in a DocumentEntry, you should be cognizant of the differences in the
		// ordering of the records compared to the old BIFF specifications prior to the BIFF8 spec such as found in
		// Microsoft Excel 5.0 Biff File Format Specification.
		case BoundSheetRecord.sid:
			logger.info("BoundSheetRecord> ");
			boundSheetRecords.add((BoundSheetRecord) record);
			break;
		case BOFRecord.sid:

			BOFRecord br = (BOFRecord) record;
			logger.info("BOFRecord.sid ::: " + br.getType());
			if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
				// Create sub workbook if required
				if (workbookBuildingListener != null && stubWorkbook == null) {
					stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
					logger.info("BOFRecord> Type = TYPE_WORKSHEET, getStubHSSFWorkbook");
				}

				// Output the worksheet name; Works by ordering the BSRs by
				// the location of their BOFRecords, and then knowing that
				// we
				// process BOFRecords in byte offset order
				eventSheetIndex++;
				// No cell of this sheet is read yet.
				lastRowNumber = -1;
				lastColumnNumber = -1;
				// Built once, on the first worksheet BOF; the BoundSheetRecords sit in the
				// workbook globals, which come before any sheet's BOF.
				if (orderedBSRs == null) {
					orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
				}
				logger.info("BOFRecord> Type = TYPE_WORKSHEET, eventSheetIndex = " + eventSheetIndex + ", sheet name = ["
						+ orderedBSRs[eventSheetIndex].getSheetname() + "]");

				// If excel sheet index is below than load start sheet index
				if (eventSheetIndex < loadStartSheetIndex) {
					logger.info("BOFRecord> below load start sheet index, sheet index = " + eventSheetIndex);
					break;
				}
				// If excel sheet index is above load end sheet index
				if (eventSheetIndex > loadEndSheetIndex) {
					logger.info("BOFRecord> above load end sheet index, sheet index = " + eventSheetIndex);
					return;
				}

			}
			break;

		case SSTRecord.sid:
			logger.info("SSTRecord>");
			sstRecord = (SSTRecord) record;
			break;

		case BlankRecord.sid:
			BlankRecord brec = (BlankRecord) record;

			thisRow = brec.getRow();
			thisColumn = brec.getColumn();
			break;
		case BoolErrRecord.sid:
			BoolErrRecord berec = (BoolErrRecord) record;

			thisRow = berec.getRow();
			thisColumn = berec.getColumn();
			// A boolean is written as TRUE or FALSE; an error cell stays empty.
			if (berec.isBoolean()) {
				thisStr = berec.getBooleanValue() ? "TRUE" : "FALSE";
			}

			logger.info("BoolErrRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			break;

		case FormulaRecord.sid:
			FormulaRecord frec = (FormulaRecord) record;

			thisRow = frec.getRow();
			thisColumn = frec.getColumn();

			// When false, formulas are written as their text from the parsed tokens instead of
			// their cached result.
			if (outputFormulaValues) {
				if (Double.isNaN(frec.getValue())) {
					// Formula result is a string
					// This is stored in the next record
					outputNextStringRecord = true;
					nextRow = frec.getRow();
					nextColumn = frec.getColumn();
				} else {
					thisStr = formatListener.formatNumberDateCell(frec);

					logger.info("FormulaRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
				}
			} else {
				thisStr = HSSFFormulaParser.toFormulaString(stubWorkbook, frec.getParsedExpression());

				logger.info("FormulaRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			}
			break;
		case StringRecord.sid:
			// Only the StringRecord right after a NaN formula is used; clearing the flag makes any
			// later StringRecord fall through with no position.
			if (outputNextStringRecord) {
				// String for formula
				StringRecord srec = (StringRecord) record;
				thisStr = srec.getString();
				thisRow = nextRow;
				thisColumn = nextColumn;
				outputNextStringRecord = false;
				logger.info("StringRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			}
			break;

		case LabelRecord.sid:
			LabelRecord lrec = (LabelRecord) record;

			thisRow = lrec.getRow();
			thisColumn = lrec.getColumn();
			thisStr = lrec.getValue();

			logger.info("LabelRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);

			break;
		case LabelSSTRecord.sid:
			LabelSSTRecord lsrec = (LabelSSTRecord) record;

			thisRow = lsrec.getRow();
			thisColumn = lsrec.getColumn();
			// A label met before the SST is stored with this placeholder text as its value.
			if (sstRecord == null) {
				thisStr = "(No SST Record, can't identify string)";
			} else {
				thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
			}
			break;
		case NoteRecord.sid:
			NoteRecord nrec = (NoteRecord) record;
			thisRow = nrec.getRow();
			thisColumn = nrec.getColumn();

			logger.info("NoteRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			// A comment is not a cell value: keep the value already stored for this cell.
			thisRow = -1;
			break;
		case NumberRecord.sid:
			NumberRecord numrec = (NumberRecord) record;

			thisRow = numrec.getRow();
			thisColumn = numrec.getColumn();
			thisStr = formatListener.formatNumberDateCell(numrec);

			logger.info("NumberRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			break;

		// Unsorted Sparse Data - RK Values
		// When a record contains a property or any other value that is effectively a number,
		// for example a pixel measurement with 1/20ths of a point, the value may be stored in an RK value.
		// These are effectively small floating point values. A compressed form of the floating point value,
		// which can contain either a floating point or integer value.
		case RKRecord.sid:
			// The number is not read here; thisStr stays empty, so the cell is written as an empty
			// string, as for blank and error cells.
			RKRecord rkrec = (RKRecord) record;
			thisRow = rkrec.getRow();
			thisColumn = rkrec.getColumn();

			logger.info("RKRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			break;

		case RowRecord.sid:
			break;

		default:
			break;
		}

		// Handle end of row
		if (thisRow != -1 && thisRow != lastRowNumber) {
			lastColumnNumber = -1;
		}
		// Remember the last cell read in this sheet
		if (record instanceof CellValueRecordInterface) {
			lastRowNumber = thisRow;
			lastColumnNumber = thisColumn;
		}

		// Handle missing column
		if (record instanceof MissingCellDummyRecord) {
			MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
			thisRow = mc.getRow();
			thisColumn = mc.getColumn();
			thisStr = "";
			logger.info("MissingCellDummyRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			// A comment makes POI report the cells before it in its row as missing after they were
			// read: keep their values.
			if (thisRow < lastRowNumber || (thisRow == lastRowNumber && thisColumn <= lastColumnNumber)) {
				return;
			}
		}

		// Records that carry no cell position (BOF, SST, row records, a StringRecord not following
		// a string formula) end here, with nothing written.
		if (thisRow < 0) {
			return;
		}
		if (thisColumn < 0) {
			return;
		}

		// Progress log once every 5000 rows, at rows 5001, 10001 and so on.
		if (thisRow > 5000) {
			if (thisRow % 5000 == 1) {
				logger.info("thisRow = " + thisRow);
			}
		}

		// If excel sheet index is outside the load sheet index range
		if (eventSheetIndex < loadStartSheetIndex || eventSheetIndex > loadEndSheetIndex) {
			logger.info("BOFRecord> below/above excel sheet index = " + eventSheetIndex);
			return;
		}

		// If row index value is below than excel load start row index
		if (thisRow < loadStartRowIndex) {
			return;
		}

		// If column index value is below than excel load start column index
		if (thisColumn < loadStartColumnIndex) {
			return;
		}

		// The offset only moves on the first in-range cell of a new sheet, so sheets with no cell
		// past the start row and column add nothing.
		if (eventPrevSheetIndex != eventSheetIndex) {
			if (eventPrevSheetIndex > -1) {
				// The last data-set row already includes the earlier offset: if the previous
				// loaded sheet's last cell went to data-set row 9, the offset becomes 10 and the
				// next sheet's first loaded row lands at row 10.
				prevExcelLoadRecordSum = currentDataSetRowIndex + 1;
			}
			eventPrevSheetIndex = eventSheetIndex;
		}

		// Rows of later sheets are appended after the rows already loaded from earlier sheets
		currentDataSetRowIndex = thisRow - loadStartRowIndex + prevExcelLoadRecordSum;
		// Example: with loadStartColumnIndex 2, sheet column 5 becomes data-set column 3.
		currentDataSetColumnIndex = thisColumn - loadStartColumnIndex;

		// Set xDataSet5 string value
		try {
			// A failed write is printed and skipped; the remaining records are still processed.
			xDataSet5.setData(dataSetName, currentDataSetColumnIndex, currentDataSetRowIndex, thisStr);
		} catch (XDataException e) {
			System.out.println("endRow> Exception Msg = " + e.getMessage());
			e.printStackTrace();
		}

		currentSheetRowIndex = thisRow;
		currentSheetColumnIndex = thisColumn;

		if (record instanceof LastCellOfRowDummyRecord) {

			// End of row, set xDataSet5 ("") value
			LastCellOfRowDummyRecord lc = (LastCellOfRowDummyRecord) record;
			logger.info("LastCellOfRowDummyRecord> thisRow = " + lc.getRow() + ", thisColumn = " + lc.getLastColumnNumber());

			for (sheetColumnIndex = currentSheetColumnIndex + 1; sheetColumnIndex < dataSetColumnCount; sheetColumnIndex++) {

				dataSetColumnIndex = sheetColumnIndex - loadStartColumnIndex;

				if (dataSetColumnIndex >= 0) {
					// Set xDataSet5 ("") value
					try {
						xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
					} catch (XDataException e) {
						System.out.println("endRow> Exception Msg = " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
			lastColumnNumber = -1;
		}

	}
}
