/*
 * Holds the string keys and status values shared between callers and CommonDownService. KEY_ and
 * VALUE_ strings name the extras and order codes of start intents. BROADCAST_ strings name the
 * extras of state broadcasts, and DOWNLOAD_STATUS gives the status value carried in those
 * broadcasts.
 */
package com.nd.smartcan.frame.downservice;

public final class CommonDownServiceConstant {

	/**
	 * The private constructor keeps this a holder of constants only.
	 */
	private CommonDownServiceConstant(){
		
	}
	public static final String KEY_DOWN_URL = "key_remote_down_url";
	public static final String KEY_LOCAL_FILE_PATH = "key_remote_down_file_path";
	
	public static final String KEY_IS_DOWN_IN_NOT_WIFI = "key_is_down_in_not_wifi";
	public static final String KEY_DOWN_ORDER_CODE = "key_down_order_code";
	public static final String KEY_DOWN_ORDER_TASK_ID = "key_down_order_task_id";
	public static final String VALUE_ORDER_CODE_STATUS_STOP = "value_order_code_status_stop";
	public static final String VALUE_ORDER_CODE_STATUS_PAUSE = "value_order_code_status_pause";
	public static final String VALUE_ORDER_CODE_STATUS_CREATE = "value_order_code_status_create";

	/**下载进度广播相关问题*/
	/*** 本地文件路径 ***/
	public static final String BROADCAST_STRING_LOCAL_PATH = "broadcast_string_local_path";
	/*** 远程地址 ***/
	public static final String BROADCAST_STRING_REMOTE_URL = "broadcast_string_key_remote_url";
	public static final String BROADCAST_BOOL_ISDOWNFILE = "broadcast_bool_isdownfile";
	public static final String BROADCAST_LONG_PROGRESS = "broadcast_long_progress";
	public static final String BROADCAST_LONG_TOTAL = "broadcast_long_total";
	public static final String BROADCAST_DOWNLOAD_STATUS = "broadcast_download_status";
	
	/**
	 * 下载状态
	 */
	public enum DOWNLOAD_STATUS{
		/**
		 * A download is broadcast as BEGIN, then DOWNLOADING on each progress update, and ends as
		 * FINISH, FAIL, AUTO_PAUSE or MANUAL_PAUSE.
		 */
		BEGIN,
		DOWNLOADING,
		FINISH,
		FAIL,
		AUTO_PAUSE,
		MANUAL_PAUSE,
	}
}
