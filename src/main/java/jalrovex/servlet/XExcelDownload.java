package jalrovex.servlet;

import javax.servlet.http.HttpServlet;

/**
 * Excel 파일을 다운로드하는 서블릿의 구현 클래스
 * 
 * XExcelUploadCore 는 컨텍스트 루트를 알 수 없을 때 이 클래스가 배포된 위치를 기준으로 삼는다.
 */
public class XExcelDownload extends HttpServlet {

}
