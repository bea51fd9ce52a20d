/*
 * Stand-in for the xdataset5 library, which no package registry serves: only what this project calls.
 * It holds named data sets of string cells and writes them, with an error code and message, to an
 * HTTP response as UTF-8 JSON.
 */
package xdataset5;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import xdataset5.exception.XDataException;

public class XDataSet5 {

	private final Map<String, List<String>> columnNames = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<List<String>>> rows = new LinkedHashMap<String, List<List<String>>>();
	private HttpServletResponse response = null;
	private String errorCode = "";
	private String errorMessage = "";

	public void setDataSetName(String dataSetName) {
		columnNames.put(dataSetName, new ArrayList<String>());
		rows.put(dataSetName, new ArrayList<List<String>>());
	}

	public void setColumnNames(String dataSetName, String[] names) throws XDataException {
		checkName(dataSetName);
		columnNames.put(dataSetName, new ArrayList<String>(Arrays.asList(names)));
	}

	public void setData(String dataSetName, int column, int row, String value) throws XDataException {
		checkName(dataSetName);
		if (column < 0 || row < 0) {
			throw new XDataException("Negative index: column " + column + ", row " + row);
		}
		List<List<String>> dataSetRows = rows.get(dataSetName);
		while (dataSetRows.size() <= row) {
			dataSetRows.add(new ArrayList<String>(Collections.nCopies(columnNames.get(dataSetName).size(), "")));
		}
		List<String> cells = dataSetRows.get(row);
		while (cells.size() <= column) {
			cells.add("");
		}
		cells.set(column, value);
	}

	public void setHttpResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setErrorMessage(String errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	@SuppressWarnings("unchecked")
	public void returnData() throws IOException {
		JSONArray dataSets = new JSONArray();
		for (String dataSetName : rows.keySet()) {
			JSONObject dataSet = new JSONObject();
			dataSet.put("name", dataSetName);
			dataSet.put("columns", columnNames.get(dataSetName));
			dataSet.put("rows", rows.get(dataSetName));
			dataSets.add(dataSet);
		}
		JSONObject result = new JSONObject();
		result.put("errorCode", errorCode);
		result.put("errorMessage", errorMessage);
		result.put("dataSets", dataSets);

		response.setContentType("application/json; charset=UTF-8");
		PrintWriter writer = response.getWriter();
		writer.write(result.toJSONString());
		writer.flush();
	}

	private void checkName(String dataSetName) throws XDataException {
		if (!rows.containsKey(dataSetName)) {
			throw new XDataException("Unknown data set: " + dataSetName);
		}
	}
}
