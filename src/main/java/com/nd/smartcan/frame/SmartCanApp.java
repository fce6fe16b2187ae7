/*
 * Base Application whose final onCreate runs the subclass hook beforeCreate, then the platform
 * onCreate, then builds an AppDelegate from the current user-profile flag, then afterCreate. The
 * flag is read only when the delegate is built, so setUserProFile must be called from beforeCreate
 * to take effect. onTerminate releases the delegate, and registerOrmClass forwards to it once it
 * exists.
 */
package com.nd.smartcan.frame;

import android.app.Application;

/**
 * 应用程序入口
 */
public abstract class SmartCanApp extends Application {
	
	/**AppDelegate*/
	protected AppDelegate mAppDelegate;
	
	/** 是否调用UserProFile,默认为true*/
	private boolean isUserProFile = true;
	
    protected abstract void beforeCreate();
	
	@Override
	public final void onCreate() {
		beforeCreate();
		super.onCreate();
		// The boolean is passed by value here, so later calls to setUserProFile do not reach this
		// delegate.
		mAppDelegate = new AppDelegate(this, isUserProFile);
		afterCreate();
	}
	
	@Override
	public void onTerminate() {
		mAppDelegate.release();
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	protected abstract void afterCreate();

	/**
     * 注册ORM类，AppDelegate未创建或参数为null时不做处理
     * @param wantRegisterOrmClass
     */
	public final void registerOrmClass(Class<?> wantRegisterOrmClass) {
		// Calls made from beforeCreate arrive while mAppDelegate is still null and are dropped,
		// not queued.
		if (null == mAppDelegate || null == wantRegisterOrmClass) {
			return;
		}
		mAppDelegate.registerOrmClass(wantRegisterOrmClass);
	}

	/**
	 * 设置是否调用UerProFile类
	 * @param isUserProFile 
	 * 	是否调用：是，true;否，false
	 */
	public void setUserProFile(boolean isUserProFile) {
		this.isUserProFile = isUserProFile;
	}
}
