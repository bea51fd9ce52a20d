/*
 * Writes timestamped, level-tagged lines to standard output. Debug, info and warn messages are
 * dropped when they are below a numeric threshold, which is set from a level name.
 */
package jalrovex.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class XExcelLogger {
	SimpleDateFormat simpleDateFormat = null;
	/**
	 * The threshold runs from 1 (DEBUG) to 5 (FATAL). The default is 3 (WARN), so debug and info
	 * calls print nothing until the level is lowered.
	 */
	int logLevel = 3;
	
	public XExcelLogger(){
		simpleDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.KOREA); 
	}
	public XExcelLogger(String logLevel){
		simpleDateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS]", Locale.KOREA);
		this.setLogLevel(logLevel);
	}
	public void setLogLevel(String logLevelStr) {
		if(logLevelStr == null){
			return;
		}
		if (logLevelStr.equalsIgnoreCase	("DEBUG")){
			this.logLevel = 1;
		} else if (logLevelStr.equalsIgnoreCase("INFO")){
			this.logLevel = 2;
		} else if (logLevelStr.equalsIgnoreCase("WARN")){
			this.logLevel = 3;
		} else if (logLevelStr.equalsIgnoreCase("ERROR")){
			this.logLevel = 4;
		} else if (logLevelStr.equalsIgnoreCase("FATAL")){
			this.logLevel = 5;
		} else {
			this.logLevel = 3;
		}
	}
	public void debug(String msg){
		if(this.logLevel > 1){
			return;
		}
		this.log("DEBUG", msg);
	}
	public void info(String msg){
		if(this.logLevel > 2){
			return;
		}
		// "INFO " and "WARN " are padded so the level column is five characters wide, like DEBUG
		// and ERROR.
		this.log("INFO ", msg);
	}
	public void warn(String msg){
		if(this.logLevel > 3){
			return;
		}
		this.log("WARN ", msg);
	}
	/**
	 * Error and fatal messages skip the threshold check and print at every level.
	 */
	public void error(String msg){
		this.log("ERROR", msg);
	}
	public void error(String msg, Exception e){
		this.log("ERROR", msg);
		this.log("ERROR", e.getMessage());
		e.printStackTrace();
	}
	public void fatal(String msg){
		this.log("FATAL", msg);
	}
	
	public void log(String level, String msg){
		System.out.println(simpleDateFormat.format(new Date()) + " " + level + " " + msg);
	}
}
