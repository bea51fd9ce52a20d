package jalrovex.test;

import static jalrovex.Workbooks.MIDDLE_SHEETS;
import static jalrovex.Workbooks.dataSet;
import static jalrovex.Workbooks.fiveSheets;
import static jalrovex.Workbooks.rows;
import static jalrovex.Workbooks.stdout;
import static jalrovex.Workbooks.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import xdataset5.XDataSet5;

/** The sample programs write and read their files by the names in their fields, in the working directory. */
public class SampleProgramsTest {

	private static final String[] NONE = new String[0];

	@Test
	public void cellDataFormatIsReadBack() throws Throwable {
		assertEquals("File Write\n", stdout(() -> ExcelCellDataFormat.main(NONE)));
		String printed = stdout(() -> ExcelReader.main(NONE));
		assertTrue(printed, printed.contains("getLastCellNum = 12\n"));
		assertTrue(printed, printed.contains("\t10 : is data cell\n\t\tSTRING: 1,234\n"));
		assertTrue(printed, printed.contains("\t11 : is data cell\n\t\tNUMERIC: 1234.0\n"));
	}

	@Test
	public void writersWriteTheWholeGrid() throws Throwable {
		ExcelSimpleWriter.main(NONE);
		ExcelStreamWriter.main(NONE);
		for (String name : new String[] { ExcelSimpleWriter.FILE_BASE_DIR + "simple_write.xlsx",
				ExcelStreamWriter.FILE_BASE_DIR + "sxssf_write.xlsx" }) {
			try (Workbook wb = WorkbookFactory.create(new File(name))) {
				Sheet sheet = wb.getSheetAt(0);
				assertEquals(name, 64999, sheet.getLastRowNum());
				assertEquals(name, "J65000", sheet.getRow(64999).getCell(9).getStringCellValue());
			}
		}
	}

	@Test
	public void styleSetsAlignmentAndWidths() throws Throwable {
		ExcelStyle.main(NONE);
		try (Workbook wb = WorkbookFactory.create(new File(ExcelStyle.FILE_BASE_DIR + "cell_style.xlsx"))) {
			Sheet sheet = wb.getSheetAt(0);
			assertEquals(HorizontalAlignment.CENTER, sheet.getRow(1).getCell(1).getCellStyle().getAlignmentEnum());
			assertEquals(HorizontalAlignment.RIGHT, sheet.getRow(1).getCell(2).getCellStyle().getAlignmentEnum());
			assertEquals(10971, sheet.getColumnWidth(2));
		}
	}

	@Test
	public void loaderAppLoadsItsWorkbook() throws Throwable {
		write(new File(XExcelLoaderApp.FILE_BASE_DIR + "workbook_read.xlsx"), null, fiveSheets()[0]);
		String printed = stdout(() -> XExcelLoaderApp.main(NONE));
		assertTrue(printed, printed.contains("SHEET[0] getFirstRowNum = [0], getLastRowNum = [2]\n"));
	}

	@Test
	public void loaderStacksEachSheetAfterThePrevious() throws Throwable {
		File book = File.createTempFile("loader", ".xlsx");
		book.deleteOnExit();
		write(book, null, fiveSheets());
		XDataSet5 ds = dataSet(2);
		stdout(() -> new XExcelLoader().loadExcelToXDataSet(ds, "DS", 2, book.getPath(), 1, 3, 1, 1));
		assertEquals(MIDDLE_SHEETS, rows(ds));
	}
}
