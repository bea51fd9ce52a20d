package jalrovex.excel;

import static jalrovex.Workbooks.MIDDLE_SHEETS;
import static jalrovex.Workbooks.dataSet;
import static jalrovex.Workbooks.fiveSheets;
import static jalrovex.Workbooks.rows;
import static jalrovex.Workbooks.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xdataset5.XDataSet5;

/** Each converter loads sheets 1 to 3 of five, from row 1 and column 1, into two columns. */
public class ConvertersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Object[][] formulaSheet = { { 1, 2, "=A1+B1" } };

	private File book(String name, String password) throws Exception {
		return write(folder.newFile(name), password, fiveSheets());
	}

	@Test
	public void xlsxStreamsSheetsOneAfterAnother() throws Exception {
		XDataSet5 ds = dataSet(2);
		new XLSX2XDATASET(ds, "DS", 2, book("a.xlsx", null).getPath(), 1, 3, 1, 1).process("");
		assertEquals(MIDDLE_SHEETS, rows(ds));
	}

	@Test
	public void xlsx2ReevaluatesFormulas() throws Exception {
		XDataSet5 ds = dataSet(2);
		new XLSX2XDATASET2(ds, "DS", 2, book("a.xlsx", null).getPath(), 1, 3, 1, 1).process("");
		assertEquals(MIDDLE_SHEETS, rows(ds));

		File formula = write(folder.newFile("f.xlsx"), null, formulaSheet);
		ds = dataSet(3);
		new XLSX2XDATASET2(ds, "DS", 3, formula.getPath(), 0, 0, 0, 0).process("");
		assertEquals("[[\"1\",\"2\",\"3\"]]", rows(ds));
	}

	@Test
	public void xlsx2OpensEncryptedFileWithItsPassword() throws Exception {
		File formula = write(folder.newFile("f.xlsx"), "secret", formulaSheet);
		XDataSet5 ds = dataSet(3);
		new XLSX2XDATASET2(ds, "DS", 3, formula.getPath(), 0, 0, 0, 0).process("secret");
		assertEquals("[[\"1\",\"2\",\"3\"]]", rows(ds));
	}

	@Test
	public void xlsxBlanksRowsWithoutLoadedCellsAndFormatsNumbers() throws Exception {
		String path = write(folder.newFile("n.xlsx"), null, new Object[][] { { "-", 3.14159265, "b" }, { "-" } }).getPath();
		XDataSet5 ds = dataSet(2);
		new XLSX2XDATASET(ds, "DS", 2, path, 0, 0, 0, 1).process("");
		assertEquals("[[\"3.14159\",\"b\"],[\"\",\"\"]]", rows(ds));
		ds = dataSet(2);
		new XLSX2XDATASET2(ds, "DS", 2, path, 0, 0, 0, 1).process("");
		assertEquals("[[\"3.14159\",\"b\"],[\"\",\"\"]]", rows(ds));
	}

	@Test
	public void xlsxPasswordIsCheckedBeforeLoading() throws Exception {
		String path = book("e.xlsx", "secret").getPath();
		XDataSet5 ds = dataSet(2);
		new XLSX2XDATASET(ds, "DS", 2, path, 1, 3, 1, 1).process("secret");
		assertEquals(MIDDLE_SHEETS, rows(ds));
		try {
			new XLSX2XDATASET(dataSet(2), "DS", 2, path, 1, 3, 1, 1).process("wrong");
			fail("a wrong password must not open the file");
		} catch (Exception e) {
			assertEquals("Unable to process: document is encrypted", e.getMessage());
		}
	}

	@Test
	public void xlsStacksEveryLoadedSheetWithoutGaps() throws Exception {
		XDataSet5 ds = dataSet(2);
		new XLS2XDATASET(ds, "DS", 2, book("a.xls", null).getPath(), 1, 3, 1, 1).process("");
		assertEquals(MIDDLE_SHEETS, rows(ds));
	}

	@Test
	public void xls3LoadsAndWritesAnXlsxCopy() throws Exception {
		File xls = book("a.xls", null);
		XDataSet5 ds = dataSet(2);
		new XLS2XDATASET3(ds, "DS", 2, xls.getPath(), 1, 3, 1, 1).process("");
		assertEquals(MIDDLE_SHEETS, rows(ds));
		try (Workbook copy = WorkbookFactory.create(new File(xls.getPath() + ".xlsx"))) {
			assertEquals(5, copy.getNumberOfSheets());
			Sheet sheet = copy.getSheet("S2");
			assertEquals("2d", sheet.getRow(2).getCell(2).getStringCellValue());
		}

		File formula = write(folder.newFile("f.xls"), null, new Object[][] { { 1, 2, "=S0!A1+B1" } });
		ds = dataSet(3);
		new XLS2XDATASET3(ds, "DS", 3, formula.getPath(), 0, 0, 0, 0).process("");
		assertEquals("[[\"1\",\"2\",\"0\"]]", rows(ds));
		try (Workbook copy = WorkbookFactory.create(new File(formula.getPath() + ".xlsx"))) {
			assertEquals("S0!A1+B1", copy.getSheetAt(0).getRow(0).getCell(2).getCellFormula());
		}
	}

	@Test
	public void xlsReadsBooleansAndKeepsCommentedCells() throws Exception {
		File file = folder.newFile("c.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
			Sheet sheet = wb.createSheet("S0");
			Drawing<?> drawing = sheet.createDrawingPatriarch();
			Row first = sheet.createRow(0);
			first.createCell(0).setCellValue(true);
			first.createCell(1).setCellValue("v");
			Row second = sheet.createRow(1);
			second.createCell(0).setCellValue("a");
			second.createCell(1).setCellValue("w");
			for (Row row : new Row[] { first, second }) {
				row.getCell(1).setCellComment(drawing.createCellComment(new HSSFClientAnchor()));
			}
			wb.write(out);
		}
		String expected = "[[\"TRUE\",\"v\"],[\"a\",\"w\"]]";
		XDataSet5 ds = dataSet(2);
		new XLS2XDATASET(ds, "DS", 2, file.getPath(), 0, 0, 0, 0).process("");
		assertEquals(expected, rows(ds));
		ds = dataSet(2);
		new XLS2XDATASET3(ds, "DS", 2, file.getPath(), 0, 0, 0, 0).process("");
		assertEquals(expected, rows(ds));
		try (Workbook copy = WorkbookFactory.create(new File(file.getPath() + ".xlsx"))) {
			assertTrue(copy.getSheetAt(0).getRow(0).getCell(0).getBooleanCellValue());
		}
	}

	@Test
	public void xlsPasswordDecryptsOrFails() throws Exception {
		String path = book("e.xls", "secret").getPath();
		XDataSet5 ds = dataSet(2);
		new XLS2XDATASET(ds, "DS", 2, path, 1, 3, 1, 1).process("secret");
		assertEquals(MIDDLE_SHEETS, rows(ds));
		assertNull(Biff8EncryptionKey.getCurrentUserPassword());

		ds = dataSet(2);
		new XLS2XDATASET3(ds, "DS", 2, path, 1, 3, 1, 1).process("secret");
		assertEquals(MIDDLE_SHEETS, rows(ds));
		assertTrue(new File(path + ".xlsx").exists());
		assertNull(Biff8EncryptionKey.getCurrentUserPassword());

		try {
			new XLS2XDATASET(dataSet(2), "DS", 2, path, 1, 3, 1, 1).process("wrong");
			fail("a wrong password must not load");
		} catch (Exception expected) {
		}
		try {
			new XLS2XDATASET3(dataSet(2), "DS", 2, path, 1, 3, 1, 1).process("wrong");
			fail("a wrong password must not load");
		} catch (Exception expected) {
		}
		assertNull(Biff8EncryptionKey.getCurrentUserPassword());
	}

	@Test
	public void userModelReadsXlsAndXlsx() throws Exception {
		for (String name : new String[] { "a.xls", "a.xlsx" }) {
			XDataSet5 ds = dataSet(2);
			new EXCEL2XDATASET(ds, "DS", 2, book(name, null).getPath(), 1, 3, 1, 1).process();
			assertEquals(name, MIDDLE_SHEETS, rows(ds));
		}

		// A sheet shorter than the start row is skipped, and the sheets after it are still read.
		Object[][][] sheets = fiveSheets();
		sheets[2] = new Object[][] { { "h" } };
		XDataSet5 ds = dataSet(2);
		new EXCEL2XDATASET(ds, "DS", 2, write(folder.newFile("s.xlsx"), null, sheets).getPath(), 1, 3, 1, 1).process();
		assertEquals("[[\"1a\",\"1b\"],[\"1c\",\"1d\"],[\"3a\",\"3b\"],[\"3c\",\"3d\"]]", rows(ds));
	}

	@Test
	public void writersFillTheAddressGrid() throws Exception {
		File xls = new File(folder.getRoot(), "grid.xls");
		new XDATASET2XLS(null, "DS", 10, xls.getPath(), 0, 0, 0, 0).process();
		File xlsx = new File(folder.getRoot(), "grid.xlsx");
		new XDATASET2XLSX(null, "DS", 10, xlsx.getPath(), 0, 0, 0, 0).process();
		for (File file : new File[] { xls, xlsx }) {
			try (Workbook wb = WorkbookFactory.create(file)) {
				assertEquals(file.getName(), file == xlsx, wb instanceof XSSFWorkbook);
				Sheet sheet = wb.getSheet("new sheet");
				assertEquals(file.getName(), 99, sheet.getLastRowNum());
				assertEquals(file.getName(), "J100", sheet.getRow(99).getCell(9).getStringCellValue());
			}
		}
	}
}
