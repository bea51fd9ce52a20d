/*
 * Writes a 2 by 3 .xlsx grid where each cell shows its own address and carries a style made for it
 * by setCellStyle. writeExcelFile creates the cells and passes cellnum % 3 as the alignment code,
 * so the columns run left, center, right. It then sets the three column widths from pixel values
 * and saves cell_style.xlsx. setCellStyle makes a new style on every call, so six styles end up in
 * the workbook.
 */
package jalrovex.test;

import java.awt.Color;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import jalrovex.util.XExcelUtil;

public class ExcelStyle {
	public static String FILE_BASE_DIR = "D:\\SOFTBASE\\HTML\\xexcel5\\WebContent\\sample_file\\";
	
	public static void main(String[] args) {
		ExcelStyle excelStyle = new ExcelStyle();
		excelStyle.writeExcelFile();
	}
	
	public void writeExcelFile() {

		try {
			Workbook wb = new XSSFWorkbook();
			Sheet sheet = wb.createSheet("new sheet");

			for (int rownum = 0; rownum < 2; rownum++) {
				Row row = sheet.createRow(rownum);

				for (int cellnum = 0; cellnum < 3; cellnum++) {
					Cell cell = row.createCell(cellnum);

					String address = new CellReference(cell).formatAsString();
					cell.setCellValue(address);
					
					// Cell 스타일 변경
					setCellStyle(true, wb, cell, cellnum%3);
				}

			}

			// Widths are given in pixels and converted to the sheet's width units by
			// XExcelUtil.pixel2WidthUnits: 100, 200 and 300 pixels for columns A to C.
			sheet.setColumnWidth(0, XExcelUtil.pixel2WidthUnits(100));
			sheet.setColumnWidth(1, XExcelUtil.pixel2WidthUnits(200));
			sheet.setColumnWidth(2, XExcelUtil.pixel2WidthUnits(300));
			
			
			// 신규 파일 생성
			try (FileOutputStream fileOut = new FileOutputStream(FILE_BASE_DIR + "cell_style.xlsx")) {
				wb.write(fileOut);
			}

			System.out.println("File Write");

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}
	
	/**
	 * isXLSX must match the workbook type, because the new style is cast to the XSSF or HSSF
	 * class. Passing true with an HSSF workbook, or false with an XSSF one, throws
	 * ClassCastException. horzAlign 0, 1 and 2 map to left, center and right; any other value
	 * keeps the default alignment.
	 */
	public void setCellStyle(boolean isXLSX, Workbook wb, Cell cell, int horzAlign) {
	
		XSSFCellStyle xssfCellStyle = null;
		HSSFCellStyle hssfCellStyle = null;
		CellStyle cellStyle = null;
		
		
		System.out.println("horzAlign = " + horzAlign);
		
		if (isXLSX) {
			xssfCellStyle = (XSSFCellStyle) wb.createCellStyle();
			cellStyle = xssfCellStyle;
		} else {
			hssfCellStyle = (HSSFCellStyle) wb.createCellStyle();
			cellStyle = hssfCellStyle;
		}
		
		// align 
		if (isXLSX) {
			switch (horzAlign) {
			case 0:
				xssfCellStyle.setAlignment(HorizontalAlignment.LEFT);
				break;
			case 1:
				xssfCellStyle.setAlignment(HorizontalAlignment.CENTER);
				break;
			case 2:
				xssfCellStyle.setAlignment(HorizontalAlignment.RIGHT);
				break;	
			}
			
		} else {
			switch (horzAlign) {
			case 0:
				hssfCellStyle.setAlignment(HorizontalAlignment.LEFT);
				break;
			case 1:
				hssfCellStyle.setAlignment(HorizontalAlignment.CENTER);
				break;
			case 2:
				hssfCellStyle.setAlignment(HorizontalAlignment.RIGHT);
				break;	
			}
		}
		
		// Borders are set through the shared CellStyle interface, so all four thin edges apply to
		// either format.
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setBorderTop(BorderStyle.THIN);
	
		// fill settings apply to XLSX styles only
		if (isXLSX) {
			xssfCellStyle.setFillPattern(FillPatternType.FINE_DOTS);
			xssfCellStyle.setFillBackgroundColor(new XSSFColor(Color.GRAY));
		}
		
		cell.setCellStyle(cellStyle);
		
	}
	
}
