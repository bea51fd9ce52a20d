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
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

public class XLSX2XDATASET
{	
	private OPCPackage xlsxPackage = null;	// .xlsx 파일을 다루기 위한 POI 객체

	private XDataSet5 xDataSet5 = null;
	
	/**
	 * Start and end sheet indexes are both inclusive. With 0 and 2, the first three sheets are
	 * loaded.
	 */
	private int loadStartSheetIndex = 0;	// 읽기 시작할 Sheet의 Zero-based 인덱스
	private int loadEndSheetIndex = 0;	 	// 읽기 종료할 Sheet의 Zero-based 인덱스
	
	/**
	 * Applies to each loaded sheet separately, so the header rows are skipped on every sheet.
	 */
	private int loadStartRowIndex = 0;										// 읽기 시작할 Row의 Zero-based 인덱스(Column Label Row 를 읽지 않기 위해)
	
	private int loadStartColumnIndex = 0;										// 읽기 시작할 Column의 Zero-based 인덱스
	
	private int dataSetColumnCount = 0;										// XDataSet 의 Column 개수
	/**
	 * Shared by every sheet handler, so rows from all loaded sheets are appended one after another
	 * into the same data set. -1 means no row is written yet, so the first data row gets index 0.
	 */
	private int currentDataSetRowIndex = -1;
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	private String fileAbsolutePath = "";
	private String dataSetName = "";
	
	/**
	 * xlsx 파일을 다루는 XLSX2XDATASET 생성자
	 * @param xDataSet5 데이터를 저장할 XDataSet5
	 * @param dataSetName 저장 대상 DataSet 이름
	 * @param dataSetColumnCount XDataSet 의 Column 개수
	 * @param fileAbsolutePath 읽으려는 .xlsx 파일의 절대 경로
	 * @param loadStartSheetIndex
	 * @param loadEndSheetIndex
	 * @param loadStartRowIndex
	 * @param loadStartColumnIndex
	 */
	public XLSX2XDATASET(XDataSet5 xDataSet5, String dataSetName, int dataSetColumnCount, 
						String fileAbsolutePath, int loadStartSheetIndex, int loadEndSheetIndex, int loadStartRowIndex, int loadStartColumnIndex
			)
	{
		this.xDataSet5 = xDataSet5;
		this.dataSetName = dataSetName;
		this.dataSetColumnCount = dataSetColumnCount;
		this.fileAbsolutePath = fileAbsolutePath;
		
		this.loadStartSheetIndex = loadStartSheetIndex;
		this.loadEndSheetIndex = loadEndSheetIndex;
		
		this.loadStartRowIndex = loadStartRowIndex;
		this.loadStartColumnIndex = loadStartColumnIndex;
		
	}
	
	/**
	 * excelPassword must not be null, and an empty string opens the file without decryption. A
	 * missing file is only logged, and the method returns with nothing loaded.
	 */
	public void process(String excelPassword) throws Exception 
	{
        try 
        {
        	logger.info("dataSetName = [" + dataSetName + "]");
        	logger.info("dataSetColumnCount = [" + dataSetColumnCount + "]");
        	logger.info("fileAbsolutePath = [" + fileAbsolutePath + "]");
        	
        	logger.info("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
        	logger.info("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
        	
        	logger.info("loadStartRowIndex = [" + loadStartRowIndex + "]");
        	logger.info("loadStartColumnIndex = [" + loadStartColumnIndex + "]");
        	
			File xlsxFile = new File(fileAbsolutePath);
			
			if( xlsxFile.exists() == false )
			{
				logger.error("Not found or not a file: " + xlsxFile.getPath());
				return; 				
			}
			
			logger.info("xlsx file is exist");
        	
			// 사용자가 암호를 입력한 경우
			if(excelPassword.length() != 0)
			{
				setDncryptionXlsx(xlsxFile, excelPassword);
			}
			else
			{
				try 
				{
					// Opened read-only, so closing the package in finally writes nothing back to
					// the file.
					xlsxPackage = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
				} 
				catch (Exception e) 
				{
					logger.error("loadExcelToXDataSet e = " + e.getMessage());

				    throw new RuntimeException("Can't open the specified file");
				}
				
				
			}
			
			logger.info("OPCPackage open success");
			
	    	// Process the sheets
            processFile();
		} 
        catch (Exception ex) 
        {
        	logger.error("loadExcelToXDataSet ex = " + ex.getMessage());
        	
        	// Callers receive only the message text. The original exception type and stack trace
        	// are not passed on.
        	throw new Exception(ex.getMessage());
		} 
        finally 
        {
        	if (xlsxPackage != null) 
        	{
                try 
                {
                	xlsxPackage.close();
                	
                	logger.info("OPCPackage close success");
                } 
                catch (IOException ignore) {
                	logger.error("setDncryptionXlsx - xlsxPackage = " + ignore);
                }
            }
        }
       
	}
	
	/**
	 * An encrypted .xlsx is stored inside an OLE2 container, so it is read with POIFSFileSystem.
	 * An ordinary unencrypted .xlsx is a zip and does not parse here, so a password must be given
	 * only for files saved with one.
	 */
	public void setDncryptionXlsx(File xlsxFile, String excelPassword) throws Exception
	{
		InputStream  dataStream = null;
		FileInputStream fin = null;
		POIFSFileSystem poifs = null;
		EncryptionInfo encryptionInfo = null;
		Decryptor decryptor = null;
		
		try 
		{
			fin = new FileInputStream(xlsxFile);
			poifs = new POIFSFileSystem(fin);
			
			encryptionInfo = new EncryptionInfo(poifs);
			decryptor = Decryptor.getInstance(encryptionInfo);
			
			// password verify
			if(!decryptor.verifyPassword(excelPassword)) 
			{
			    // Reached on a wrong password. The data stream is requested only after
			    // verification succeeds.
			    throw new RuntimeException("Unable to process: document is encrypted");
			}
			
			  try 
			  {
				   dataStream = decryptor.getDataStream(poifs);
			  } 
			  catch (Exception e) 
			  {
				  logger.error("setDncryptionXlsx - e = " + e.getMessage());
				   throw new RuntimeException("Unable to process encrypted document", e);
			  }
			         
			  // The streams are closed in finally when this method exits, after the package has
			  // been opened from the decrypted stream.
			  xlsxPackage = OPCPackage.open(dataStream);

		} 
		catch (Exception ex) 
		{			
			logger.error("setDncryptionXlsx - ex = " + ex.getMessage());

			throw new Exception(ex.getMessage());
		}		
		finally 
		{
            if (dataStream != null) 
            {
                try 
                {
                	dataStream.close();
                } 
                catch (IOException ignore) 
                {
                	logger.error("setDncryptionXlsx - dataStream = " + ignore);
                }
            }
            
            if (fin != null) 
            {
                try 
                {
                    fin.close();
                } 
                catch (IOException ignore) 
                {
                	logger.error("setDncryptionXlsx - fin = " + ignore);
                }
            }
            
            if (poifs != null) 
            {
                try 
                {
                    poifs.close();
                } 
                catch (IOException ignore) 
                {
                	logger.error("setDncryptionXlsx - poifs = " + ignore);
                }
            }
		}
	}
	
	/**
	 * Process an Excel file
	 */
	public void processFile() throws IOException, OpenXML4JException, ParserConfigurationException, SAXException 
	{
		// The type of the data value is indicated by an attribute on the cell.
		// The value is usually in a "v" element within the cell.
		ReadOnlySharedStringsTable strings = new ReadOnlySharedStringsTable(this.xlsxPackage);
		XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
		StylesTable styles = xssfReader.getStylesTable();
		
		int sheetIndex = 0;
		InputStream sheetInputStream;
		// sheetIndex counts every sheet in workbook order, skipped ones included, so it matches
		// the zero-based load indexes.
		XSSFReader.SheetIterator sheetIter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
		while(sheetIter.hasNext()) 
		{
			sheetInputStream = sheetIter.next();
			
			///////////////////////////////////////////////////////////////////
			String sheetName = sheetIter.getSheetName();
			logger.info("Sheet Index = " + sheetIndex + ", Sheet Name = [" + sheetName + "]");
			
			// 시트 Index Check
			if( sheetIndex < loadStartSheetIndex )
			{
				logger.info("below load start sheet index, sheet index = " + sheetIndex);
				
				// A skipped sheet still has its stream closed before moving on.
				sheetInputStream.close();
				sheetIndex++;
				
				continue;
			}
			else if( sheetIndex > loadEndSheetIndex )
			{
				logger.info("above load end sheet index, sheet index = " + sheetIndex);
				
				// Sheets come in order, so once the end index is passed no later sheet can
				// qualify.
				sheetInputStream.close();
				break;
			}
			///////////////////////////////////////////////////////////////////////
			
			processSheet(styles, strings, new SheetToXDATASET(), sheetInputStream);

			sheetInputStream.close();
			
			logger.info("success to close sheet input stream, sheet index = " + sheetIndex);

			sheetIndex++;
		}
	}

	public void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings, XSSFSheetXMLHandler.SheetContentsHandler sheetHandler, InputStream sheetInputStream) throws IOException, ParserConfigurationException, SAXException 
	{
		DataFormatter formatter = null;
		InputSource sheetSource = null;
		XMLReader sheetParser = null;
		
		try
		{
			formatter = new CustomDataFormatter();
			sheetSource = new InputSource(sheetInputStream);
			logger.info("success to create sheet source");
			
			sheetParser = SAXHelper.newXMLReader();
			logger.info("success to create sheet xml parser");
			
			// The null comments table means cell() always receives a null comment. False delivers
			// cached formula results instead of formula text.
			ContentHandler handler = new XSSFSheetXMLHandler(styles, null, strings, sheetHandler, formatter, false);
			logger.info("success to create sheet xml parser event handler");
			
			sheetParser.setContentHandler(handler);
			logger.info("success to set sheet xml parser event handler");
			
			sheetParser.parse(sheetSource);
			logger.info("success to parse sheet xml document");
		} 
		catch (ParserConfigurationException e) 
		{
			// A parser configuration failure is logged and not rethrown, so that sheet adds no
			// rows and loading continues.
			logger.error("processSheet> SAX parser appears to be broken - " + e.getMessage(), e);
		}
	}
	

	private class CustomDataFormatter extends DataFormatter 
	{
		public String formatRawCellContents(double value, int formatIndex,	String formatString, boolean use1904Windowing) 
		{
			if (DateUtil.isADateFormat(formatIndex, formatString)) 
			{
				logger.debug("CustomDataFormatter : " + formatIndex + " : " + formatString + " : " + value);

				if (DateUtil.isValidExcelDate(value)) 
				{
					Date d = DateUtil.getJavaDate(value, use1904Windowing);

					try 
					{
						return new SimpleDateFormat("yyyyMMdd").format(d);
					} 
					catch (Exception e) 
					{
						logger.debug("Bad date value in Excel: " + d, e);
					}
				}
			}

			//숫자는 소수점 5자리까지 표시
			return (new DecimalFormat("##0.#####")).format(value);
		}
	}
	
	/**
	 * 워크시트의 Row/Cell 이벤트를 받아 XDataSet5 에 데이터를 채운다.
	 */
	private class SheetToXDATASET implements XSSFSheetXMLHandler.SheetContentsHandler 
	{	
		private boolean firstCellOfRow = false;				// 새로운 Row의 첫 번째 Cell인지 여부
		
		private int currentSheetRowIndex = -1;				// 현재 처리중인 워크시트의 Row Index
		private int currentSheetColumnIndex = -1;			// 현재 처리중인 워크시트의 Column Index
		
		private int eventSheetRowIndex = -1;
		
		private int currentDataSetColumnIndex = 0;
		
		@Override
		public void startRow(int rowNum) 
		{
			// Kept even for skipped rows so cell() can tell whether its row is loaded.
			// currentSheetRowIndex is updated only for loaded rows.
			this.eventSheetRowIndex = rowNum;
			
			// Ten Thousands Check
			if( rowNum % 10000 == 1 )
			{
				logger.debug("rowNum = " + rowNum);
			}

			// 로딩 시작 row 가 아닌 경우 체크한다.
			// 사용자가 2번째 row(null data row)부터 읽도록 처리한 경우
			if( rowNum < loadStartRowIndex)
			{
				logger.info("below load start sheet row index, sheet row index = " + rowNum);
				
				return;
			}
			
			try
			{
				// The sheet XML omits empty rows, so any gap since the last loaded row is filled
				// with blank data set rows. Example: with loadStartRowIndex 1 and the first loaded
				// row at 4, sheet rows 1 to 3 become three blank rows and row 4 becomes the
				// fourth.
				for( int rowIndex = currentSheetRowIndex+1; rowIndex < rowNum; rowIndex++)
				{
					// 로딩 시작 row 부터 >=  (데이터가 시작되는 row)
					if( rowIndex - loadStartRowIndex >= 0 )
					{
						currentDataSetRowIndex++;
						
						logger.info("set dummy row data, dataset row index = " + currentDataSetRowIndex);
						
						// 빠진 Row 의 모든 Column 을 빈 값으로 채운다.
						for( int dataSetColumnIndex=0; dataSetColumnIndex < dataSetColumnCount; dataSetColumnIndex++)
						{
							xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
						}						
					}
				}
			}
			catch( XDataException e) 
			{
				logger.error("startRow", e);
			}
			
			firstCellOfRow = true;
			
			this.currentSheetRowIndex = rowNum;	// 현재 처리중인 워크시트 Row Index			
			this.currentSheetColumnIndex = -1;	// 현재 처리중인 워크시트 Column Index
			this.currentDataSetColumnIndex = -1;	// 현재 처리중인 XDataSet5 Column Index
			
			// 현재 처리중인 XDataSet5 Row Index +1 한다.
			currentDataSetRowIndex++;
		}

		/**
		 * Row 처리 후 대응되는 Excel 데이터가 없는 XDataSet5 Columns
		 * 데이터를 빈 값으로 처리한다.
		 */
		@Override
		public void endRow(int rowNum) 
		{
			// 로딩 시작 row 가 아닌 경우 체크한다.
			// 사용자가 2번째 row(null data row)부터 읽도록 처리한 경우
			if( rowNum < loadStartRowIndex)
			{
				logger.info("below load start sheet row index, sheet row index = " + rowNum);
				
				return;
			}
			
			// Fills every column after the last one written in this row, up to dataSetColumnCount
			// - 1, with an empty value.
			for(int dataSetColumnIndex=currentDataSetColumnIndex+1; dataSetColumnIndex < dataSetColumnCount; dataSetColumnIndex++)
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

		@Override
		public void cell(String cellReference, String formattedValue, XSSFComment comment) 
		{
			// eventSheetRowIndex is checked because currentSheetRowIndex is not updated for rows
			// below the start row.
			if( eventSheetRowIndex  < loadStartRowIndex)
			{
				return;
			}
					
	      // gracefully handle missing CellRef here in a similar way as XSSFCell does
            if(cellReference == null) 
            {
                    // Builds an address from the tracked row and the column after the last one so
                    // CellReference below can parse it.
                    cellReference = new CellAddress(currentSheetRowIndex, currentSheetColumnIndex+1).formatAsString();
            }
            
			// 현재 cell의 Column index 구한다.
			int sheetColumnIndex = (new CellReference(cellReference)).getCol();

			
			///////////////////////////////////////////////////////////////////////////////////////////////////
			// 로딩 시작 Column Index 체크한다.
			//
			if(sheetColumnIndex < loadStartColumnIndex)
			{
				logger.info("sheet row index = " + eventSheetRowIndex + ", below load start sheet column index, sheet column index = " + sheetColumnIndex);
				
				return;
			}
			//
			///////////////////////////////////////////////////////////////////////////////////////////////////
			
			// 동일 Row내에서 빈 Column Index
			int missedSheetColumnIndex = -1;
			// Empty cells produce no event, so columns passed over since the last cell in this row
			// are written as blanks. Example: with loadStartColumnIndex 1 and the row's first cell
			// in column D (3), columns B and C become blank data set columns 0 and 1.
			for( missedSheetColumnIndex = currentSheetColumnIndex+1; missedSheetColumnIndex < sheetColumnIndex; missedSheetColumnIndex++ )
			{
				// 로딩 시작 Column Index 이후부터 >=
				if( missedSheetColumnIndex >= loadStartColumnIndex)
				{
					// 로딩 시작 Column Index 이후부터 >=  (데이터가 시작되는 Column)
					int dataSetColumnIndex = missedSheetColumnIndex - loadStartColumnIndex;
					if( dataSetColumnIndex >= 0 )
					{
						try 
						{
							xDataSet5.setData(dataSetName, dataSetColumnIndex, currentDataSetRowIndex, "");
						} 
						catch (XDataException e) 
						{
							logger.error("endRow", e);
						}
					}
				}
			}

			// 현재 처리 Column Index Set
			currentSheetColumnIndex = sheetColumnIndex;
			
			// 현재 처리 XDataSet5 Column Index Set
			currentDataSetColumnIndex = currentSheetColumnIndex - loadStartColumnIndex;
			
			//////////////////////////////////////////////////////////////////////////////
			// XDataSet Cell 의 Value Set
			//
			try 
			{
				// The data set column is the sheet column minus loadStartColumnIndex, so column D
				// with a start of 1 lands in column 2.
				xDataSet5.setData(dataSetName, currentDataSetColumnIndex, currentDataSetRowIndex, formattedValue);
			} 
			catch (XDataException e) 
			{

				logger.error("cell", e);
			}
			//
			//////////////////////////////////////////////////////////////////////////////
		}

		@Override
		public void headerFooter(String text, boolean isHeader, String tagName) 
		{
			// Skip, headers and footers are not loaded
		}
	}

}
