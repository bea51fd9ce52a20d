package jalrovex.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

public class XLS2XDATASET3 implements HSSFListener
{

	// Data Set Value
	private XDataSet5 xDataSet5 = null;
	private int         loadStartSheetIndex           = 0;
	private int         loadEndSheetIndex             = 0;
	private int         loadStartRowIndex             = 0;
	private int         loadStartColumnIndex          = 0;
	private int         dataSetColumnCount            = 0;
	private String      fileAbsolutePath              = "";
	private String      dataSetName                   = "";
	private int         currentSheetRowIndex          = -1;
	private int         currentSheetColumnIndex       = -1;
	
	/**
	 * This starts at -1, so the first worksheet BOF makes it 0.
	 */
	private int         eventSheetIndex               = -1;
	/**
	 * A value of -1 means that no sheet has yet stored a cell in the data set.
	 */
	private int         eventPrevSheetIndex           = -1;
	/**
	 * This holds the data-set row offset for the current sheet, and it is the sum of the row
	 * counts of earlier loaded sheets.
	 */
	private int         prevExcelLoadRecordSum        =  0; 
	private int         currentDataSetRowIndex        =  0; 
	private int         currentDataSetColumnIndex     =  0;
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	private POIFSFileSystem fs;
	private int lastRowNumber;
	private int lastColumnNumber;

	/** Should we output the formula, or the value it has? */
	private boolean outputFormulaValues = true;

	/** For parsing Formulas */
	private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;

	//excel2003工作薄
	private HSSFWorkbook stubWorkbook;
	
	//excel2007工作薄
	private SXSSFWorkbook      sxssWorkbook;
	private Sheet              sxssSheet            = null;
	private Row                sxssRow              = null;
	private Cell               sxssCell             = null;
	
	// Records we pick up as we process
	private SSTRecord sstRecord;
	private FormatTrackingHSSFListener formatListener;

	// Table index lookup
	private BoundSheetRecord[] orderedBSRs;
	private List<BoundSheetRecord> boundSheetRecords = new ArrayList<>();

	// For handling formulas with string results
	private int nextRow;
	private int nextColumn;
	private boolean outputNextStringRecord;

	private HSSFWorkbook workbook = null;
	


    /**
     * CONSTRUCTOR
     *
     */
	public XLS2XDATASET3(XDataSet5 xDataSet5,String dataSetName,int dataSetColumnCount,String fileAbsolutePath,int loadStartSheetIndex,int loadEndSheetIndex,int loadStartRowIndex,int loadStartColumnIndex)
    {
    	super();
    	
    	this.xDataSet5             =  xDataSet5;
    	this.dataSetName            =  dataSetName;
    	this.dataSetColumnCount     =  dataSetColumnCount;
    	this.fileAbsolutePath       =  fileAbsolutePath;
    	this.loadStartSheetIndex    =  loadStartSheetIndex;
    	this.loadEndSheetIndex      =  loadEndSheetIndex;
    	this.loadStartRowIndex      =  loadStartRowIndex;
    	this.loadStartColumnIndex   =  loadStartColumnIndex;
    }
    
	/**
	 * Reads the xls file into the data set and writes a copy as .xlsx next to it.
	 * @throws IOException
	 * @throws XDataException 
	 * 
	 */
	public void process(String excelPassword) throws IOException, XDataException
	{
		FileInputStream  fis = null;
		FileOutputStream fileOut = null;
		
		logger.info("dataSetName = [" + dataSetName + "]");
		logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
		logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");
		logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
		logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
		logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
		logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");

		File xlsFile = new File(this.fileAbsolutePath);
		if (!xlsFile.exists())
		{
			logger.error("Not found or not a file: " + xlsFile.getPath());
			// A missing file is only logged, and the method returns without an exception.
			return;
		}
		logger.info("xlsFile file is exist");
		
		// The password must not be null. An empty password leaves the key unset. The key is set
		// before the file system is opened so that decryption can use it.
		if (excelPassword.length() != 0)
		{
			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);	 
		}
		
		fis = new FileInputStream(this.fileAbsolutePath);
		fs = new POIFSFileSystem(fis);
		logger.info("Success to create POIFSFileSystem");

		try
		{
			workbook = new HSSFWorkbook(fs, true);
			logger.debug("Success Make HSSFFormulaEvaluator ");

			// Only 100 rows stay in memory. Older rows are flushed to temporary files, which are
			// gzipped.
			sxssWorkbook = new SXSSFWorkbook(100);
	        sxssWorkbook.setCompressTempFiles(true);       //temp files will be gzipped
			logger.info("Success to create SXSSFWorkbook");
			
			processFile();
			
			// The output path is the input path with ".xlsx" appended, so "a.xls" becomes
			// "a.xls.xlsx".
			fileOut = new FileOutputStream(this.fileAbsolutePath + ".xlsx");
	        sxssWorkbook.write(fileOut);
	        
	        sxssWorkbook.close();

			
			logger.info("Success to close workbook");
		}
		catch (Exception e)
		{
			// Failures are logged and rethrown to the caller.
			logger.error("loadExcelToXDataSet", e);
			throw e;
		}
		finally
		{
			// The password is set on the thread: clear it so later reads and writes on this
			// thread don't use it. The copy's stream is closed and dispose removes the temporary
			// files left by the streaming workbook, on success and on failure alike.
			Biff8EncryptionKey.setCurrentUserPassword(null);
			if (fileOut != null)
			{
				fileOut.close();
			}
			if (sxssWorkbook != null)
			{
				sxssWorkbook.dispose();
			}
		}

		logger.info("Success to process excel file");

	}

	/**
	 * 
	 * @throws IOException
	 */
	public void processFile() throws IOException
	{
		// Records flow from the factory into the format tracker, then into the missing-record
		// listener, which adds dummy records for gaps and row ends, and then into processRecord.
		MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
		logger.info("Success to create MissingRecordAwareHSSFListener");
		formatListener = new FormatTrackingHSSFListener(listener);
		logger.info("Success to create FormatTrackingHSSFListener");

		HSSFEventFactory factory = new HSSFEventFactory();
		logger.info("Success to create HSSFEventFactory");
		
		// construct out HSSFRequest object
		HSSFRequest request = new HSSFRequest();
		logger.info("Success to create HSSFRequest");
		
		if (outputFormulaValues)
		{
			request.addListenerForAllRecords(formatListener);
			logger.info("Success to addListenerForAllRecords, outputFormulaValues = " + outputFormulaValues);
		}
		else
		{
			workbookBuildingListener = new EventWorkbookBuilder.SheetRecordCollectingListener(formatListener);
			request.addListenerForAllRecords(workbookBuildingListener);
			logger.info("Success to addListenerForAllRecords(SheetRecordCollectingListener), outputFormulaValues = " + outputFormulaValues);
		}

		factory.processWorkbookEvents(request, fs);
		logger.info("Success to processWorkbookEvents");
		

		
	}


	//HSSFListener Interface
	/** 
	 * This method listens for incoming records and handles them as required.
	 * @param record The record that was found while reading.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void processRecord(Record record)
	{
		// The value -1 means the record gives no cell position.
		int thisRow = -1;
		int thisColumn = -1;
		String thisStr = "";
		int sheetColumnIndex = -1;
		int dataSetColumnIndex = 0;
		
		switch (record.getSid())
		{
    	case BOFRecord.sid:
    		BOFRecord br = (BOFRecord) record;
    		if (br.getType() == BOFRecord.TYPE_WORKSHEET)
    		{
    			if (workbookBuildingListener != null && stubWorkbook == null)
    			{
    				stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
    				logger.info("BOFRecord> Type = TYPE_WORKSHEET, getStubHSSFWorkbook");
    			}

    			// Advance to the next worksheet
    			eventSheetIndex++;
    			// No cell of this sheet is read yet.
    			lastRowNumber = -1;
    			lastColumnNumber = -1;
    			
    			// Works by ordering the BSRs by the location of
    			//  their BOFRecords, and then knowing that we
    			//  process BOFRecords in byte offset order
    			if (orderedBSRs == null)
    			{
    				// This is built once, at the first worksheet BOF, so every BoundSheetRecord
    				// must already have arrived in the workbook globals before any sheet starts.
    				orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
    			}

    			logger.info("BOFRecord> Type = TYPE_WORKSHEET, eventSheetIndex = " + eventSheetIndex + ", sheet name = [" + orderedBSRs[eventSheetIndex].getSheetname() + "]");
    			
    			// A sheet is created in the copy for every worksheet, including those outside the
    			// load range, because this runs before the range checks.
    			sxssSheet = sxssWorkbook.createSheet( orderedBSRs[eventSheetIndex].getSheetname() );
    			logger.info("Success to create sheet");

 				if (eventSheetIndex < loadStartSheetIndex)
    			{
					logger.info("BOFRecord> below load start sheet index, sheet index = " + eventSheetIndex);
    				break;
    			}
    			if (eventSheetIndex > loadEndSheetIndex)
    			{
    				logger.info("BOFRecord> above load end sheet index, sheet index = " + eventSheetIndex);
    				return;
    			}
    		}
    		break;

    	case SSTRecord.sid:
			logger.info("SSTRecord>");
			sstRecord = (SSTRecord) record;
			break;

		case RowRecord.sid:
			RowRecord rowrec = (RowRecord) record;
			// The cell handlers below look up their row by number, so each cell's row must have
			// been created here first.
			sxssRow = sxssSheet.createRow(rowrec.getRowNumber());

			break;

		case NumberRecord.sid:
			NumberRecord numrec = (NumberRecord) record;
			thisRow    = numrec.getRow();
			thisColumn = numrec.getColumn();
			// The data set receives the text formatted by the cell's number or date format, while
			// the copy receives the raw double.
			thisStr    = formatListener.formatNumberDateCell(numrec);
			sxssCell = sxssSheet.getRow(thisRow).createCell(thisColumn);
			sxssCell.setCellType(Cell.CELL_TYPE_NUMERIC);
			sxssCell.setCellValue(numrec.getValue());

			logger.info("NumberRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			break;

		case FormulaRecord.sid:
			FormulaRecord frec = (FormulaRecord) record;
			thisRow = frec.getRow();
			thisColumn = frec.getColumn();
			if (outputFormulaValues)
			{
				if (Double.isNaN(frec.getValue()))
				{
					// Formula result is a string
					// This is stored in the next record
					outputNextStringRecord = true;
					// The StringRecord that follows carries no row or column, so the formula's
					// position is kept for it.
					nextRow = frec.getRow();
					nextColumn = frec.getColumn();
				}
				else
				{
				sxssCell = sxssSheet.getRow(thisRow).createCell(thisColumn);
				sxssCell.setCellType(CellType.FORMULA);
				thisStr = formatListener.formatNumberDateCell(frec);
				sxssCell.setCellFormula(HSSFFormulaParser.toFormulaString(workbook,frec.getParsedExpression()));  // 수식필드
				sxssCell.setCellValue(frec.getValue());  // 수식필드
				}
			}
			else
			{
				thisStr = HSSFFormulaParser.toFormulaString(stubWorkbook, frec.getParsedExpression());
				logger.info("FormulaRecord2> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			}
			break;

		case StringRecord.sid:
			if (outputNextStringRecord)
			{
				// String for formula
				StringRecord srec = (StringRecord) record;
				thisStr = srec.getString();
				thisRow = nextRow;
				thisColumn = nextColumn;
				sxssCell = sxssSheet.getRow(thisRow).createCell(thisColumn);
				sxssCell.setCellType(Cell.CELL_TYPE_STRING);
				sxssCell.setCellValue(thisStr);  // 수식필드

				outputNextStringRecord = false;
				logger.info("StringRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			}
			break;
			
		case LabelRecord.sid:
			LabelRecord lrec = (LabelRecord) record;
            //처리할 행의순번
            thisRow = lrec.getRow();
            //처리할 열의순번
            thisColumn = lrec.getColumn();
            //처리할 문자열
            thisStr = lrec.getValue();
			sxssCell = sxssSheet.getRow(thisRow).createCell(thisColumn);
			sxssCell.setCellType(Cell.CELL_TYPE_STRING);
			sxssCell.setCellValue(thisStr);

			logger.info("LabelRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn + ", thisStr = " + thisStr);
			break;

		case LabelSSTRecord.sid:
			LabelSSTRecord lsrec = (LabelSSTRecord) record;
			thisRow = lsrec.getRow();
			thisColumn = lsrec.getColumn();
			if (sstRecord == null)
			{
				// Without an SST, this placeholder text is stored in place of the cell's string.
				thisStr = "(No SST Record, can't identify string)";
			}
			else
			{
				thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
			}
			sxssCell = sxssSheet.getRow(thisRow).createCell(thisColumn);
			sxssCell.setCellValue(thisStr);

			break;
			
		case BlankRecord.sid:
			BlankRecord brec = (BlankRecord) record;
			
			thisRow = brec.getRow();
			thisColumn = brec.getColumn();
			break;

		// A boolean goes to the data set as TRUE or FALSE and to the copy as a boolean cell; an
		// error cell gives an empty string and no cell in the copy.
		case BoolErrRecord.sid:
			BoolErrRecord berec = (BoolErrRecord) record;
			
			thisRow = berec.getRow();
			thisColumn = berec.getColumn();
			if (berec.isBoolean())
			{
				thisStr = berec.getBooleanValue() ? "TRUE" : "FALSE";
				sxssSheet.getRow(thisRow).createCell(thisColumn).setCellValue(berec.getBooleanValue());
			}

			logger.info("BoolErrRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			break;

		case RKRecord.sid:
			RKRecord rkrec = (RKRecord) record;

			thisRow = rkrec.getRow();
			thisColumn = rkrec.getColumn();
			
			logger.info("RKRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			break;

		case NoteRecord.sid:
			NoteRecord nrec = (NoteRecord) record;

			thisRow = nrec.getRow();
			thisColumn = nrec.getColumn();

			logger.info("NoteRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			// A comment is not a cell value: keep the value already stored for this cell.
			thisRow = -1;
			break;

		case BoundSheetRecord.sid:
			logger.info("BoundSheetRecord> ");
			boundSheetRecords.add((BoundSheetRecord) record);
			break;

		default:
			break;
		
		} //-- switch
		
		
		
		if (thisRow != -1 && thisRow != lastRowNumber)
		{
			lastColumnNumber = -1;
		}
		// Remember the last cell read in this sheet
		if (record instanceof CellValueRecordInterface)
		{
			lastRowNumber = thisRow;
			lastColumnNumber = thisColumn;
		}
		
		/*********************************************************************
		 * Empty Cell 은 이곳으로....
		 */
		if (record instanceof MissingCellDummyRecord)
		{
			// A gap in the sheet is stored in the data set as an empty string.
			MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
			thisRow = mc.getRow();
			thisColumn = mc.getColumn();
			thisStr = "";
			logger.info("MissingCellDummyRecord> thisRow = " + thisRow + ", thisColumn = " + thisColumn);
			// A comment makes POI report the cells before it in its row as missing after they were
			// read: keep their values.
			if (thisRow < lastRowNumber || (thisRow == lastRowNumber && thisColumn <= lastColumnNumber))
			{
				return;
			}
		}

		// Records without a cell position stop here, such as BOF, SST, Row and BoundSheet records,
		// and a formula whose string result is still pending.
		if (thisRow < 0)
		{
			return;
		}
		if (thisColumn < 0)
		{
			return;
		}

		// This logs progress once every 5000 rows after row 5000, for example at rows 5001 and
		// 10001.
		if (thisRow > 5000 && thisRow % 5000 == 1)
		{
			logger.info("thisRow = " + thisRow);
		}
		
		if (eventSheetIndex < loadStartSheetIndex || eventSheetIndex > loadEndSheetIndex)
		{
			logger.info("BOFRecord> below/above excel sheet index = " + eventSheetIndex);
			return;
		}
		if(thisRow < loadStartRowIndex)
		{
			return;
		}
		if(thisColumn < loadStartColumnIndex)
		{
			return;
		}

		// Excel 자료를 DataSet 에 입력시작
		if (eventPrevSheetIndex != eventSheetIndex)
		{
			// This test skips the first sheet that is loaded, because no rows precede it.
			if (eventPrevSheetIndex > -1)
			{
				// When the load moves to a new sheet, the sum becomes the previous sheet's last
				// data-set row plus one, so sheets stack one after another in the data set. For
				// example, with loadStartRowIndex 2 and the first sheet's last stored cell on row
				// 11, the last data-set row is 9, so the sum becomes 10 and the next sheet's row 2
				// lands on data-set row 10.
				prevExcelLoadRecordSum = currentDataSetRowIndex + 1; 
			}
			eventPrevSheetIndex = eventSheetIndex;
		}
		
		// Example: thisRow 7, loadStartRowIndex 2 and a running sum of 10 give data-set row 15.
		currentDataSetRowIndex = ((thisRow - loadStartRowIndex) + prevExcelLoadRecordSum); 
		// Example: loadStartColumnIndex 1 and sheet column 3 give data-set column 2.
		currentDataSetColumnIndex = thisColumn - loadStartColumnIndex; 
		
		try
		{
			// Load the cell value into the data set
			xDataSet5.setData(dataSetName, currentDataSetColumnIndex, currentDataSetRowIndex, thisStr); 
		}
		catch (XDataException e)
		{
			// A failed write is printed and then skipped, and the remaining records are still
			// processed.
			System.out.println("endRow> Exception Msg = " + e.getMessage());
			e.printStackTrace();
		}

		currentSheetRowIndex = thisRow;
		currentSheetColumnIndex = thisColumn;

		if (record instanceof LastCellOfRowDummyRecord)
		{
			// End of row
			LastCellOfRowDummyRecord lc = (LastCellOfRowDummyRecord) record;

			logger.info("LastCellOfRowDummyRecord> thisRow = " + lc.getRow() + ", thisColumn = " + lc.getLastColumnNumber());

            for (sheetColumnIndex = currentSheetColumnIndex + 1; sheetColumnIndex < dataSetColumnCount; sheetColumnIndex++)
			{
				dataSetColumnIndex = sheetColumnIndex - loadStartColumnIndex;
				// Sheet columns before loadStartColumnIndex map to negative indices and are
				// skipped.
				if (dataSetColumnIndex >= 0)
				{
					try
					{
						xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, ""); 
					}
					catch (XDataException e)
					{
						System.out.println("endRow> Exception Msg = " + e.getMessage());
						e.printStackTrace();
					}
				}
			} 

			lastColumnNumber = -1;
		}

	} //--processRecord


}
