package com.nd.smartcan.frame;

import android.app.Application;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.log.ConfigureLog4J;
import com.nd.smartcan.frame.log.LoggerStrategyLog4J;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.util.AppContextUtils;
import com.nd.smartcan.frame.util.DataLayerAdapter;
import com.nd.smartcan.frame.util.GlobalOptions;

/**
 * Sets the frame up when the app starts, and releases it when the app ends.
 */
public class AppDelegate {

	/**
	 * @param isUserProFile true: the app's http_global_param.properties and
	 *                      global_config.properties are read
	 */
	public AppDelegate(Application app, boolean isUserProFile) {
		AppContextUtils.init(app);
		ConfigureLog4J.getInstance().init(app);
		ConfigureLog4J.getInstance().configure();
		Logger.setLoggerStrategy(new LoggerStrategyLog4J());
		if (isUserProFile) {
			GlobalHttpConfig.loadGlobalConfig();
			GlobalOptions.loadGlobalConfig();
		}
		DataLayerAdapter.init(app);
		OrmDatabaseHelper.init(app);
	}

	public void registerOrmClass(Class<?> wantRegisterOrmClass) {
		OrmDatabaseHelper.getHelper().registerOrmClass(wantRegisterOrmClass);
	}

	public void release() {
		DataLayerAdapter.release();
		OrmDatabaseHelper.releaseHelper();
	}
}
