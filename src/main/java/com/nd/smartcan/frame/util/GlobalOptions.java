/*
 * Loads key/value settings from a properties file at the classpath root into one shared Properties
 * object. Any load failure is logged and ignored, so lookups simply return null.
 */
package com.nd.smartcan.frame.util;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

import java.io.InputStream;
import java.util.Properties;

public final class GlobalOptions {

    private GlobalOptions(){
    	// hide in util
    }

    private static Properties pro = new Properties();
    
    public static void loadGlobalConfig(){
        // When the resource is absent, the stream is null and Properties.load throws; the catch
        // turns that into a log line. A repeated call merges keys, overwriting duplicates.
        try (InputStream in = GlobalHttpConfig.class.getResourceAsStream("/global_config.properties")) {
            pro.load(in);
        }catch (Exception e){
            Logger.i(GlobalHttpConfig.class, "global_config.properties not found , ignore");
        }
    }
    
    public static String getConfig(String key){
    	return pro.getProperty(key);
    }
}
