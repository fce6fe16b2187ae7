/*
 * A serializable record of one version from the update reply, with every field kept as text.
 * AppUpdateHandler compares version_code numerically and reads download_url and isForceUpdate.
 */
package com.nd.smartcan.frame.update;

import java.io.Serializable;

public class VersionInfo implements Serializable {

	private static final long serialVersionUID = 325355190203631010L;

	public String id = "";  							//	版本id
	public String size = ""; 					//	版本大小
	public String version_name = ""; 		//	版本name
	public String version_code = ""; 		//	版本号
	public String is_force_update = "0"; 	//	是否强制更新，0：不强制更新，1：强制更新
	public String download_url = ""; 		//	下载地址
	public String checksum = ""; 			//	下载检测值
	public String version_describe = ""; 	//	版本描述
	
	/**
	 * Only the exact string "1" means forced; "true", "01" or null are not forced.
	 */
	public boolean isForceUpdate(){
		return null != is_force_update && is_force_update.equals("1");
	}

}
