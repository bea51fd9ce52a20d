package jalrovex.test;

import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelStreamWriter {
	public static String FILE_BASE_DIR = "D:\\SOFTBASE\\HTML\\xexcel5\\WebContent\\sample_file\\";

	public static void main(String[] args) throws Throwable {
		try {
			// Once more than 100 rows exist, the oldest go to temporary files and can no longer be
			// read back with getRow.
			SXSSFWorkbook wb = new SXSSFWorkbook(100);
			// keep 100 rows in memory, exceeding rows will be flushed to disk
			Sheet sh = wb.createSheet();

			for (int rownum = 0; rownum < 65000; rownum++) {
				Row row = sh.createRow(rownum);

				for (int cellnum = 0; cellnum < 10; cellnum++) {
					Cell cell = row.createCell(cellnum);

					// Same A1-style address as ExcelSimpleWriter, e.g. "A1" for the first cell.
					String address = new CellReference(cell).formatAsString();
					cell.setCellValue(address);
				}

				if (rownum % 1000 == 1) {
					System.out.println("rownum = " + rownum);
				}
			}

			// 신규 파일 생성
			try (FileOutputStream out = new FileOutputStream(FILE_BASE_DIR + "sxssf_write.xlsx")) {
				wb.write(out);
			} finally {
				// Only after write, since the flushed rows are read back from those files while
				// writing; also when the write fails.
				wb.dispose(); // Dispose of temporary files backing this workbook on disk
			}

			System.out.println("File Write");
			System.out.println("dispose");

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}

	}

}
