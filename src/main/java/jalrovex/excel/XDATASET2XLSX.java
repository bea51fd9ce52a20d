/*
 * Builds a new xlsx workbook in memory with one sheet named "new sheet", fills a 100-row by
 * 10-column grid with each cell's own reference string, and writes it to fileAbsolutePath. The
 * constructor stores a dataset, a table name, a column count and sheet, row and column indexes,
 * which process only logs. The grid content depends on the loop counters alone. Failures are
 * wrapped in a RuntimeException for the caller.
 */
package jalrovex.excel;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import xdataset5.XDataSet5;

import jalrovex.util.XExcelLogger;

/**
 * Writes xlsx content through XSSFWorkbook.
 */
public class XDATASET2XLSX {

	private XDataSet5 xDataSet5			= null;
	
	private int loadStartSheetIndex			= 0;
	private int loadEndSheetIndex			= 0;
	
	private int loadStartRowIndex			= 0;
	private int loadStartColumnIndex		= 0;
	
	private int dataSetColumnCount			= 0;
	
	private String fileAbsolutePath			= "";
	private String dataSetName				= "";
	private String excelFileName			= "";
	
	XExcelLogger logger		= new XExcelLogger();
	
	
	public
	XDATASET2XLSX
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
		
		try 
		{
			logger.info( "dataSetName = [" + dataSetName + "]" );
			logger.info( "dataSetColumnCount = [" + dataSetColumnCount + "]" );
			logger.info( "fileAbsolutePath = [" + fileAbsolutePath + "]" );
			
			logger.info( "loadStartSheetIndex = [" + loadStartSheetIndex + "]" );
			logger.info( "loadEndSheetIndex = [" + loadEndSheetIndex + "]" );
			
			logger.info( "loadStartRowIndex = [" + loadStartRowIndex + "]" );
			logger.info( "loadStartColumnIndex = [" + loadStartColumnIndex + "]" );
			
			// 엑셀 셋팅
			wb = new XSSFWorkbook();
			
            sheet = wb.createSheet( "new sheet" );
            
            // Rows 0 to 99 and cells 0 to 9 give 1,000 cells, all holding strings.
            for( int rownum = 0; rownum < 100; rownum++)
            {
               Row row = sheet.createRow( rownum );
               
               for( int cellnum = 0; cellnum < 10; cellnum++ )
               {
                   Cell cell = row.createCell( cellnum );
                   
                   // The address is 1-based and A1-style; e.g. rownum 0 and cellnum 9 give column
                   // J, row 1.
                   String address = new CellReference( cell ).formatAsString();
                   
                   cell.setCellValue( address );
               }
            }

            // Write the output to a file; the stream is closed even when the write fails.
            try( FileOutputStream fileOut = new FileOutputStream( fileAbsolutePath ) )
            {
            	// FileOutputStream is opened without append, so any existing file at
            	// fileAbsolutePath is replaced by the new workbook.
            	wb.write( fileOut );
            }
		} 
		catch( Exception e )
		{
			// Errors are printed to the console and passed on to the caller.
			System.out.println( e.getMessage() );
            e.printStackTrace();
            throw new RuntimeException( e );
		}
	}
}
