/*
 * Routes log calls to log4j loggers named by the tag, so output goes wherever ConfigureLog4J has
 * set log4j up. Each level method looks up the logger for its tag on every call, and write maps
 * Android Log priorities onto those methods.
 */
package com.nd.smartcan.frame.log;

import android.util.Log;

import com.nd.smartcan.commons.util.logger.ILoggerStrategy;

import org.apache.log4j.Logger;

/**
 * Log4J日志策略实现
 *
 */
public class LoggerStrategyLog4J implements ILoggerStrategy {

	@Override
	public void d(String tag, String msg) {
		Logger log = Logger.getLogger(tag);
		log.debug(msg);
	}

	@Override
	public void e(String tag, String msg) {
		Logger log = Logger.getLogger(tag);
		log.error(msg);
	}

	@Override
	public void i(String tag, String msg) {
		Logger log = Logger.getLogger(tag);
		log.info(msg);
	}

	@Override
	public void v(String tag, String msg) {
		Logger log = Logger.getLogger(tag);
		// Verbose messages go to log4j's trace level.
		log.trace(msg);
	}

	@Override
	public void w(String tag, String msg) {
		Logger log = Logger.getLogger(tag);
		log.warn(msg);
	}

	@Override
	public void write(int priority, String tag, String msg) {
		switch(priority){
			case Log.VERBOSE :v(tag, msg);break;
			case Log.DEBUG : d(tag,msg);break;
			case Log.ERROR : e(tag,msg);break;
			case Log.INFO : i(tag,msg);break;
			case Log.WARN : w(tag,msg);break;
			// Any other priority, such as Log.ASSERT, is logged at trace level like VERBOSE.
			default: v(tag, msg);
		}
	}

}
