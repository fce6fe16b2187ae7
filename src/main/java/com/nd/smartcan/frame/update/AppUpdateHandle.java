/*
 * A thin facade over the AppUpdateHandler singleton. Constructing it points that singleton at the
 * release stage and release client environment, and every other method forwards to the singleton,
 * so all instances share one set of cached state, code, message and download URL. Callers run
 * checkVersionStatus or checkUpdate first, which stores the download URL that update later uses.
 * Version states come back translated into this class's own enum, and update wraps the caller's
 * listener in the handler's listener type.
 */
package com.nd.smartcan.frame.update;

import android.content.Context;

/**
 * app更新辅助类
 */
@Deprecated
public class AppUpdateHandle {
	
	/**
	 * The error-code constants match the handler's, but the handler can also pass
	 * DOWNLOAD_MANAGER_ERROR or a numeric download code through errCode.
	 */
	public interface AppUpdateListener{
		public  final String  NO_NEW_VERSION = "NO_NEW_VERSION";
		public  final String  NO_DOWNLOAD_URL = "NO_DOWNLOAD_URL";
		public  final String  PARSE_DATA_ERROR = "PARSE_DATA_ERROR";
		public  final String  HAVE_DOWNING = "HAVE_DOWNING";
		public  final String  OTHER_ERROR = "OTHER_ERROR";
		
		public void onAppUpdateFailed(String errCode, String errMsg);
		public void onAppUpdateSuccess(String apkPath);
	}
	/**
	 * checkVersionStatus maps each handler constant to the constant of the same name here.
	 */
	public   enum UPDATE_STATE{LATEST, NEED_FORCE_UPDATE, NEED_UNFORCE_UPDATE, REQUEST_ERROR, NET_ERROR, OTHER_ERROR,PARSE_JSON_ERROR,HAVE_DOWNING};
	
	/**
	 * Each construction replaces the singleton's parameter map, so any parameters set earlier
	 * through AppUpdateHandler.setParam or setType are discarded.
	 */
	public AppUpdateHandle() {
		AppUpdateHandler.getInstance().setType(AppUpdateHandler.STAGE_TYPE.STAGE_RELEASE, AppUpdateHandler.ENV_CLIENT.ENV_RELEASE);
	}
	
	/**
	 * 获取指定包名升级的URL
	 * @param packageName   包名
	 * @return              升级URL
	 */
	@Deprecated
	public String getUpdateUrl(String packageName) {
		// The handler builds the base update URL, then "/", then the package, then "/0".
		return AppUpdateHandler.getInstance().getUpdateUrl(packageName);
	}
	
	/**
	 * 重新 设置升级的URL 地方有坑 从此设置的地址必须是完整的升级版本全路径
	 * @param who 想要设置升级地址的调用者。主要在日志输出的时候方便定位
	 * @param wantSetUrl 想要设置的
	 * @return  是否设置成功
	 * @deprecated 
	 */
	@Deprecated
	public boolean resetUpdateUrl(String who,String wantSetUrl) {
		// This succeeds only when both arguments are non-empty. The constructor always sets a
		// parameter map, so the new URL changes getUpdateUrl but not the request URL that
		// checkVersionStatus builds for a non-http path.
		return AppUpdateHandler.getInstance().resetUpdateUrl(who, wantSetUrl);
	}
	
	/**
	 * 检测升级信息
	 * @param appPath
	 * @param version_code  本地版本号
	 * @return
	 */
	public boolean checkUpdate(String appPath,int version_code){
		return AppUpdateHandler.getInstance().checkUpdate(appPath, version_code);
	}
	
	/**
	 * 检测新版本状态
	 * 
	 * @param appPath				请求参数名（一般为安装包名）
	 * @param version_code			本地的版本code（真正的版本号）
	 * @return
	 */
	public synchronized UPDATE_STATE checkVersionStatus(String appPath,int version_code){
		// Synchronizing here locks only this facade. The handler's method also locks the
		// singleton, so checks made through different facades still run one at a time.
		AppUpdateHandler.UPDATE_STATE state = AppUpdateHandler.getInstance().checkVersionStatus(appPath, version_code);
		
		if (state == AppUpdateHandler.UPDATE_STATE.LATEST) {
			return UPDATE_STATE.LATEST;
		}else if (state == AppUpdateHandler.UPDATE_STATE.NEED_FORCE_UPDATE) {
			return UPDATE_STATE.NEED_FORCE_UPDATE;
		}else if (state == AppUpdateHandler.UPDATE_STATE.NEED_UNFORCE_UPDATE) {
			return UPDATE_STATE.NEED_UNFORCE_UPDATE;
		}else if (state == AppUpdateHandler.UPDATE_STATE.REQUEST_ERROR) {
			return UPDATE_STATE.REQUEST_ERROR;
		}else if (state == AppUpdateHandler.UPDATE_STATE.NET_ERROR) {
			return UPDATE_STATE.NET_ERROR;
		}else if (state == AppUpdateHandler.UPDATE_STATE.OTHER_ERROR) {
			return UPDATE_STATE.OTHER_ERROR;
		}else if (state == AppUpdateHandler.UPDATE_STATE.PARSE_JSON_ERROR) {
			return UPDATE_STATE.PARSE_JSON_ERROR;
		}else if (state == AppUpdateHandler.UPDATE_STATE.HAVE_DOWNING) {
			return UPDATE_STATE.HAVE_DOWNING;
		}
		// This is reached only when the handler returns null, because every current handler
		// constant is matched above.
		return UPDATE_STATE.OTHER_ERROR;
	}
	
	/**
	 * 获取最新的下载地址
	 * @return	下载地址
	 */
	public String getDownloadUrl(){
		// This is the URL from the last reply with code "0". A later failed check leaves it
		// unchanged.
		return AppUpdateHandler.getInstance().getDownloadUrl();
	}
	
	/**
	 * 获取返回结构的code
	 * @return
	 */
	public String getCode(){
		// A cache hit in the handler leaves this value as the last real request set it.
		return AppUpdateHandler.getInstance().getCode();
	}
	
	/**
	 * 获取返回结构的msg
	 * @return
	 */
	public String getMessage(){
		return AppUpdateHandler.getInstance().getMessage();
	}

	/**
	 * 获取返回的结构对象
	 * 
	 * @return
	 */
	public VersionInfo getVersionInfo() {
		// This is null before any check, and after a check whose request or parsing failed.
		return AppUpdateHandler.getInstance().getVersionInfo();
	}
	
	/**
	 * 提示升级app
	 * @param context			上下文
	 * @param listener			监听
	 * @param noticeTitle		通知的标题
	 */
	public void update(Context context, final AppUpdateListener listener, String noticeTitle) {
		//临时包装一下
		AppUpdateHandler.AppUpdateListener newListener = new AppUpdateHandler.AppUpdateListener() {
			
			// Both callbacks forward only when the caller's listener is non-null, so passing null
			// is allowed.
			@Override
			public void onAppUpdateSuccess(String apkPath) {
				if (listener != null) {
					listener.onAppUpdateSuccess(apkPath);
				}
			}
			
			@Override
			public void onAppUpdateFailed(String errCode, String errMsg) {
				if (listener != null) {
					listener.onAppUpdateFailed(errCode, errMsg);
				}
			}
		};
		// Without a stored download URL, the handler reports NO_DOWNLOAD_URL. If a download is
		// running, or the context is null or is neither an Activity nor a Service, it returns
		// without calling the listener.
		AppUpdateHandler.getInstance().update(context, newListener, noticeTitle);
	}
	
	public void update(Context context, AppUpdateListener listener) {
		// The notification title defaults to an empty string.
		update(context, listener, "");
	}
	
}
