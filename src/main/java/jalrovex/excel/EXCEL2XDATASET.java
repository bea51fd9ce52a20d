/*
 * Copies a rectangular block of cells from a range of sheets in an xls or xlsx workbook into one
 * named table of an XDataSet5, with one dataset row per spreadsheet row. The constructor only
 * stores the table name, column count, file path and the sheet, row and column start points, so
 * process needs no other setup before it is called. process opens the workbook and walks each
 * requested sheet row by row. It turns each cell into text through getCellStringValue and writes
 * it with setData. Dataset row numbers carry on across sheets, so the rows of several sheets stack
 * into the same table.
 */
package jalrovex.excel;

import java.io.File;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import xdataset5.XDataSet5;

import jalrovex.util.XExcelLogger;

public class EXCEL2XDATASET {

	private XDataSet5 xDataSet5							= null;
	
	private int loadStartSheetIndex								= 0;
	private int loadEndSheetIndex								= 0;
	
	private int loadStartRowIndex								= 0;
	private int loadStartColumnIndex							= 0;
	
	private int dataSetColumnCount								= 0;
	
	private String fileAbsolutePath										= "";
	private String dataSetName											= "";
	
	XExcelLogger logger		= new XExcelLogger();
	
	public
	EXCEL2XDATASET
	(
			XDataSet5 xDataSet5
			,String dataSetName
			,int dataSetColumnCount
			,String fileAbsolutePath
			,int loadStartSheetIndex
			,int loadEndSheetIndex
			,int loadStartRowIndex
			,int loadStartColumnIndex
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
	
	
	public
	void
	process( )
	{
		Workbook wb				= null;
		Sheet sheet				= null;
		
		int sheetIndex			= 0;
		int sheetMaxIndex		= 0;
		
		// Counts dataset rows for the whole call rather than per sheet; e.g. with start row 1, a
		// sheet 0 ending at row 3 fills dataset rows 0 to 2, and sheet 1 then begins at dataset
		// row 3.
		int dataSetRowIndex		= 0;
		
		// 모든 시트 loop
		try 
		{
			logger.info( "dataSetName = [" + dataSetName + "]" );
			logger.info( "dataSetColumnCount = [" + dataSetColumnCount + "]" );
			logger.info( "fileAbsolutePath = [" + fileAbsolutePath + "]" );
			
			logger.info( "loadStartSheetIndex = [" + loadStartSheetIndex + "]" );
			logger.info( "loadEndSheetIndex = [" + loadEndSheetIndex + "]" );
			
			logger.info( "loadStartRowIndex = [" + loadStartRowIndex + "]" );
			logger.info( "loadStartColumnIndex = [" + loadStartColumnIndex + "]" );
			
			File xlsxFile = new File( fileAbsolutePath );
			
			// A missing file ends the call with only a log line, so no exception reaches the
			// caller and the dataset is left as it was.
			if ( !xlsxFile.exists() )
			{
				logger.error( "Not found or not a file: " + xlsxFile.getPath() );
				return;
			}
			else
			{
				logger.info( "xlsx file is exist" );
			}
			
			// WorkbookFactory detects xls or xlsx from the file content. A path that exists but is
			// a directory fails here and is logged and rethrown by the catch below.
			wb = WorkbookFactory.create( new File( fileAbsolutePath ) );
			
			logger.info( "Success to create Workbook" );
			
			sheetMaxIndex = wb.getNumberOfSheets();
			
			logger.info( "sheetCount = " + sheetMaxIndex );
			
			for( sheetIndex=0; sheetIndex<sheetMaxIndex; sheetIndex++ )
			{
				logger.info( "sheetIndex = " + sheetIndex + ", sheetName = " + wb.getSheetName( sheetIndex ) );
			}
			
			int tempRowFirstNum = 0;
			int tempRowLastNum = 0;
			
			// 시트 loop
			for( int i = this.loadStartSheetIndex; i <= this.loadEndSheetIndex; i++ ) 
			{
				// The sheet range is inclusive at both ends and is cut off at the workbook's sheet
				// count, so an end index of 10 on a workbook of 3 sheets reads sheets 0 to 2 only.
				if( i >= sheetMaxIndex )
				{
					break;
				}
				
				// For each row, iterate through each Cell
				sheet = wb.getSheetAt( i );
				
				tempRowFirstNum = sheet.getFirstRowNum();
				tempRowLastNum = sheet.getLastRowNum();
				
				logger.info( "SHEET[" + i + "] getFirstRowNum = [" + tempRowFirstNum + "], getLastRowNum = [" + tempRowLastNum + "]" );
				
				// 시작 로우가 마지막 로우보다 크면 다음 시트로
				if( this.loadStartRowIndex > tempRowLastNum )
				{
					// Skips only this sheet; later sheets in the range are still read.
					continue;
				}
				
				int j = 0;
				int k = 0;
				
				int columnDataIndex = 0;
				
				int tempCellLastNum = 0;
				
				Row row = null;
				Cell cell = null;
				
				// 시작 로우부터 확인
				for( j = this.loadStartRowIndex; j <= tempRowLastNum; j++ )
				{
					row = sheet.getRow( j );
					
					// row 없으면 cell 개수만큼 빈값
					if( row == null )
					{
						logger.info( "SHEET[" + i + "] ROW[" + j + "] null row" );
						
						// A missing row still yields a full dataset row of empty strings, which
						// keeps later rows in step with their sheet positions.
						for( columnDataIndex = 0; columnDataIndex < this.dataSetColumnCount; columnDataIndex++ )
						{
							xDataSet5.setData( this.dataSetName, columnDataIndex, dataSetRowIndex, "" );
						}
						
						dataSetRowIndex++;
						
						continue;
					}
					
					// getLastCellNum is one past the last cell index, or -1 for a row with no
					// cells, so the test below turns every column past the row's end into an empty
					// string.
					tempCellLastNum = row.getLastCellNum();
					
					columnDataIndex = 0;
					
					// 시작 cell부터 확인
					for( k = this.loadStartColumnIndex; k < this.loadStartColumnIndex+dataSetColumnCount; k++ )
					{
						// Sheet column k lands in dataset column k minus loadStartColumnIndex;
						// e.g. start column 2 with 3 columns reads k = 2, 3, 4 into columns 0, 1,
						// 2, and if getLastCellNum is 4 then column 2 gets "".
						if( k < tempCellLastNum )
						{
							cell = row.getCell( k );
							
							if( cell == null )
							{
								xDataSet5.setData( this.dataSetName, columnDataIndex, dataSetRowIndex, "" );
							}
							else
							{
								xDataSet5.setData( this.dataSetName, columnDataIndex, dataSetRowIndex, getCellStringValue( cell ) );
							}
						}
						else
						{
							xDataSet5.setData( this.dataSetName, columnDataIndex, dataSetRowIndex, "" );
						}
						
						columnDataIndex++;
					}
					
					dataSetRowIndex++;
				}
			}
		} 
		catch ( Exception e )
		{
			// Rows already written before a failure stay in the dataset, and the failure goes to
			// the caller.
			logger.error( "convert", e );
			throw new RuntimeException( e );
		} finally
		{
			// Runs on every path once the workbook exists, including the rethrow above; a close
			// failure is not reported, so it cannot replace the exception already being thrown.
			if ( wb != null ) 
			{
				try 
				{
					wb.close();
				}
				catch ( IOException e ) 
				{
					
				}
			}
		}
	}
	
	
	
	/**
	 * Picks the text by the cell's stored type; null, blank and unknown types give an empty
	 * string.
	 */
	public
	String
	getCellStringValue( Cell cell )
	{
		String cellStringValue = "";
		
		if ( cell == null )
		{
			return cellStringValue;
		}
		
		switch ( cell.getCellType() )
		{
		case Cell.CELL_TYPE_STRING :
			
			cellStringValue = cell.getStringCellValue();
			break;
			
		case Cell.CELL_TYPE_NUMERIC :
			
			if( DateUtil.isCellDateFormatted(cell) )
			{
				// Date.toString uses the JVM's default time zone and the form "EEE MMM dd HH:mm:ss
				// zzz yyyy", not the cell's display format.
				cellStringValue = cell.getDateCellValue().toString();
			}
			else
			{
				// String.valueOf on the double keeps the decimal part, so a whole number 42
				// becomes "42.0".
				cellStringValue = String.valueOf( cell.getNumericCellValue() );
			}
			
			break;
			
		case Cell.CELL_TYPE_BOOLEAN :
			
			cellStringValue = String.valueOf( cell.getBooleanCellValue() );
			break;
			
		case Cell.CELL_TYPE_FORMULA :
			
			// Gives the formula text without its leading "=", e.g. SUM(A1:A3), not the computed
			// result.
			cellStringValue = cell.getCellFormula();
			break;
			
		case Cell.CELL_TYPE_BLANK :
			break;
			
		case Cell.CELL_TYPE_ERROR :
			
			// The error is stored as its numeric code rather than as display text such as #DIV/0!.
			cellStringValue = String.valueOf( cell.getErrorCellValue() );
			break;
			
		default :
			cellStringValue = "";
		}
		
		return cellStringValue;
	}
	
	
}
