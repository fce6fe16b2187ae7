/*
 * Runs as an unbound background service that keeps a synchronized map of download tasks keyed by
 * task id and reports their state as broadcasts. Start intents are handed to
 * CommonDownServiceHelper together with that map. Network changes reported by NetWorkMonitor go to
 * the helper's wifi, mobile or no-network handling. The IDataProcessListener callbacks fill one
 * shared intent whose action is the task id, copy it, and post the copy to a background
 * HandlerThread that calls sendBroadcast, so a receiver filters on the task id to follow one
 * download. onCreate has to run before any callback, since it creates the handler they post to.
 */
package com.nd.smartcan.frame.downservice;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;
import com.nd.smartcan.frame.downservice.CommonDownServiceConstant.DOWNLOAD_STATUS;
import com.nd.smartcan.frame.util.NetWorkMonitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 通用文件下载服务
 */
public class CommonDownService extends Service implements
		IDataProcessListener {

	private static final String TAG = "CommonDownService";
	private NetWorkMonitor.INetWorkStatusChangeListener listener;
	/**
	 * 保存所有的等待下载的任务
	 */
	private final Map<String, DownBean> mTaskMap = Collections
			.synchronizedMap(new HashMap<String, DownBean>());

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not offered; clients drive the service only through start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CommonDownServiceHelper.initializeDown(this);
		
		// 网络状态发生变化时候的监听
		if (listener == null) {
			LogHandler.w(TAG, "initialize 注册网络监听变化 可用状态");
			listener = new NetWorkMonitor.INetWorkStatusChangeListener() {
				@Override
				public void onNetWorkChange(boolean isConnected) {
					try {
						LogHandler.w(TAG, "触发网络变化 当前网络是" + isConnected);
						// Exceptions thrown while handling the change are caught and logged, so a
						// failure here cannot escape into NetWorkMonitor's notification.
						dealNetChange(isConnected);
					} catch (Exception e) {
						Logger.w(TAG, "网络变化处理异常 " + e.getMessage());
					}
				}
			};
		}
		// 注册网络监听变化 可用状态
		NetWorkMonitor.instance().registerNetWorkStatusChangeInform(listener);
		
		
		//发送广播
		      mThread = new HandlerThread("send thread", Process.THREAD_PRIORITY_BACKGROUND);
		      mThread.start();
		      // The looper exists only after start(), so the thread is started before the handler
		      // is created on it.
		      mHandler =  new DownHandler(mThread.getLooper());
		      
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Null intents are skipped, so only real start commands reach the helper and the task
			// map.
			CommonDownServiceHelper.dealWithOrder(intent, mTaskMap, this);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (mTaskMap != null) {
			mTaskMap.clear();
		}
		
		// 解注册网络监听变化
		NetWorkMonitor.instance().unRegisterNetWorkStatusChangeInform(listener);
		// quitSafely lets broadcasts already queued and due be sent before the thread's looper
		// stops.
		mThread.quitSafely();
		super.onDestroy();
	}

	/**
	 * 网络发生变化的处理逻辑
	 * 
	 * @param isConnected
	 */
	private void dealNetChange(boolean isConnected) {
		try {
			// Only wifi and mobile types are checked. A connection of any other type falls through
			// to the no-network branch, the same as being offline.
			if (isConnected
					&& ConnectivityManager.TYPE_WIFI == NetWorkMonitor
							.instance().getCurrentType()) {
				// 当前网络可用,并且是wifi
				CommonDownServiceHelper.dealWifi(mTaskMap, this);

			} else if (isConnected
					&& ConnectivityManager.TYPE_MOBILE == NetWorkMonitor
							.instance().getCurrentType()) {
				// 当前网络可用,但不是wifi
				CommonDownServiceHelper.dealMobile(mTaskMap, this);
			} else {
				// 网络不可用
				CommonDownServiceHelper.dealNetworkUnused(mTaskMap);

			}
		} catch (Exception e) {
			LogHandler.e(TAG, "注册网络监听变化" + " exception" + e.toString());
		}
	}
	 /**广播版本**/
	  Intent mIntent = new Intent();
	  private Handler mHandler;
	  
      private  static final int SEND_BROADCAST  = 1;
      private  HandlerThread mThread;
	  private  final class DownHandler extends Handler{
		  
		    public DownHandler(Looper looper){
		    	super(looper);
		    }

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == SEND_BROADCAST){
					sendBroadcast((Intent) msg.obj);
				}
			}
	  }

	@Override
	public void onNotifyProgress(String remoteUrl, String localFilePath,
			boolean isDownFile, long progress, long total) {

		// Extras are not cleared here, so keys left by an earlier callback for another task stay
		// in the intent next to the progress values.
		mIntent.setAction(CommonDownServiceHelper.generateTaskId(remoteUrl, localFilePath));
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_REMOTE_URL, remoteUrl);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_LOCAL_PATH,
				localFilePath);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_BOOL_ISDOWNFILE,isDownFile);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_LONG_PROGRESS, progress);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_LONG_TOTAL, total);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
				DOWNLOAD_STATUS.DOWNLOADING);
		
		Message msg = mHandler.obtainMessage();
		msg.what = SEND_BROADCAST;
		msg.obj = new Intent(mIntent);
		msg.sendToTarget();

	}

	@Override
	public void onNotifyPostFail(String remoteUrl, String localFilePath,
			boolean isDownFile, Exception e) {

		String taskId = CommonDownServiceHelper.generateTaskId(remoteUrl, localFilePath);
		mIntent.setAction(taskId);
		mIntent.replaceExtras((Bundle) null);
		// Tasks that are downloading or stopped are dropped from the map on failure, while paused
		// tasks are kept.
		if (mTaskMap.containsKey(taskId)) {
			DownBean db = mTaskMap.get(taskId);
			if (null != db
					&& (db.getStatus() == DownBean.DOWN_STATUS.DOWNING || db
							.getStatus() == DownBean.DOWN_STATUS.STOP)) {
				mTaskMap.remove(taskId);
			}
		}
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_REMOTE_URL, remoteUrl);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_LOCAL_PATH,
				localFilePath);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_BOOL_ISDOWNFILE,isDownFile);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
				DOWNLOAD_STATUS.FAIL);
		
		Message msg = mHandler.obtainMessage();
		msg.what = SEND_BROADCAST;
		msg.obj = new Intent(mIntent);
		msg.sendToTarget();
	}

	@Override
	public void onNotifyBeginExecute(String remoteUrl, String localFilePath,
			boolean isDownFile) {
		mIntent.setAction(CommonDownServiceHelper.generateTaskId(remoteUrl, localFilePath));
		mIntent.replaceExtras((Bundle) null);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_REMOTE_URL, remoteUrl);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_LOCAL_PATH,
				localFilePath);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_BOOL_ISDOWNFILE,isDownFile);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
				DOWNLOAD_STATUS.BEGIN);
		
		Message msg = mHandler.obtainMessage();
		msg.what = SEND_BROADCAST;
		msg.obj = new Intent(mIntent);
		msg.sendToTarget();
	}

	@Override
	public void onNotifyPostExecute(String remoteUrl, String localFilePath,
			boolean isDownFile, Object result) {

		String taskId = CommonDownServiceHelper.generateTaskId(remoteUrl, localFilePath);
		mIntent.setAction(taskId);
		mIntent.replaceExtras((Bundle) null);
		if (mTaskMap.containsKey(taskId)) {
			DownBean db = mTaskMap.get(taskId);
			if (null != db) {
				if (db.getStatus() == DownBean.DOWN_STATUS.DOWNING || db
						.getStatus() == DownBean.DOWN_STATUS.STOP) {
					mTaskMap.remove(taskId);
				}

				// The status is read from the bean even after its map entry has been removed. When
				// the task id is not in the map at all, no status extra is added, because the
				// extras were cleared above.
				if (db.getStatus() == DownBean.DOWN_STATUS.AUTO_PAUSE) {
					mIntent.putExtra(
							CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
							DOWNLOAD_STATUS.AUTO_PAUSE);
				} else if (db.getStatus() == DownBean.DOWN_STATUS.MANUAL_PAUSE) {
					mIntent.putExtra(
							CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
							DOWNLOAD_STATUS.MANUAL_PAUSE);
				} else {
					mIntent.putExtra(
							CommonDownServiceConstant.BROADCAST_DOWNLOAD_STATUS,
							DOWNLOAD_STATUS.FINISH);
				}
			}
		}
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_REMOTE_URL, remoteUrl);
		mIntent.putExtra(
				CommonDownServiceConstant.BROADCAST_STRING_LOCAL_PATH,
				localFilePath);
		mIntent.putExtra(CommonDownServiceConstant.BROADCAST_BOOL_ISDOWNFILE,isDownFile);
		Message msg = mHandler.obtainMessage();
		msg.what = SEND_BROADCAST;
		msg.obj = new Intent(mIntent);
		msg.sendToTarget();
	}
	
}
