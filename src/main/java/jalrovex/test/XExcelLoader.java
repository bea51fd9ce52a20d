/*
 * Copies cell values from a range of sheets into a named table of an XDataSet5, turning every cell
 * into a string. loadExcelToXDataSet opens the file and walks the chosen sheets and rows. It
 * stores each cell at a dataset column and row index through setData, using getCellStringValue for
 * the conversion. Rows from later sheets are appended after earlier ones under one running row
 * index.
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

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

public class XExcelLoader {
	
	
	public void loadExcelToXDataSet(XDataSet5 xDataSet5, String dataSetName, int dataSetColumnCount, 
			String fileAbsolutePath, int loadStartSheetIndex, int loadEndSheetIndex, int loadStartRowIndex, int loadStartColumnIndex) 
			throws EncryptedDocumentException, InvalidFormatException, IOException, XDataException {
		
		System.out.println("dataSetName = [" + dataSetName + "]");
		System.out.println("dataSetColumnCount = [" + dataSetColumnCount + "]");
		System.out.println("fileAbsolutePath = [" + fileAbsolutePath + "]");
		System.out.println("loadStartSheetIndex = [" + loadStartSheetIndex + "]");
		System.out.println("loadEndSheetIndex = [" + loadEndSheetIndex + "]");
		System.out.println("loadStartRowIndex = [" + loadStartRowIndex + "]");
		System.out.println("loadStartColumnIndex = [" + loadStartColumnIndex + "]");
		
		Workbook wb = WorkbookFactory.create(new File(fileAbsolutePath));
		int sheetCount = wb.getNumberOfSheets(); 
		
		System.out.println("sheetCount = " + sheetCount);
		
		for (int i = 0 ;i < sheetCount ; i++ ) {
			System.out.println(i + " sheetName = " + wb.getSheetName(i));
		}
		
		// dataSetRowIndex goes on across sheets, so each sheet's rows follow the previous sheet's.
		int dataSetRowIndex = 0;
		
		// The sheet range is inclusive at both ends and capped at the real sheet count, so an end
		// index past the last sheet just stops early.
		for (int i = loadStartSheetIndex; i <= loadEndSheetIndex && i < sheetCount; i++) {
			
			Sheet sheet = wb.getSheetAt(i);
			int firstRowNum = sheet.getFirstRowNum();
			int lastRowNum = sheet.getLastRowNum();
			
			System.out.println("SHEET[" + i + "] getFirstRowNum = [" + firstRowNum + "], getLastRowNum = [" + lastRowNum + "]");
	
			// Rows before loadStartRowIndex are skipped on every sheet; firstRowNum is only
			// logged.
			for (int rowNum = loadStartRowIndex; rowNum <= lastRowNum; rowNum++) {
				
				Row row = sheet.getRow(rowNum);
				
				if (row == null) {
					System.out.println("SHEET[" + i + "] ROW[" + rowNum + "] null row");
					
					// A missing row still takes a dataset row, filled with empty strings across
					// dataSetColumnCount columns, so dataset rows stay in step with sheet rows.
					for (int k = 0; k < dataSetColumnCount; k++) {
						xDataSet5.setData(dataSetName, k, dataSetRowIndex, "");
					}
					
					dataSetRowIndex++;
					
				} else {
					
					int lastCellNum = row.getLastCellNum();
					
					// Sheet column cellNum goes to dataset column cellNum - loadStartColumnIndex.
					// With start column 2 and getLastCellNum 5, cells 2, 3 and 4 land in columns
					// 0, 1 and 2. The number of columns written comes from the row, not from
					// dataSetColumnCount.
					for (int cellNum = loadStartColumnIndex, dataSetColumnIndex = 0 ; cellNum < lastCellNum; cellNum++ ) {
						Cell cell = row.getCell(cellNum);
						if (cell == null) {
							
							xDataSet5.setData(dataSetName, dataSetColumnIndex, dataSetRowIndex, "");
								
						} else {
							xDataSet5.setData(dataSetName, dataSetColumnIndex, dataSetRowIndex, getCellStringValue(cell));
						}
						dataSetColumnIndex++;
					}
					
					dataSetRowIndex++;
				}
				
			}
			
			
		} // sheet loop
		
		wb.close();
	}
	
	/**
	 * Returns "" for a null, blank or unknown cell. Numbers go through String.valueOf, so 1234
	 * gives "1234.0". Date-formatted numbers use Date.toString, formulas give their text rather
	 * than their result, and errors give the numeric error code.
	 */
	public String getCellStringValue(Cell cell) {
	
		String cellStringValue = "";
		
		if (cell == null) {
			return cellStringValue;
		}
			
		switch (cell.getCellType()) {
		 case Cell.CELL_TYPE_NUMERIC:
			 if (DateUtil.isCellDateFormatted(cell)) {
				 cellStringValue = cell.getDateCellValue().toString();	 
			 } else {
				 cellStringValue = String.valueOf(cell.getNumericCellValue());
			 }
			
			 break;
		 case Cell.CELL_TYPE_STRING:
			 cellStringValue = cell.getStringCellValue();
			 break;
		 case Cell.CELL_TYPE_FORMULA:
			 cellStringValue = cell.getCellFormula();
			 break;
		 case Cell.CELL_TYPE_ERROR:
			 cellStringValue = String.valueOf(cell.getErrorCellValue());
			 break;
		 case Cell.CELL_TYPE_BOOLEAN:
			 cellStringValue = String.valueOf(cell.getBooleanCellValue());
			 break;
		 default:
			 
		}
		
		return cellStringValue;
		
	}
	
}
