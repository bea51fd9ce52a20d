package jalrovex.servlet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Excel 파일을 업로드하는 서블릿의 구현 클래스
 * 
 * 	<servlet>
		<servlet-name>XExcelUpload</servlet-name>
		<servlet-class>jalrovex.servlet.XExcelUpload</servlet-class>
		<init-param>
			<description>LOG_LEVEL(optional) DEBUG,INFO,WARN,ERROR,FATAL</description>
			<param-name>LOG_LEVEL</param-name>
			<param-value>DEBUG</param-value>
		</init-param>
		<init-param>
			<description>TEMP_DIR(optional) for temp file during uplaoding</description>
			<param-name>TEMP_DIR</param-name>
			<param-value>/JalroVex/WebContent/temp</param-value>
		</init-param>
	</servlet>
	<servlet-mapping>
		<servlet-name>XExcelUpload</servlet-name>
		<url-pattern>/XExcelUpload</url-pattern>
	</servlet-mapping>
 *
 */
public class XExcelUpload extends HttpServlet {

	private static final long serialVersionUID = -5623150471003745492L;
	
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * get 방식 리퀘스트 처리 루틴
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}
	
	/**
	 * post 방식 리퀘스트 처리 루틴
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		XExcelUploadCore xExcelUploadCore = null;
		
		try {
			// 서블릿의 환경 정보를 가져온다.
			String logLevel = this.getInitParameter("LOG_LEVEL");
			String dirPath = this.getInitParameter("TEMP_DIR");
			
			logger.debug("==============================================================");
			logger.info("XExcelUploadServlet start");
	
			// XExcelUploadCore를 생성한다.
			xExcelUploadCore = new XExcelUploadCore(request, response, logLevel);
			
			String saveFileAbsolutePath = xExcelUploadCore.saveFile(this.getServletContext(), dirPath);
			if(saveFileAbsolutePath == null || saveFileAbsolutePath.length() == 0) {
				return;
			}
			
			xExcelUploadCore.processFile(saveFileAbsolutePath);
			
			logger.info("XExcelUploadServlet end");
		} catch (Exception e) {
			logger.error("Exceptino Msg = " + e.getMessage());
			e.printStackTrace();
			// 처리 중 실패를 클라이언트에 에러 상태로 알린다.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
