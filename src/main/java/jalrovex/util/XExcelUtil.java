/*
 * Static helpers that convert between pixels and spreadsheet width and height units. They also
 * read typed values out of json-simple objects and arrays, falling back to defaults.
 */
package jalrovex.util;

import java.awt.Color;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class XExcelUtil {

	public static final short EXCEL_COLUMN_WIDTH_FACTOR = 256;
	public static final int UNIT_OFFSET_LENGTH = 7;
	/**
	 * Width units for each leftover pixel count from 0 to 6 beyond whole seven-pixel steps,
	 * roughly 256/7 per pixel.
	 */
	public static final int[] UNIT_OFFSET_MAP = new int[] { 0, 36, 73, 109, 146, 182, 219 };

	public static short pixel2WidthUnits(int pxs) {
		// Each whole group of seven pixels adds 256 units, and the remainder adds a table entry.
		// For example, 20 px gives 2×256 + 219 (for 6 px) = 731.
		short widthUnits = (short) (EXCEL_COLUMN_WIDTH_FACTOR * (pxs / UNIT_OFFSET_LENGTH));
		widthUnits += UNIT_OFFSET_MAP[(pxs % UNIT_OFFSET_LENGTH)];
		return widthUnits;
	}
	
	public static int widthUnits2Pixel(short widthUnits) {

		int pixels = (widthUnits / EXCEL_COLUMN_WIDTH_FACTOR) * UNIT_OFFSET_LENGTH;

		int offsetWidthUnits = widthUnits % EXCEL_COLUMN_WIDTH_FACTOR;
		// This is the inverse calculation. For 731 units, 731/256 = 2 gives 14 px, and round(219 /
		// 36.57) = 6 gives 20 px in total.
		pixels += Math.round(offsetWidthUnits / ((float) EXCEL_COLUMN_WIDTH_FACTOR / (float) UNIT_OFFSET_LENGTH));
		return pixels;
	}

	public static short pixel2HeightUnits(int pxs) {
		
		// Fifteen units per pixel, so 20 px becomes 300.
		return (short) (pxs * 15);
	}

	public static int intValue(JSONObject jsonObj, String key, int defaultValue) {
		// A missing key returns the default. json-simple stores integral numbers as Long, so a
		// Double or any other type fails this cast.
		Long longValue = (Long) jsonObj.get(key);
		if (longValue == null) {
			return defaultValue;
		}

		return longValue.intValue();
	}

	public static boolean boolValue(JSONObject jsonObj, String key, boolean defaultValue) {
		Boolean boolValue = (Boolean) jsonObj.get(key);
		if (boolValue == null) {
			return defaultValue;
		}

		return boolValue;
	}

	public static boolean boolArrValue(JSONArray jsonArr, int index, boolean defaultValue) {
		Boolean boolValue = (Boolean) jsonArr.get(index);
		if (boolValue == null) {
			return defaultValue;
		}

		return boolValue;
	}

	public static int intArrValue(JSONArray jsonArr, int index, int defaultValue) {
		Long longValue = (Long) jsonArr.get(index);
		if (longValue == null) {
			return defaultValue;
		}

		return longValue.intValue();
	}

	public static Color arr2Color(JSONArray rgbArr) {
		// Each component must be a Long, and java.awt.Color rejects values outside 0–255.
		return new Color(((Long) rgbArr.get(0)).intValue(), ((Long) rgbArr.get(1)).intValue(),
				((Long) rgbArr.get(2)).intValue());
	}

	/**
	 * Produces big-endian bytes, filling from the last byte with the lowest eight bits. For
	 * example, 258 becomes 0,0,0,0,0,0,1,2.
	 */
	public static byte[] longToBytes(long l) {
		byte[] result = new byte[8];
		for (int i = 7; i >= 0; i--) {
			result[i] = (byte) (l & 0xFF);
			l >>= 8;
		}
		return result;
	}
}
