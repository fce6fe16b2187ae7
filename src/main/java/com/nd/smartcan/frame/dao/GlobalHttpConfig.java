/*
 * Static registry of global request arguments: bindArgument passes each key and value to
 * DataSourceGlobalArgument and ClientResource and keeps a copy for getArgument, and unBindArgument
 * removes the key from all three. loadGlobalConfig binds every entry of
 * http_global_param.properties from the classpath root as a string.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.DataSourceGlobalArgument;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class GlobalHttpConfig {

	private GlobalHttpConfig() {

	}

	private static Map<String, Object> mParamMap = new HashMap<String, Object>();

	public static void bindArgument(String key, Object value) {
		DataSourceGlobalArgument.bindArgument(key, value);
		ClientResource.bindGlobalArgument(key, value);
		// A repeated key replaces the value stored earlier.
		mParamMap.put(key, value);
	}

	public static void unBindArgument(String key) {
		DataSourceGlobalArgument.unBindArgument(key);
		ClientResource.delbindGlobalArgument(key);
		mParamMap.remove(key);
	}
	
	public static Object getArgument(String key){
		return mParamMap.get(key);
	}

	public static void loadGlobalConfig() {
		try (InputStream in = GlobalHttpConfig.class.getResourceAsStream("/http_global_param.properties")) {
			Properties pro = new Properties();
			pro.load(in);
			Enumeration<?> enu = pro.propertyNames();
			while (enu.hasMoreElements()) {
				String item = (String) enu.nextElement();
				Logger.i(GlobalHttpConfig.class, "load http global param ,name=" + item
						+ " value=" + pro.getProperty(item));
				GlobalHttpConfig.bindArgument(item, pro.getProperty(item));
			}
		} catch (Exception e) {
			// A missing file makes getResourceAsStream return null, so load throws and ends up
			// here; entries bound before any failure stay bound.
			Logger.i(GlobalHttpConfig.class, "http_global_param.properties not found , ignore");
		}
	}
}
