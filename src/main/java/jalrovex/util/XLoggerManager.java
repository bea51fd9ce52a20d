/*
 * Servlet that adjusts the log4j logger named "jalrovex" at runtime from request parameters. It
 * can copy appenders from a holding logger named "xexcel5TempLoger", keep just one of them, change
 * the level, and print the current appender names and level to standard output. GET and POST
 * follow the same path. A request whose logname is anything other than jalrovex changes nothing.
 * Appenders have to be configured on the holding logger first, because both appender operations
 * take them from there.
 */
package jalrovex.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;





public class XLoggerManager extends HttpServlet{

	private static final long serialVersionUID = 1L;
	
    /**
     * Commons-logging log under the same name. Its level-change messages therefore pass through
     * the logger this servlet reconfigures.
     */
    protected final static Log logger = LogFactory.getLog("jalrovex");

	
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		doPost(request, response);
	}  
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		
		String logname = request.getParameter("logname");
		String loglevel = request.getParameter("loglevel");
		String appenderName = request.getParameter("appender");
		String logprint = request.getParameter("logprint");
		
		if(logname != "" && logname != null && logname.equals("jalrovex")){
			if(appenderName != "" && appenderName != null){
				if(appenderName.toUpperCase().equals("ALL")){
					XLoggerManager.setAllAppender();
				} else if(appenderName.equals("xloggerconsole") || appenderName.equals("xloggerfile")){
					XLoggerManager.setLogAppender(appenderName);
				}
			}
			
			if(loglevel != "" && loglevel != null){
				// 모르는 레벨 이름이면 현재 레벨을 그대로 둔다.
				XLoggerManager.setLogLevel(logname, Level.toLevel(loglevel, Logger.getLogger(logname).getLevel()));
			}
			
			// Printing runs after the appender and level changes, so the output reflects the new
			// state.
			if(logprint != "" && logprint != null && logprint.toUpperCase().equals("TRUE")){
				XLoggerManager.getAllAppender();
			}
		}
	}
	
	public static void setAllAppender() {
		// Adds every appender held by the holding logger to jalrovex. Appenders already attached
		// from elsewhere are not removed.
		Logger tempLogger = Logger.getLogger("xexcel5TempLoger");
		Logger xexcel5Logger = Logger.getLogger("jalrovex");

		@SuppressWarnings("unchecked")
		Enumeration<Appender> appenders = (Enumeration<Appender>) tempLogger.getAllAppenders();

		while (appenders.hasMoreElements()) {
			
			Appender appender = appenders.nextElement();
			
			xexcel5Logger.addAppender(appender);
						
		}
	}
	
	public static void getAllAppender() {
		Logger xexcel5Logger = Logger.getLogger("jalrovex");

		@SuppressWarnings("unchecked")
		Enumeration<Appender> appenders = (Enumeration<Appender>) xexcel5Logger.getAllAppenders();

		while (appenders.hasMoreElements()) {
			
			Appender appender = appenders.nextElement();
						
			System.out.println("[Jalrovex Logger Info] appender : " + appender.getName());			
		}

		System.out.println("[Jalrovex Logger Info] LogLevel : " + xexcel5Logger.getLevel());
		
	}
	
	public static void setLogAppender(String appenderName) {
		Logger tempLogger = Logger.getLogger("xexcel5TempLoger");
		Logger xexcel5Logger = Logger.getLogger("jalrovex");

		@SuppressWarnings("unchecked")
		Enumeration<Appender> appenders = (Enumeration<Appender>) tempLogger.getAllAppenders();

		while (appenders.hasMoreElements()) {
			
			Appender appender = appenders.nextElement();
			
			// Holding-logger appenders with any other name are detached from jalrovex, so the
			// named one is the only holding-logger appender left. Appenders attached from other
			// sources are untouched.
			if (appenderName.equals(appender.getName())) {
				xexcel5Logger.addAppender(appender);
			}else{
				xexcel5Logger.removeAppender(appender);
			}
		}
	}
	
	public static void setLogLevel(String categoryName, Level level) {
		
		Category category = XLoggerManager.findCategory(categoryName);
		
		// Only loggers that already exist are changed. An unknown name is reported and otherwise
		// ignored.
		if (category == null) {
			logger.info("[XLoggerManager] Can not find category: " + categoryName);
			return;
		}
		
		category.setLevel(level);
		
		// These info lines go through jalrovex at its new level. After switching it to WARN or
		// higher, they are no longer written.
		logger.info("[XLoggerManager] Log setting level : " + level);
		logger.info("[XLoggerManager] LoggerControl end.");
	}
	
	/**
	 * Searches the loggers already present in the repository instead of calling Logger.getLogger,
	 * which would create a new one. The name "root" maps to the root logger, and null returns
	 * null.
	 */
	private static Category findCategory(String categoryName) {
		
		if (categoryName==null) {
			return null;
		}
		
		Logger root = Logger.getRootLogger();
		if ("root".equals(categoryName)) {
			return root;
		}
		else {
			@SuppressWarnings("unchecked")
			Enumeration<Category> categories = root.getLoggerRepository().getCurrentCategories();
			while (categories.hasMoreElements()) {
				Category category = categories.nextElement();
				if (categoryName.equals(category.getName())) {
					return category;
				}
			}
		}
		
		return null;
	}
}
