/*
 * Runs XExcelLoader once against workbook_read.xlsx under FILE_BASE_DIR, loading only sheet 0,
 * from row 0 and column 0, into a dataset table named DS_EXCEL. The table name and its column
 * names are set on the XDataSet5 before the load call. Any of the four caught exceptions is
 * printed and the program ends.
 */
package jalrovex.test;

import java.io.IOException;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

import xdataset5.XDataSet5;
import xdataset5.exception.XDataException;

public class XExcelLoaderApp {
	public static String FILE_BASE_DIR = "D:\\SOFTBASE\\HTML\\xexcel5\\WebContent\\sample_file\\";
	
	public static void main(String[] args) {
		XExcelLoader xExcelLoader = null;
		XDataSet5 xDataSet5 = null;
		
		
		try {
			xExcelLoader = new XExcelLoader();
			xDataSet5 = new XDataSet5();
			
			String dataSetName = "DS_EXCEL";
			int dataSetColumnCount = 10;
			String fileAbsolutePath = FILE_BASE_DIR + "workbook_read.xlsx";
			int startSheetIndex = 0;
			int endSheetIndex = 0;
			int startRowIndex = 0;
			int startColumnIndex = 0;
			
			String[] dataSetColumnNames = null;
			
			xDataSet5.setDataSetName(dataSetName);
			
			// Names the ten columns COL0 to COL9 to match dataSetColumnCount, which the loader
			// also uses to fill missing rows.
			dataSetColumnNames = new String[dataSetColumnCount];
			for (int i = 0; i < dataSetColumnCount; i++ ) {
				dataSetColumnNames[i] = "COL" + String.valueOf(i);
			}
			
			xDataSet5.setColumnNames(dataSetName, dataSetColumnNames);
			
			
			xExcelLoader.loadExcelToXDataSet(xDataSet5, dataSetName, dataSetColumnCount, fileAbsolutePath, startSheetIndex, endSheetIndex, startRowIndex, startColumnIndex);
			
		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (EncryptedDocumentException e) {
			e.printStackTrace();
			
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			
		} catch (XDataException e) {
			e.printStackTrace();
		}
		
	}
	
	

}
