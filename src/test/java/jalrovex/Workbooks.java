package jalrovex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import xdataset5.XDataSet5;

/** Workbooks made with POI for the tests, and the data sets read back as the servlet returns them. */
public class Workbooks {

	/** Sheets S0 to S4: a header row, then two rows whose first column is to be skipped. */
	public static Object[][][] fiveSheets() {
		Object[][][] sheets = new Object[5][][];
		for (int s = 0; s < 5; s++) {
			sheets[s] = new Object[][] { { "h", "h", "h" }, { "-", s + "a", s + "b" }, { "-", s + "c", s + "d" } };
		}
		return sheets;
	}

	/** Rows of sheets 1 to 3 of fiveSheets from row 1 and column 1. */
	public static final String MIDDLE_SHEETS = "[[\"1a\",\"1b\"],[\"1c\",\"1d\"],[\"2a\",\"2b\"],[\"2c\",\"2d\"],[\"3a\",\"3b\"],[\"3c\",\"3d\"]]";

	/** Strings, numbers, and formulas written as "=A1+B1" with a stale cached 0; .xls or .xlsx by the file's extension. */
	public static File write(File file, String password, Object[][]... sheets) throws Exception {
		boolean xls = file.getName().endsWith(".xls");
		Workbook wb = xls ? new HSSFWorkbook() : new XSSFWorkbook();
		for (int s = 0; s < sheets.length; s++) {
			Sheet sheet = wb.createSheet("S" + s);
			for (int r = 0; r < sheets[s].length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < sheets[s][r].length; c++) {
					Object value = sheets[s][r][c];
					Cell cell = row.createCell(c);
					if (value instanceof Number) {
						cell.setCellValue(((Number) value).doubleValue());
					} else if (((String) value).startsWith("=")) {
						cell.setCellFormula(((String) value).substring(1));
						cell.setCellValue(0);
					} else {
						cell.setCellValue((String) value);
					}
				}
			}
		}
		if (password == null || xls) {
			// HSSF encrypts what it writes while a password is set on the thread.
			Biff8EncryptionKey.setCurrentUserPassword(password);
			try (OutputStream out = new FileOutputStream(file)) {
				wb.write(out);
			} finally {
				Biff8EncryptionKey.setCurrentUserPassword(null);
			}
		} else {
			POIFSFileSystem fs = new POIFSFileSystem();
			Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
			encryptor.confirmPassword(password);
			try (OutputStream out = encryptor.getDataStream(fs)) {
				wb.write(out);
			}
			try (OutputStream out = new FileOutputStream(file)) {
				fs.writeFilesystem(out);
			}
		}
		wb.close();
		return file;
	}

	/** A data set "DS" with the columns COL0 and on. */
	public static XDataSet5 dataSet(int columnCount) throws Exception {
		XDataSet5 xDataSet5 = new XDataSet5();
		xDataSet5.setDataSetName("DS");
		String[] names = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			names[i] = "COL" + i;
		}
		xDataSet5.setColumnNames("DS", names);
		return xDataSet5;
	}

	/** The JSON that returnData writes to the response. */
	public static JSONObject returnData(XDataSet5 xDataSet5) throws Exception {
		StringWriter body = new StringWriter();
		PrintWriter writer = new PrintWriter(body);
		xDataSet5.setHttpResponse((HttpServletResponse) Proxy.newProxyInstance(Workbooks.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("getWriter") ? writer : null));
		xDataSet5.returnData();
		return (JSONObject) new JSONParser().parse(body.toString());
	}

	/** The rows of the first data set in returnData's JSON, as text. */
	public static String rows(JSONObject json) {
		JSONArray dataSets = (JSONArray) json.get("dataSets");
		return dataSets.isEmpty() ? "no data set" : String.valueOf(((JSONObject) dataSets.get(0)).get("rows"));
	}

	public static String rows(XDataSet5 xDataSet5) throws Exception {
		return rows(returnData(xDataSet5));
	}

	public interface Action {
		void run() throws Throwable;
	}

	/** What the action prints to System.out. */
	public static String stdout(Action action) throws Throwable {
		PrintStream original = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try {
			action.run();
		} finally {
			System.setOut(original);
		}
		return captured.toString("UTF-8");
	}
}
