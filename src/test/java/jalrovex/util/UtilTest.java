package jalrovex.util;

import static jalrovex.Workbooks.stdout;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

public class UtilTest {

	@Test
	public void fontParsesTextAndNumberSizes() throws Exception {
		XExcelFont font = new XExcelFont((JSONArray) new JSONParser().parse("[\"Arial\", \"12\", false, true, false, true]"));
		assertEquals("Arial", font.fontName);
		assertEquals(12, font.fontSize);
		assertFalse(font.isBold);
		assertTrue(font.isItalic);
		assertFalse(font.isUnderline);
		assertTrue(font.isStrikeout);

		font.parse((JSONArray) new JSONParser().parse("[\"Dotum\", 10, false, false, true, false]"));
		assertEquals(10, font.fontSize);
		assertFalse(font.isBold);
		assertTrue(font.isUnderline);
		font.parse((JSONArray) new JSONParser().parse("[\"Dotum\", 10, true, false, false, false]"));
		assertTrue(font.isBold);

		font = new XExcelFont(null);
		assertEquals("맑은 고딕", font.fontName);
		assertEquals(9, font.fontSize);
	}

	@Test
	public void conversions() throws Exception {
		assertEquals(3657, XExcelUtil.pixel2WidthUnits(100));
		assertEquals(100, XExcelUtil.widthUnits2Pixel((short) 3657));
		assertEquals(300, XExcelUtil.pixel2HeightUnits(20));

		JSONObject options = (JSONObject) new JSONParser().parse("{\"size\": 14, \"bold\": true}");
		assertEquals(14, XExcelUtil.intValue(options, "size", 9));
		assertEquals(9, XExcelUtil.intValue(options, "width", 9));
		assertTrue(XExcelUtil.boolValue(options, "bold", false));
		assertTrue(XExcelUtil.boolValue(options, "italic", true));

		JSONArray values = (JSONArray) new JSONParser().parse("[255, null, 7]");
		assertEquals(new Color(255, 128, 7), XExcelUtil.arr2Color((JSONArray) new JSONParser().parse("[255, 128, 7]")));
		assertEquals(5, XExcelUtil.intArrValue(values, 1, 5));
		assertFalse(XExcelUtil.boolArrValue(values, 1, false));

		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, (byte) 0xFF }, XExcelUtil.longToBytes(0x01020304050607FFL));
	}

	@Test
	public void loggerPrintsOnlyFromItsLevelUp() throws Throwable {
		XExcelLogger logger = new XExcelLogger("ERROR");
		String printed = stdout(() -> {
			logger.debug("d");
			logger.info("i");
			logger.warn("w");
			logger.error("e");
		});
		assertTrue(printed, printed.matches("\\[[-0-9 :.]+\\] ERROR e\n"));

		logger.setLogLevel("unknown");
		printed = stdout(() -> {
			logger.info("i");
			logger.warn("w");
		});
		assertTrue(printed, printed.endsWith("] WARN  w\n") && !printed.contains(" i\n"));

		logger.setLogLevel("debug");
		assertTrue(stdout(() -> logger.debug("d")).endsWith("] DEBUG d\n"));
	}
}
