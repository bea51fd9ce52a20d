/*
 * Writes a one-row .xlsx workbook to a fixed path to show how numbers and text are stored in
 * cells. Columns 0 and 11 hold the number 1234, column 1 gets the number 1234 after being typed as
 * a string, and column 10 holds the text "1,234". ExcelReader reads this same path.
 */
package jalrovex.test;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelCellDataFormat {
	public static String FILE_ABSOLUTE_PATH = "D:\\SOFTBASE\\HTML\\WEB\\xexcel5\\WebContent\\sample_file\\cell_data_format.xlsx";

	public static void main(String[] args) {
		try {
			Workbook wb = new XSSFWorkbook();
			Sheet sheet = wb.createSheet("Cell Data Fomat");

			// Columns 2 to 9 are never created, so a reader finds null cells there, and
			// getLastCellNum reports 12, one past column 11.
			for (int rownum = 0; rownum < 1; rownum++) {
				Row row = sheet.createRow(rownum);
				Cell cell_1 = row.createCell(0);
				cell_1.setCellType(Cell.CELL_TYPE_NUMERIC);
				cell_1.setCellValue(1234);

				Cell cell_2 = row.createCell(1);
				cell_2.setCellType(Cell.CELL_TYPE_STRING);
				cell_2.setCellValue(1234);

				Cell cell_10 = row.createCell(10);
				cell_10.setCellType(Cell.CELL_TYPE_STRING);
				cell_10.setCellValue("1,234");

				Cell cell_11 = row.createCell(11);
				cell_11.setCellType(Cell.CELL_TYPE_NUMERIC);
				cell_11.setCellValue(1234);
			}

			// 신규 파일 생성
			FileOutputStream fileOut = new FileOutputStream(FILE_ABSOLUTE_PATH);
			wb.write(fileOut);
			fileOut.close();

			System.out.println("File Write");

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

}
