/*
 * Opens the workbook that ExcelCellDataFormat writes and prints its structure and contents to
 * standard output. main builds a reader and passes the path to readExcelFile. readExcelFile lists
 * every sheet name, then walks only the first sheet row by row and cell by cell, printing each
 * cell's type and value. Any exception from opening or reading ends the run with its message and
 * stack trace.
 */
package jalrovex.test;

import java.io.File;
import java.io.IOException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {
	
	public static void main(String[] args) {
		ExcelReader excelReader = null;
		String xlsFilePath = "D:\\SOFTBASE\\HTML\\WEB\\xexcel5\\WebContent\\sample_file\\cell_data_format.xlsx";
		
		try {
			
			excelReader = new ExcelReader();
			excelReader.readExcelFile(xlsFilePath);
			
		} catch (Exception e) {
			System.out.println("Exception Msg = " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	public void readExcelFile(String xlsFilePath) 
			throws EncryptedDocumentException, InvalidFormatException, IOException {
		
		// WorkbookFactory detects the format from the file itself, so both .xls and .xlsx files
		// open here.
		Workbook wb = WorkbookFactory.create(new File(xlsFilePath));
		
		int sheetCount = wb.getNumberOfSheets(); 
		System.out.println("sheetCount = " + sheetCount);
		
		for (int i = 0 ;i < sheetCount ; i++ ) {
			System.out.println(i + " sheetName = " + wb.getSheetName(i));
		}
		
		Sheet sheet = wb.getSheetAt(0);
	    
		System.out.println("getPhysicalNumberOfRows = " + sheet.getPhysicalNumberOfRows());
		System.out.println("getFirstRowNum = " + sheet.getFirstRowNum());
		System.out.println("getLastRowNum = " + sheet.getLastRowNum());
		
		int lastRowNum = sheet.getLastRowNum();
		
		// getLastRowNum is the zero-based index of the last row, hence <=. Rows absent from the
		// file come back null and are reported rather than skipped.
		for (int rowNum = 0; rowNum <= lastRowNum; rowNum++) {
			
			Row row = sheet.getRow(rowNum);
			
			if (row == null) {
				System.out.println(rowNum + " : is null row");
				
			} else {
				System.out.println(rowNum + " : is data row");
			
				System.out.println("getPhysicalNumberOfCells = " + row.getPhysicalNumberOfCells());
				System.out.println("getFirstCellNum = " + row.getFirstCellNum());
				System.out.println("getLastCellNum = " + row.getLastCellNum());
				
				// getLastCellNum is one past the last cell index, hence <. For the file
				// ExcelCellDataFormat writes it is 12, and cells 2 to 9 print as null cells. A row
				// with no cells gives -1, so the loop does not run.
				int lastCellNum = row.getLastCellNum();
				
				for (int cellNum = 0; cellNum < lastCellNum; cellNum++ ) {
					
					Cell cell = row.getCell(cellNum);
					
					if (cell == null) {
						System.out.println("\t" + cellNum + " : is null cell");
						
					} else {
						System.out.println("\t" + cellNum + " : is data cell");
						
						switch (cell.getCellType()) {
						 case Cell.CELL_TYPE_BOOLEAN:
							 System.out.println("\t\tBOOLEAN: "+ cell.getBooleanCellValue());
							 break;
						 case Cell.CELL_TYPE_NUMERIC:
							 // Dates are stored as numbers, so the cell's number format decides
							 // whether to print a Date or the raw double.
							 if (DateUtil.isCellDateFormatted(cell)) {
								 System.out.println("\t\tNUMERIC: "+ cell.getDateCellValue());
							 } else {
								 System.out.println("\t\tNUMERIC: "+ cell.getNumericCellValue());
							 }
							 break;
						 case Cell.CELL_TYPE_STRING:
							 System.out.println("\t\tSTRING: " + cell.getRichStringCellValue().getString());
							 System.out.println("\t\tSTRING: " + cell.getStringCellValue());
							 break;
						 case Cell.CELL_TYPE_FORMULA:
							 // Prints the formula text, not its computed result.
							 System.out.println("\t\tFORMULA: "+ cell.getCellFormula());
							 break;
						 case Cell.CELL_TYPE_ERROR:
							 System.out.println("\t\tERROR: "+ cell.getErrorCellValue());
							 break;
						 case Cell.CELL_TYPE_BLANK:
							 System.out.println("\tBLANK: ");
							 break;
						 default:
							 System.out.println("\t\tUNKNOWN: ");
						}
						
					}
				}
			}
			
		} // end row for loop
		
		wb.close();
		
	}
	
}
