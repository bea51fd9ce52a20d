/*
 * Fills 65,000 rows by 10 columns of an .xlsx workbook, writing each cell's own A1-style address
 * into it (A1 up to J65000). It then saves the workbook under FILE_BASE_DIR as simple_write.xlsx.
 */
package jalrovex.test;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelSimpleWriter {
	public static String FILE_BASE_DIR = "D:\\SOFTBASE\\HTML\\xexcel5\\WebContent\\sample_file\\";

	public static void main(String[] args) {
		try {
			Workbook wb = new XSSFWorkbook();
			Sheet sheet = wb.createSheet("new sheet");

			// XSSFWorkbook keeps every row in memory until the write, so memory grows with the row
			// count.
			for (int rownum = 0; rownum < 65000; rownum++) {
				Row row = sheet.createRow(rownum);

				for (int cellnum = 0; cellnum < 10; cellnum++) {
					Cell cell = row.createCell(cellnum);

					String address = new CellReference(cell).formatAsString();
					cell.setCellValue(address);
				}

				// Logs progress at rows 1, 1001, 2001 and so on.
				if (rownum % 1000 == 1) {
					System.out.println("rownum = " + rownum);
				}
			}

			// 신규 파일 생성
			try (FileOutputStream fileOut = new FileOutputStream(FILE_BASE_DIR + "simple_write.xlsx")) {
				wb.write(fileOut);
			}

			System.out.println("File Write");

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}

}
