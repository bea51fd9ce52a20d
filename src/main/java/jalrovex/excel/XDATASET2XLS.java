/*
 * Builds a new xls workbook in memory with one sheet named "new sheet", fills rows 0 to 99 and
 * columns 0 to 9 with each cell's own reference string, and writes it to fileAbsolutePath. The
 * constructor stores a dataset, a table name, a column count and sheet, row and column indexes,
 * and process logs them. The cell contents, however, come only from the loop counters. Any failure
 * is printed and wrapped in a RuntimeException for the caller.
 */
package jalrovex.excel;

import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

import xdataset5.XDataSet5;

import jalrovex.util.XExcelLogger;

/**************************************************************************************************
 * 설명																							  *
 * - xls 저장																						  *
 **************************************************************************************************/
public class XDATASET2XLS {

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
	XDATASET2XLS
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
			
			// XLS
			wb = new HSSFWorkbook();
			
			logger.info( "Success to create HSSFWorkbook" );
			
            sheet = wb.createSheet( "new sheet" );
            
            logger.info( "Success to create sheet" );
            
            for( int rownum = 0; rownum < 100; rownum++)
            {
               Row row = sheet.createRow( rownum );
               
               for( int cellnum = 0; cellnum < 10; cellnum++ )
               {
                   Cell cell = row.createCell( cellnum );
                   // CellReference turns the 0-based indexes into a 1-based A1-style address; e.g.
                   // rownum 2 and cellnum 1 give column B, row 3.
                   String address = new CellReference(cell).formatAsString();
                   cell.setCellValue( address );
               }
            }
            
            wb.close();
            
            logger.info( "Success to close workbook" );

            // Write the output to a file; the stream is closed even when the write fails.
            try( FileOutputStream fileOut = new FileOutputStream( fileAbsolutePath ) )
            {
            	// FileOutputStream is opened without append, so any existing file at
            	// fileAbsolutePath is replaced rather than added to.
            	wb.write( fileOut );
            }
            
            logger.info( "Success to write file" );
		} 
		catch( Exception e )
		{
			// Failures are printed to the console, not logged, and passed on to the caller.
			System.out.println( e.getMessage() );
            e.printStackTrace();
            throw new RuntimeException( e );
		}
	}
}
