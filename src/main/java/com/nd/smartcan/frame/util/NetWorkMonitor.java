/*
 * Lazily created singleton that relays network connect and disconnect events to registered
 * listeners and stores the last network type. Callers report changes through networkConnected,
 * networkDisconnected and setCurrentType, and each listener is called synchronously on the
 * reporting thread in registration order.
 */
package com.nd.smartcan.frame.util;

import java.util.ArrayList;
import java.util.List;

public final class NetWorkMonitor {
	
	public static interface INetWorkStatusChangeListener{
		public void onNetWorkChange(boolean isConnect);
	}
	
	private static volatile NetWorkMonitor mMonitor;

	/**
	 * Returned by getCurrentType until setCurrentType is first called; it is only stored, never
	 * computed.
	 */
	private int mNetType = -100000;
	
	/**
	 * Double-checked locking on a volatile field, so at most one instance is created even when
	 * threads race on the first call.
	 */
	public static NetWorkMonitor instance(){
		if(mMonitor == null)
	         synchronized (NetWorkMonitor.class) {
	            if(mMonitor == null)
	                mMonitor = new NetWorkMonitor();
	         }
		return mMonitor;
	}
	
	private List<INetWorkStatusChangeListener> mNetWorkListener = new ArrayList<INetWorkStatusChangeListener>();
	
	public void registerNetWorkStatusChangeInform(INetWorkStatusChangeListener li){
		// An ArrayList allows duplicates, so a listener added twice is notified twice, and one
		// unregister removes only one entry.
		mNetWorkListener.add(li);
	}
	
	public void unRegisterNetWorkStatusChangeInform(INetWorkStatusChangeListener li){
		mNetWorkListener.remove(li);
	}
	
	public void networkConnected(){
		for(INetWorkStatusChangeListener listener : mNetWorkListener){
			listener.onNetWorkChange(true);
		}
	}
	
	public void networkDisconnected(){
		for(INetWorkStatusChangeListener listener : mNetWorkListener){
			listener.onNetWorkChange(false);
		}
	}

	public int getCurrentType(){
		return mNetType;
	}

	public void setCurrentType(int type){
		mNetType = type;
	}
}
