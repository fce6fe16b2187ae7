/*
 * A process-wide singleton that asks an update server whether a newer build exists for an app,
 * then downloads the package. checkVersionStatus builds a request URL from the parameter map set
 * by setType or setParam, or from mUpdateUrl when no map is set. It fetches and parses the JSON
 * reply into VersionEntity and stores the code, message, download URL and state in fields that the
 * getters expose. A result with code "0" is cached per app path and version code until the expiry
 * passes. update hands the stored URL to DownloadHandler, and mHaveUpdating blocks new checks and
 * downloads until the download listener clears it.
 */
package com.nd.smartcan.frame.update;

import android.app.Activity;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.core.download.DownloadHandler;
import com.nd.smartcan.core.download.DownloadListener;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.core.restful.ResourceException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateHandler {

	/**
	 * Download failures reported by DownloadHandler arrive with their numeric code as text instead
	 * of one of these constants.
	 */
	public interface AppUpdateListener {
		public static final String NO_NEW_VERSION = "NO_NEW_VERSION";
		public static final String NO_DOWNLOAD_URL = "NO_DOWNLOAD_URL";
		public static final String PARSE_DATA_ERROR = "PARSE_DATA_ERROR";
		public static final String HAVE_DOWNING = "HAVE_DOWNING";
		public static final String DOWNLOAD_MANAGER_ERROR = "DOWNLOAD_MANAGER_ERROR";
		public static final String OTHER_ERROR = "OTHER_ERROR";

		public void onAppUpdateFailed(String errCode, String errMsg);

		public void onAppUpdateSuccess(String apkPath);
	}

	/**
	 * Only NEED_FORCE_UPDATE and NEED_UNFORCE_UPDATE make checkUpdate return true.
	 */
	public enum UPDATE_STATE {
		LATEST, NEED_FORCE_UPDATE, NEED_UNFORCE_UPDATE, REQUEST_ERROR, NET_ERROR, OTHER_ERROR, PARSE_JSON_ERROR, HAVE_DOWNING
	};

	private static AppUpdateHandler mInstance = null;

	private static final String TAG = AppUpdateHandler.class.getSimpleName();

	/**
	 * mCode and mMsg are overwritten by every check that reaches a result, including early
	 * returns. mDownloadUrl changes only on a reply with code "0".
	 */
	private String mDownloadUrl;
	private String mCode;
	private String mMsg;

	private VersionEntity mVersionEntity;

	/**
	 * The default is 20 minutes, which is 1,200,000 ms.
	 */
	private long mExpireTick = 20 * 60 * 1000L;
	/**
	 * Starting at minus the expiry makes the first check's elapsed value at least the expiry. With
	 * time T, T - (-1,200,000) = T + 1,200,000, so the cache is not used before a real request.
	 */
	private long mLastTick = -mExpireTick;
	/**
	 * mState, mLastAppPath and mLastVersionCode together form the cache that checkVersionStatus
	 * consults.
	 */
	private UPDATE_STATE mState;
	private String mLastAppPath;
	private int mLastVersionCode;

	/**
	 * This is used only while mParamMap is null; resetUpdateUrl replaces it.
	 */
	private String mUpdateUrl = "https://update-release.example/client";
	/**
	 * Volatile so that a flag cleared by download callbacks on another thread is seen by later
	 * check and update calls.
	 */
	private volatile boolean mHaveUpdating = false;

	/**
	 * The map holds the keys env_client and version_url. setParam stores the caller's map
	 * reference itself, so later changes to that map affect request URLs.
	 */
	private Map<String, String> mParamMap;
	public static final String ENV_CLIENT_KEY = "env_client";
	public static final String VERSION_URL = "version_url";

	private static final String DEV_UPDATE_URL = "https://update-dev.example";
	private static final String TEST_UPDATE_URL = "https://update-debug.example";
	private static final String RELEASE_UPDATE_URL = "https://update-release.example";

	private AppUpdateHandler() {

	}

	public static AppUpdateHandler getInstance() {
		if (mInstance == null) {
			synchronized (AppUpdateHandler.class) {
				if (null == mInstance) {
					mInstance = new AppUpdateHandler();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Bridges DownloadHandler callbacks to the update listener. Both paths clear mHaveUpdating
	 * first so that a new check or download can start.
	 */
	private class DefaultDownloadListener implements DownloadListener {
		AppUpdateListener		appUpdateListener;
		Context						context;

		public DefaultDownloadListener(Context context, AppUpdateListener appUpdateListener) {
			this.appUpdateListener = appUpdateListener;
			this.context = context;
		}

		public void onDownloadFinished(String uriString) {
			mHaveUpdating = false;
			LogHandler.d(TAG, "download apk success.");
			if (null != appUpdateListener) {
				// The downloaded file's URI string is turned into a file path before it reaches
				// the listener.
				appUpdateListener.onAppUpdateSuccess(getFilePathFromUri(context, Uri.parse(uriString)));
			}
		}

		public void onDownloadFailed(int errCode) {
			mHaveUpdating = false;
			LogHandler.d(TAG, "download apk failed.");
			if (null != appUpdateListener) {
				// The failure message is always empty here; only the numeric code is passed.
				appUpdateListener.onAppUpdateFailed(String.valueOf(errCode), "");
			}
		}
	}

	/**
	 * A content URI is queried for the MediaStore DATA column of the first row, and a file URI
	 * becomes an absolute path. Other schemes, a null cursor or no rows give "".
	 */
	private String getFilePathFromUri(Context c, Uri uri) {
		if (null == c || null == uri) {
			return "";
		}

		String filePath = "";
		if ("content".equals(uri.getScheme())) {
			String[] filePathColumn = {MediaStore.Images.Media.DATA};
			ContentResolver contentResolver = c.getContentResolver();
			Cursor cursor = contentResolver.query(uri, filePathColumn, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		} else if ("file".equals(uri.getScheme())) {
			filePath = new File(uri.getPath()).getAbsolutePath();
		}
		return filePath;
	}

	/**
	 * Writes the stack trace into a string and logs it at debug level; an IOException from closing
	 * is ignored.
	 */
	private void saveExceptionInfo(Throwable e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		String content = "";
		try {
			content = sw.toString();
			sw.close();
			pw.close();
		} catch (IOException e1) {

		}
		LogHandler.d(TAG, content);
	}

	/**
	 * 设置过期时间
	 * 
	 * @param minute	过期时间值，单位分钟,默认20分钟
	 */
	public void setExpireTime(long minute) {
		// Minutes become milliseconds, so 5 gives 300,000. Zero or a negative value means the
		// cache is never hit.
		mExpireTick = minute * 60L * 1000L;
	}

	/**
	 * 获取指定包名升级的URL
	 * 
	 * @param packageName
	 *            包名
	 * @return 升级URL
	 */
	@Deprecated
	public String getUpdateUrl(String packageName) {
		// For example, the package com.a.b gives mUpdateUrl followed by "/com.a.b/0".
		return mUpdateUrl + "/" + packageName + "/0";
	}

	/**
	 * 重新 设置升级的URL 地方有坑 从此设置的地址必须是完整的升级版本全路径
	 * 
	 * @param who 想要设置升级地址的调用者。主要在日志输出的时候方便定位
	 * @param wantSetUrl 想要设置的
	 * @return 是否设置成功
	 * @deprecated
	 */
	@Deprecated
	public boolean resetUpdateUrl(String who,String wantSetUrl) {
		// who is used only in the log message.
		if (TextUtils.isEmpty(who)
				|| TextUtils.isEmpty(wantSetUrl)	) {
			LogHandler.i(TAG, "想要设置的升级地址 参数非法");
			return false;
		}
		mUpdateUrl = wantSetUrl;
		LogHandler.i(TAG, who+" 更新了升级的地址，更新以后的地址是 "+wantSetUrl);
		return true;
	}
	
	// -------------------------------------静态---------------------------
	/**
	 * 当前使用者环境与接口地址(develop sdk use)
	 */
	public enum STAGE_TYPE {
		STAGE_DEV, STAGE_DEBUG, STAGE_RELEASE
	}
	/**
	 * 客户端环境(develop sdk use)
	 */
	public enum ENV_CLIENT {
		ENV_DEV, ENV_RELEASE
	}
	// ------------------------------------------------------------------
	
	/**
	 * 设置项目类型
	 * @param stage_type 接口地址：开发、测试、正式环境
	 * @param env_client 客户端环境：dev、release
	 */
	public void setType(STAGE_TYPE stage_type, ENV_CLIENT env_client) {
		String env_client_str = "";
		// The enum becomes "dev" or "release"; a null env_client throws a NullPointerException
		// from the switch.
		switch (env_client) {
			case ENV_DEV:
				env_client_str = "dev";
				break;
			case ENV_RELEASE:
				env_client_str = "release";
				break;
		}

		setType(stage_type, env_client_str);
	}
	
	public void setType(STAGE_TYPE stage_type, String env_client_str) {
		String url = RELEASE_UPDATE_URL;
		switch (stage_type) {
			case STAGE_DEV:
				url = DEV_UPDATE_URL;
				break;
			case STAGE_DEBUG:
				url = TEST_UPDATE_URL;
				break;
			case STAGE_RELEASE:
				url = RELEASE_UPDATE_URL;
				break;
		}
		
		// A fresh map is built on every call, so it fully replaces any earlier parameters,
		// including custom keys.
		Map<String, String> params = new HashMap<String, String>();
		params.put(ENV_CLIENT_KEY, env_client_str);
		params.put(VERSION_URL, url);
		setParam(params);
	}

	/**
	 * 设置升级参数，键为 version_url 与 env_client
	 * 
	 * @param map 升级参数
	 * @return 是否设置成功
	 */
	public boolean setParam(Map<String, String> map) {
		// A null map is rejected and the previous map is kept.
		if (map == null) {
			LogHandler.i(TAG, "想要设置的升级地址 参数非法");
			return false;
		}
		LogHandler.i(TAG, "设置自动更新参数");
		mParamMap = map;
		return true;
	}
	
	/**
	 * 检测升级信息
	 * 
	 * @param appPath
	 * @param version_code
	 *            本地版本号
	 * @return
	 */
	public boolean checkUpdate(String appPath, int version_code) {
		UPDATE_STATE code = checkVersionStatus(appPath, version_code);
		if (code == UPDATE_STATE.NEED_FORCE_UPDATE || code == UPDATE_STATE.NEED_UNFORCE_UPDATE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检测新版本状态
	 * 
	 * @param appPath				请求参数名（一般为安装包名，当然也能为请求升级地址）
	 * @param version_code			已经安装的本地的版本code（versionCode 真正的版本号）
	 * @return
	 */
	public synchronized UPDATE_STATE checkVersionStatus(String appPath, int version_code) {
		// The path is trimmed before the emptiness check and the cache comparison, so " app " and
		// "app" share a cache entry.
		if (!TextUtils.isEmpty(appPath)) {
			appPath = appPath.trim();
		}
		LogHandler.d(TAG, "start to check version.");
		if (TextUtils.isEmpty(appPath)) {
			mCode = AppUpdateListener.OTHER_ERROR;
			mMsg = "package name is empty";
			return UPDATE_STATE.OTHER_ERROR;
		}

		// No request is made while a download is running.
		if (mHaveUpdating) {
			mCode = AppUpdateListener.HAVE_DOWNING;
			mMsg = "have downing...";
			return UPDATE_STATE.HAVE_DOWNING;
		}

		long tick = System.currentTimeMillis();
		// A hit needs a previous reply with code "0" for the same path and version code within the
		// expiry. With 20 minutes, a repeat after 15 minutes returns the stored state; after 21
		// minutes a new request is sent. Neither mCode nor mMsg is touched on a hit.
		if (tick - mLastTick < mExpireTick && appPath.equals(mLastAppPath) && version_code == mLastVersionCode) {
			return mState;
		}
		
		String url = appPath;
		// A path starting with "http" is used as the full URL. Otherwise, version_url V, path
		// com.a.b, env "release" and code 12 give V + "/v0.2/client/android/com.a.b/release/12".
		if (!appPath.startsWith("http")) {
			if (null != mParamMap) {
				String env_client = mParamMap.get(ENV_CLIENT_KEY);
				if (env_client == null) {
					env_client = "";
				}
				
				String version_url = mParamMap.get(VERSION_URL);
				if (version_url == null) {
					version_url = "";
				}
				
				//v0.2
				url = version_url + "/v0.2/client/android/" + appPath + "/" + env_client + "/" + version_code;
			}else {
				url = mUpdateUrl + "/" + appPath + "/0";
			}
		}
		
		LogHandler.d(TAG, "url: " + url);
		try {
			// Cleared first so that a failed request leaves getVersionInfo returning null.
			mVersionEntity = null;
			ClientResource resource = new ClientResource(url);
			String response = resource.get();

			LogHandler.d(TAG, "response: " + response);

			// 进行json对象的解析
			new JSONObject(response);
			// The JSONObject built just above only validates the text, so malformed replies end in
			// JSONException and PARSE_JSON_ERROR before the POJO mapping runs.
			mVersionEntity = JsonUtils.json2pojo(response, VersionEntity.class);
			mCode = mVersionEntity.getCode();
			mMsg = mVersionEntity.getMsg();
			// Any other code returns REQUEST_ERROR and keeps the server's code and msg, without
			// touching the cache, mState or mDownloadUrl.
			if (mCode != null && mCode.equals("0")) {
				// If getData returns null, this throws and ends in the generic catch as
				// OTHER_ERROR.
				mDownloadUrl = mVersionEntity.getData().download_url;
				mLastTick = System.currentTimeMillis();
				mLastAppPath = appPath;
				mLastVersionCode = version_code;
				// The comparison is strict: server "15" against local 14 needs an update, while
				// "14" counts as latest.
				if (StringUtils.toInt(mVersionEntity.getData().version_code) > version_code) {
					if (mVersionEntity.getData().isForceUpdate()) {
						//强制更新
						mState = UPDATE_STATE.NEED_FORCE_UPDATE;
					} else {
						//非强制更新
						mState = UPDATE_STATE.NEED_UNFORCE_UPDATE;
					}
				} else {
					//没有新的版本
					mMsg = AppUpdateListener.NO_NEW_VERSION;
					// The server's code and message are replaced by NO_NEW_VERSION, so a latest
					// result reads the same for every server message.
					mCode = AppUpdateListener.NO_NEW_VERSION;
					mState = UPDATE_STATE.LATEST;
				}
				return mState;
			} else {
				return UPDATE_STATE.REQUEST_ERROR;
			}
		} catch (JSONException e) {
			saveExceptionInfo(e);
			mMsg = AppUpdateListener.PARSE_DATA_ERROR;
			mCode = AppUpdateListener.PARSE_DATA_ERROR;
			return UPDATE_STATE.PARSE_JSON_ERROR;
		} catch (ResourceException e) {
			saveExceptionInfo(e);
			// The HTTP status becomes the code, for example "404". mMsg keeps its previous value
			// when there is no extra error info.
			mCode = String.valueOf(e.getStatus().getCode());
			if (e.getExtraErrorInfo() != null) {
				mMsg = e.getExtraErrorInfo().getMessage();
			}
			return UPDATE_STATE.NET_ERROR;
		} catch (Exception e) {
			// Any other failure, including a runtime exception while mapping the reply, ends up
			// here.
			saveExceptionInfo(e);
			mCode = AppUpdateListener.OTHER_ERROR;
			mMsg = e.getMessage();
			return UPDATE_STATE.OTHER_ERROR;
		}
	}

	/**
	 * 获取最新的下载地址
	 * 
	 * @return 下载地址
	 */
	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	/**
	 * 获取返回结构的code
	 * 
	 * @return
	 */
	public String getCode() {
		return mCode;
	}

	/**
	 * 获取返回结构的msg
	 * 
	 * @return
	 */
	public String getMessage() {
		return mMsg;
	}

	/**
	 * 获取返回的结构对象
	 * 
	 * @return
	 */
	public VersionInfo getVersionInfo() {
		if (mVersionEntity == null) {
			return null;
		}
		return mVersionEntity.getData();
	}

	/**
	 * 提示升级app
	 * 
	 * @param context			上下文
	 * @param listener			监听
	 * @param noticeTitle		通知的标题	
	 */
	public void update(Context context, AppUpdateListener listener, String noticeTitle) {
		// These early returns for a busy handler, a null context or an unsupported context type
		// give the listener no callback.
		if (mHaveUpdating) {
			LogHandler.i(TAG, "已经有在下载，避免重复下载，直接返回处理---------------------------------------");
			return;
		}

		if (null == context) {
			LogHandler.e(TAG, "context is null.");
			return;
		}

		if (!(context instanceof Activity) && !(context instanceof Service)) {
			LogHandler.e(TAG, "context is not a activity or a service.");
			return;
		}
		
		// The URL comes from the last reply with code "0", so it can still be set after later
		// failed checks.
		if (TextUtils.isEmpty(mDownloadUrl)) {
			LogHandler.e(TAG, "no download url.");
			if (listener != null) {
				listener.onAppUpdateFailed(AppUpdateListener.NO_DOWNLOAD_URL, AppUpdateListener.NO_DOWNLOAD_URL);
			}
			return;
		}

		try {
			LogHandler.d(TAG, "start to download app.url: " + mDownloadUrl);

			// The flag is set before the download starts so that a second update call returns
			// early, and every catch below clears it again.
			mHaveUpdating = true;

			DownloadHandler.getInstance(context, new DefaultDownloadListener(context, listener)).startNewDownloadTask(context, mDownloadUrl, noticeTitle);
		} catch (ResourceException e) {
			mHaveUpdating = false;
			saveExceptionInfo(e);
			LogHandler.d(TAG, "download app error." + e.getMessage());
			if (listener != null) {
				// The listener receives the HTTP status code as text together with the exception
				// message.
				listener.onAppUpdateFailed(String.valueOf(e.getStatus().getCode()), e.getMessage());
			}
		} catch (IllegalArgumentException e) {
			mHaveUpdating = false;
			saveExceptionInfo(e);
			if (listener != null) {
				// Here the listener receives DOWNLOAD_MANAGER_ERROR with the exception message.
				listener.onAppUpdateFailed(AppUpdateListener.DOWNLOAD_MANAGER_ERROR, e.getMessage());
			}
		} catch (Exception e) {
			mHaveUpdating = false;
			saveExceptionInfo(e);
			if (listener != null) {
				listener.onAppUpdateFailed(AppUpdateListener.OTHER_ERROR, e.getMessage());
			}
		}
	}

	/**
	 * 提示升级app
	 * @param context            上下文
	 * @param listener           监听
	 */
	public void update(Context context, AppUpdateListener listener) {
		update(context, listener, "");
	}

	/**
	 * 重新设置为未下载状态(此方法为特殊业务情况下使用，请勿随便调用!)
	 */
	public void resetSatus() {
		// Clears the flag so that checks and downloads can run again even if the download listener
		// never reported back.
		LogHandler.w(TAG, "重新设置正在下载状态------------------------resetSatus  ");
		synchronized (AppUpdateHandler.class) {
			mHaveUpdating = false;
		}
	}

}
