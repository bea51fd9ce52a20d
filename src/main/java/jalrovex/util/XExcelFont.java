/*
 * Holds a cell font's settings with built-in defaults and overwrites them from a JSON array laid
 * out as name, size, bold, italic, underline and strikeout.
 */
package jalrovex.util;

import org.json.simple.JSONArray;

public class XExcelFont {
	public String fontName = "맑은 고딕";
	public int fontSize = 9;
	public boolean isBold = false;
	public boolean isItalic = false;
	public boolean isUnderline = false;
	public boolean isStrikeout = false;
	
	public XExcelFont(){
		
	}
	public XExcelFont(JSONArray cellOptFont){
		parse(cellOptFont);
	}
	public void parse(JSONArray cellOptFont){
		// A null array keeps every default.
		if(cellOptFont == null){
			return;
		}
		
		this.fontName = (String)cellOptFont.get(0);
		
		// The size may come as a JSON integer (Long) or as a decimal string such as "11". Any
		// other type fails the String cast.
		Object fontSizeValue = cellOptFont.get(1);
		if (fontSizeValue instanceof Long) {
			this.fontSize = XExcelUtil.intArrValue(cellOptFont, 1, 9);
		} else {
			this.fontSize = Integer.parseInt((String) cellOptFont.get(1), 10);
		}
		
		this.isBold = XExcelUtil.boolArrValue(cellOptFont, 2, false);
	
		this.isItalic = XExcelUtil.boolArrValue(cellOptFont, 3, false);
		this.isUnderline = XExcelUtil.boolArrValue(cellOptFont, 4, false);
		this.isStrikeout = XExcelUtil.boolArrValue(cellOptFont, 5, false);
	}
}
