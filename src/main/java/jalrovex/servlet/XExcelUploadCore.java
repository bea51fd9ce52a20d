package jalrovex.servlet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import xdataset5.XDataSet5;

import jalrovex.excel.XLS2XDATASET;
import jalrovex.excel.XLSX2XDATASET;

/**
 * Excel 파일을 업로드하는 서블릿의 핵심 클래스
 *
 */
public class XExcelUploadCore {

	private static final long serialVersionUID = 5865251205232755256L;
	
	// 메모리에 임시 저장할 때의 최대 사이즈를 지정한다(byte).
	int maxMemoryFileSize = 10;						
	
	// 업로드할 수 있는 최대 사이즈를 설정한다(1000MB).
	int maxFileSize = 1048576000;					
	
	// 엑셀(XLSX) 시트의 최대 열 개수
	private static final int MAX_EXCEL_COLUMN_COUNT = 16384;
	String contextRootDir = "";
	String tempDirAbsolutePath = "";				// 임시 디렉토리 패스
	String saveBaseDirAbsolutePath = "";			// 업로드 파일을 저장하는 base 디렉토리
	String saveFileAbsolutePath = "";				// 업로드 한 파일의 절대 경로
	String fileNameExt = "";
	String errorMsg = "";
	HttpServletRequest request = null;			
	HttpServletResponse response = null;			
	HashMap<String, String> paramMap = null;

	protected Log logger = null;

	XDataSet5 xDataSet5 = null;				// request(dataset)를 XDATASET형태로 saving하려고 할 경우
	
	/**
	 * 생성자
	 */
	public XExcelUploadCore(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
		this.response = response;
		this.paramMap = new HashMap<String, String>();

		logger = LogFactory.getLog(getClass());
	}
	
	/**
	 * 생성자
	 */
	public XExcelUploadCore(HttpServletRequest request, HttpServletResponse response, String logLevel) {
		this.request = request;
		this.response = response;
		this.paramMap = new HashMap<String, String>();

		logger = LogFactory.getLog(getClass());
	}
	
	
	/**
	 * 업로드 처리를 한다.
	 * @param context 서블릿 컨텍스트
	 * @param dirPath 기준 디렉토리(null이면 컨텍스트 루트를 사용한다)
	 */
	public String saveFile(ServletContext context, String dirPath) {

		String resPath = "";
		
		if(dirPath != null) {
			this.contextRootDir = dirPath;
		}
		else {
			this.contextRootDir = context.getRealPath("/");
			
			if (this.contextRootDir == null){
				dirPath = XExcelDownload.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				// 드라이브 문자(:)가 없는 패스(Unix)는 맨 앞의 / 를 남긴다.
				resPath = dirPath.indexOf(":") < 0 ? dirPath : dirPath.substring(dirPath.indexOf(":")+2);
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("."));
				resPath += "/";
				
				this.contextRootDir = resPath;
			}
		}
		
		if( !this.contextRootDir.endsWith(File.separator) ) {
			this.contextRootDir = this.contextRootDir + File.separator;
		}
		
		if(this.tempDirAbsolutePath.length() == 0) {
			this.tempDirAbsolutePath = this.contextRootDir + "temp";
		}

		if(this.saveBaseDirAbsolutePath.length() == 0) {
			this.saveBaseDirAbsolutePath = this.contextRootDir + "upload";
		}
		
		return saveFile();
	}
	
	/**
	 * 업로드 처리를 한다.
	 * @param tempDirAbsolutePath 임시 디렉토리 패스
	 * @param saveBaseDirAbsolutePath 업로드 파일을 저장하는 base 디렉토리
	 */
	public String saveFile(String tempDirAbsolutePath, String saveBaseDirAbsolutePath) {

		this.tempDirAbsolutePath = tempDirAbsolutePath;
		this.saveBaseDirAbsolutePath = saveBaseDirAbsolutePath;

		return saveFile();
	}
	
	
	/**
	 * 업로드 처리를 한다.
	 */
	private String saveFile() {

		ServletFileUpload uploadHandler = null;
		List<?> fileItemList = null;								// 서블릿에서 받은 파라미터들을 가진다.
		Iterator<?> formFieldIter = null;
		Iterator<?> fileItemIter = null;
		
		String fieldName = "";
		String fieldValue = "";
		FileItem fileItem = null;							// 업로드 파일시에만 있는 오브젝트
		String origin = "";

		try {
			logger.info("saveFile start");
			logger.info("tempDirAbsolutePath = " + tempDirAbsolutePath);
			logger.info("saveBaseDirAbsolutePath = " + saveBaseDirAbsolutePath);

			// 업로드된 파일을 파일을 임시로 저장할 디렉토리 패스 및 업로드 된 파일을 저장할 디렉토리 패스를 체크한다.
			makeDirUsingDirPath(this.tempDirAbsolutePath);
			makeDirUsingDirPath(this.saveBaseDirAbsolutePath);
			
			xDataSet5 = new XDataSet5();
			xDataSet5.setHttpResponse(response);

			// origin을 확인한다.
			origin = request.getHeader("Origin");
			logger.info("origin = " + origin);
			
			// origin에 따라 CORS 헤더를 설정한다.
			if(origin == null) {
				response.setHeader("Access-Control-Allow-Origin", "*");
			}
			else {
				response.setHeader("Access-Control-Allow-Origin", origin);
			}
			
			
			// Check that we have a file upload request
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);

			if (!isMultipart) {
				logger.error("There is no multipart data in request");
				
				xDataSet5.setErrorMessage("ERROR", "There is no multipart data in request");
				xDataSet5.returnData();
				return saveFileAbsolutePath;
			}

			// File Upload Handler를 생성한다.
			uploadHandler = getFileUploadProcessor();
			logger.info("Success to create a file upload handler");

			// 리퀘스트 받은 파라미터들을 저장한다.
			fileItemList = uploadHandler.parseRequest(request);
			formFieldIter = fileItemList.iterator();

			// 전달된 파라미터들을 값을 paramMap에 저장한다.
			while(formFieldIter.hasNext()) {
				fileItem = (FileItem)formFieldIter.next();
				
				if(fileItem.isFormField()) {

					fieldName = fileItem.getFieldName();
					fieldValue = fileItem.getString();

					// 암호는 로그에 남기지 않는다.
					logger.info("fieldName = " + fieldName + ", fieldValue = " + ("EXCEL_PASSWORD".equals(fieldName) ? "****" : fieldValue));
					paramMap.put(fieldName, fieldValue);
				}
			}
						
			// 파일을 처리한다.
			fileItemIter = fileItemList.iterator();

			while (fileItemIter.hasNext()) {
				fileItem = (FileItem)fileItemIter.next();

				if(fileItem.isFormField()) {
					continue;
				}
				else {
					saveFileAbsolutePath = handleUploadFile(fileItem, paramMap);
					if(saveFileAbsolutePath == null) {
						logger.error("saveFileAbsolutePath is null, errorMsg = " + errorMsg);
						
						xDataSet5.setErrorMessage("ERROR", errorMsg);
						xDataSet5.returnData();
						return saveFileAbsolutePath;
					}

					break;
				}
			}

		}
		catch (Exception e) {
			logger.error("Exceptino Msg = " + e.getMessage());
			e.printStackTrace();
			
			try {
				if(xDataSet5 != null) {
					xDataSet5.setErrorMessage("XDATA_ERROR", e.getMessage());
					xDataSet5.returnData();
				}
			} catch(Exception ex) {
				logger.error("Exceptino Msg = " + e.getMessage());
			}
			
			return saveFileAbsolutePath;
		}
		finally {			
			// 임시 디렉토리에 저장된 파라미터와 파일 아이템을 삭제한다.
			if(fileItemList != null) for(Object item : fileItemList) ((FileItem)item).delete();
			return saveFileAbsolutePath;
		}
	}
	
	
	/**
	 * 업로드 한 Excel 파일을 로딩한다.
	 */
	public void processFile(String saveFileAbsolutePath) {
		this.saveFileAbsolutePath = saveFileAbsolutePath;
		processFile();
	}
	
	/**
	 * 업로드 한 Excel 파일을 로딩한다.
	 */
	public void processFile() {
		
		try {
			logger.info("processFile start");
			
			// 업로드 파일을 DataSet에 로딩한다.
			loadExcelFileData(paramMap, saveFileAbsolutePath);

			// 업로드한 파일을 삭제한다.
			deleteUploadFile(saveFileAbsolutePath);				
			
			// DataSet을 리턴한다.
			xDataSet5.returnData();
			
			logger.info("processFile end");
		}
		catch (Exception e) {
			logger.error("Exception Msg = " + e.getMessage());
			e.printStackTrace();
			
			// 로딩에 실패해도 업로드한 파일을 삭제한다.
			deleteUploadFile(saveFileAbsolutePath);
					
			try {
				if(xDataSet5 != null) {
					xDataSet5.setErrorMessage("XDATA_ERROR", e.getMessage());
					xDataSet5.returnData();
				}
			} catch(Exception ex) {
				logger.error("Exceptino Msg = " + e.getMessage());
			}
		}
	}
	
	/**
	 * 임시 디렉토리로 업로드 된 파일을 DataSet 오브젝트로 로딩한다.
	 */
	public void loadExcelFileData(HashMap<String, String> paramMap, String fileAbsolutePath) throws RuntimeException {

		
		// 엑셀 읽기에 필요한 파라미터들
		int startSheetIndex = 0;						// 시작 시트 번호
		int endSheetIndex = 0;							// 끝 시트 번호
		int startRowIndex = 0;							// 시작 행 번호
		int startColumnIndex = 0;						// 시작 열 번호
		int dataSetColumnCount = 1;					// 데이터셋의 컬럼 개수
		int gridSubRowCount = 1;						// 데이터그리드의 sub row개수
		int excelRowCountPerGridRow = gridSubRowCount;			// 엑셀에서 데이터그리드 row 1개에 해당하는 row 개수
		String dataSetName = "DS_EXCEL";
		String[] dataSetColumnNames = null;
		String excelPassword = "";
		
		try {
			
			startSheetIndex = paramMap.get("START_SHEET_INDEX") == null ? 0 : Integer.valueOf(paramMap.get("START_SHEET_INDEX"));
			endSheetIndex = paramMap.get("END_SHEET_INDEX") == null ? 0 : Integer.valueOf(paramMap.get("END_SHEET_INDEX"));
			startRowIndex = paramMap.get("START_ROW_INDEX") == null ? 0 : Integer.valueOf(paramMap.get("START_ROW_INDEX"));
			startColumnIndex = paramMap.get("START_COLUMN_INDEX") == null ? 0 : Integer.valueOf(paramMap.get("START_COLUMN_INDEX"));
			dataSetColumnCount = paramMap.get("DATASET_COLUMN_COUNT") == null ? 1 : Integer.valueOf(paramMap.get("DATASET_COLUMN_COUNT"));
			gridSubRowCount = paramMap.get("GRID_SUB_ROW_COUNT") == null ? 1 : Integer.valueOf(paramMap.get("GRID_SUB_ROW_COUNT"));
			excelRowCountPerGridRow = paramMap.get("EXCEL_ROW_COUNT_PER_GRID_ROW") == null ? gridSubRowCount : Integer.valueOf(paramMap.get("EXCEL_ROW_COUNT_PER_GRID_ROW"));
			excelPassword = paramMap.get("EXCEL_PASSWORD") == null ? "" : paramMap.get("EXCEL_PASSWORD");
			
			logger.info("startSheetIndex = " + startSheetIndex);
			logger.info("endSheetIndex = " + endSheetIndex);
			logger.info("startRowIndex = " + startRowIndex);
			logger.info("startColumnIndex = " + startColumnIndex);
			logger.info("gridSubRowCount = " + gridSubRowCount);
			logger.info("excelRowCountPerGridRow = " + excelRowCountPerGridRow);
			logger.info("dataSetName = " + dataSetName);
			
			if(dataSetColumnCount < 0 || dataSetColumnCount > MAX_EXCEL_COLUMN_COUNT) {
				throw new IllegalArgumentException("DATASET_COLUMN_COUNT out of range: " + dataSetColumnCount);
			}
			
			this.xDataSet5.setDataSetName(dataSetName);
			dataSetColumnNames = new String[dataSetColumnCount];
			for(int i = 0; i < dataSetColumnCount; i++) {
				dataSetColumnNames[i] = "COL" + String.valueOf(i);
			}
			this.xDataSet5.setColumnNames(dataSetName, dataSetColumnNames);
			
			if(fileNameExt.compareToIgnoreCase("XLSX") == 0) {
				XLSX2XDATASET converter = new XLSX2XDATASET(this.xDataSet5, dataSetName, dataSetColumnCount, fileAbsolutePath, startSheetIndex, endSheetIndex, startRowIndex, startColumnIndex);
				converter.process(excelPassword);
			}
			else if(fileNameExt.compareToIgnoreCase("XLS") == 0) {
				logger.debug("@@1 start");
				XLS2XDATASET converter = new XLS2XDATASET(this.xDataSet5, dataSetName, dataSetColumnCount, fileAbsolutePath, startSheetIndex, endSheetIndex, startRowIndex, startColumnIndex);
				converter.process(excelPassword);
				logger.debug("@@1 end");
			}
			
			return;
		} catch (Exception e) {
			logger.error("loadExcelFileData = " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	
	/**
	 * 업로드 한 파일을 삭제한다.
	 */
	public void deleteUploadFile(String fileAbsolutePath) {
		File file = new File(fileAbsolutePath);
		if(file.exists()) file.delete();
	}
	

	/**
	 * 업로드 된 파일을 핸들한다.
	 */
	public String handleUploadFile(FileItem fileItem, HashMap<String, String> paramMap) throws Exception {
		
		String saveFileAbsolutePath = "";
		String saveFileName = "";
		String filePath = fileItem.getName();
		String fileName = FilenameUtils.getName(filePath);
		
		this.fileNameExt = FilenameUtils.getExtension(fileName);			// XLSX, XLS, CSV, TXT, JSON, ...
		
		logger.info("filePath = " + filePath);
		logger.info("fileName = " + fileName);
		logger.info("fileNameExt = " + fileNameExt);
		
		logger.info("getContentType = " + fileItem.getContentType());
		logger.info("getSize = " + fileItem.getSize());

		// 전체 파일 패스를 생성한다.
		saveFileAbsolutePath = saveBaseDirAbsolutePath;

		// 랜덤 함 파일명을 생성한다.
		saveFileName = getRandomFileName();
		
		// 전체 저장할 파일 패스를 만든다.
		saveFileAbsolutePath = saveFileAbsolutePath + File.separator + saveFileName;
		logger.info("saveFileAbsolutePath = " + saveFileAbsolutePath);

		// 디렉토리를 생성한다.
		makeDirUsingFilePath(saveFileAbsolutePath);

		// 업로드 된 파일을 임시 저장 장소에 복사한다.
		int retryCount = 0;
		
		while(true) {
			try {
				fileItem.write(new File(saveFileAbsolutePath));
			} catch (Exception e) {
				logger.error("Exception Msg = " + e.getMessage());
				if (++retryCount > 5) {
					logger.error("Fail to wirte a file");
					this.errorMsg =  "Fail to wirte a file";

					// 업로드 된 파일을 삭제한다.
					deleteUploadFile(saveFileAbsolutePath);

					return null;
				} else {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
					}
					continue;
				}
			}
			break;
		}
		
		logger.info("Success To Wirte File");

		// 메모리에 올려진 파일을 삭제한다.
		fileItem.delete();

		return saveFileAbsolutePath;
	}
	
	
	
	/**
	 * 문자열의 characterset은 변환하지 않고 그대로 반환한다(null이면 빈 문자열).
	 */
	public String msgCharacterSetConvert(String message) throws UnsupportedEncodingException {
		if(message == null) return "";

		logger.info("don't change character set");
		
		return message;
	}
	

	/**
	 * 업로드 성공 메시지를 반환한다.
	 */
	public String getSuccessMsg(String saveFileName) throws UnsupportedEncodingException {
		StringBuffer returnMsg = new StringBuffer();

		returnMsg.append("SUCCESS");
		
		return msgCharacterSetConvert(returnMsg.toString());
	}

	
	/**
	 * 업로드 실패 메시지를 반환한다.
	 */
	public String getErrorMsg(String errorMsg) throws UnsupportedEncodingException {
		StringBuffer returnMsg = new StringBuffer();

		returnMsg.append(errorMsg);
		
		return msgCharacterSetConvert(returnMsg.toString());
	}
	
	
	/**
	 * 업로드 된 파일이 저장될 파일 명을 랜덤으로 생성한다.
	 */
	private String getRandomFileName() {
		
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	/**
	 * 업로드 된 임시 파일을 핸들링하는 오브젝트를 생성한다.
	 */
	private ServletFileUpload getFileUploadProcessor() {
		
		// Tell the factory where to store files that are over the threshold
		// (if bigger than threshold, store in file)
		// Create a factory for disk-based file items
		DiskFileItemFactory factory = new DiskFileItemFactory();

		// 임시 디렉토리 위치.
		File tempDir = new File(tempDirAbsolutePath);
		if(!tempDir.exists()) tempDir.mkdirs();
		factory.setRepository(tempDir);
		
		// 그 파일의 메모리의 최대 사이즈를 설정한다.
		factory.setSizeThreshold(maxMemoryFileSize);
		
		// Create a new file upload handler
		ServletFileUpload upload = new ServletFileUpload(factory);
		
		// 파일의 최대 사이즈를 설정한다. maximum file size to be uploaded.
		upload.setSizeMax(maxFileSize);
		
		// 헤더 인코딩을 UTF-8로 설정한다.
		upload.setHeaderEncoding("UTF-8");

		return upload;
	}
	
	/**
	 * 파일 패스를 이용하여 해당 디렉토리를 생성한다.
	 */
	public void makeDirUsingFilePath(String fileAbsolutePath) {
		
		File oFile = new File(fileAbsolutePath);
		File oDir = oFile.getParentFile();
		if (!oDir.exists()) oDir.mkdirs();
		
		return;
	}
	
	/**
	 * 디렉토리 패스를 이용하여 해당 디렉토리를 생성한다.
	 */
	public void makeDirUsingDirPath(String dirAbsolutePath) {

		File oDir = new File(dirAbsolutePath);
		if (!oDir.exists()) oDir.mkdirs();
		return;
	}
}
