/*
 * Wraps one data source named "base", set up in detail mode, behind a data layer that is built on
 * first use, and turns its results into a single object of class T. The constructor stamps the
 * given DataSourceDefine with the Api and the "cacheProxy" type and "detail" mode. The first
 * getDataLayer call converts that define to a map with Jackson and registers it, so the define is
 * read only once. The synchronous get reads the "base" entry of the result map with getPojo.
 * retrieveDataAsync routes callbacks through one reused InnerDetailListener, which builds the
 * object from the data source and runs the outer listener directly or posts it to that listener's
 * Handler.
 */
package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.util.Map;

/**
 * 获取详情Detail模式的cacheproxy的定义。
 *
 */
public class DetailDataLayer<T> {
	
	/**
	 * Log tag, also used by the static nested listener class.
	 */
	private final static String TAG = "DetailDataLayer";
	private Class<T> mTClass;

	/**
	 * The one key used twice: the define is registered under it, and both get methods look up
	 * their result under it.
	 */
	protected final static String DATASOURCE_NAME = "base";
	

	/**
	 * mDataDefine must be assigned before setPrivateField runs, because that method reads the
	 * field rather than taking the define as an argument.
	 */
	public DetailDataLayer(Api api, DataSourceDefine define, Class<T> tClass) {
		super();
		this.mDataDefine = define;
		this.mTClass = tClass;
		this.setPrivateField(api);
	}
	
	private void setPrivateField(Api api) {
		// With a null define, nothing is stamped and only an error is logged.
		if (this.mDataDefine == null) {
			Logger.e(TAG, "DataLayer define error");
			return;
		}
		
		this.mDataDefine.setApiId(api);
		this.mDataDefine.setType("cacheProxy");
		this.mDataDefine.setMode("detail");
	}


	// DataLayer
	private IDataLayer mDataLayer;
	
	// DataSource Define
	private DataSourceDefine mDataDefine;
	
	
	/**
	 * 获取内部成员dataLayer
	 * 
	 * @return dataLayer
	 */
	public IDataLayer getDataLayer(){
		Logger.d(TAG, "getDetailDataLayer start");
		
		// Built lazily, so every public operation that goes through this getter creates the layer
		// and registers the data source on first use.
		if (this.mDataLayer == null)
		{
			Logger.d(TAG, "new DataLayerBase");
			this.mDataLayer = new DataLayerBase();
			this.mDataLayer.addDataSource(DATASOURCE_NAME, this.getMapFromDataSourceDefine(this.mDataDefine));
		}
		
		Logger.d(TAG, "getDetailDataLayer end");
		return mDataLayer;
	}

	private Map<String, Object> getMapFromDataSourceDefine(DataSourceDefine define){
		Logger.d(TAG, "getMapFromDataSourceDefine start");
		
		// convertValue maps the define's bean properties to map keys, which is the form
		// addDataSource accepts.
		ObjectMapper mapper = Json2Std.getObectMapper();
		@SuppressWarnings("unchecked")
		Map<String, Object> result = mapper.convertValue(define, Map.class);
		
		Logger.d(TAG, "getMapFromDataSourceDefine end");
		return result;
		
	}
	
	/** 
	 * 设置参数
	 * 
	 * @param param HashMap类型
	 * 
	 * @see com.nd.smartcan.datalayer.DataLayerBase#applyParam(Map)
	 */
	public void applyParam(Map<String, Object> param){
		// Goes through getDataLayer, so parameters can be applied before any retrieval and will
		// create the layer if needed.
		this.getDataLayer().applyParam(param);
	}

	/**
	 * 重置所有的datasource之间的逻辑关联关系。
	 */
	public void reset(){
		this.getDataLayer().reset();
	}
	
	/**
	 * 获取对应的Data Definition动态
	 * @return 属性定义
	 */
	public DataSourceDefine getDataSourceDefine() {
		return mDataDefine;
	}

	/**
	 * 非阻塞调用，回调方式获取Detail的数据.<br>
	 * 
	 * @param listener dataRetrieveListener
	 * @param force 是否强制访问网络
	 * 
	 * @see IDataRetrieveListener
	 */
	public void retrieveDataAsync(final IDataRetrieveListener<T> listener, boolean force){
		// The caller's listener is not handed to the data layer; it is wrapped so that raw
		// data-source callbacks become typed T objects.
		this.getDataLayer().retrieveDataAsync(getDetailListener(listener), force);
	}
	
	
	/**
	 * 获取detail数据
	 * 
	 * @param force 是否需要强制刷新
	 * @return pojo
	 * @throws DaoException SdkException
	 */
	public T get(boolean force) throws DaoException {
		Map<String, IDataResult> res = null;
		try
		{
			res = this.getDataLayer().retrieveData(force);
		} 
		catch (SdkException e)
		{
			Logger.w(TAG, "get:" + e.getMessage());
			// Only SdkException is translated; the message is logged before it is rethrown as
			// DaoException.
			throw new DaoException(e);
		}

		// Picks the single "base" entry and converts it to mTClass.
		return res.get(DetailDataLayer.DATASOURCE_NAME).getPojo(this.mTClass);
	}

	/**
	 * 获取最新数据
	 * 
	 * @return pojo对象
	 * @throws DaoException SdkException
	 */
	public T get() throws DaoException {
		// Same as get(false): cached data may be returned instead of forcing a network fetch.
		Map<String, IDataResult> res = null;
		try
		{
			res = this.getDataLayer().retrieveData(false);
		} 
		catch (SdkException e)
		{
			Logger.w(TAG, "get:" + e.getMessage());
			throw new DaoException(e);
		}

		return res.get(DetailDataLayer.DATASOURCE_NAME).getPojo(mTClass);
	}

	
	/**
	 * 获取Detail接口注册listener.
	 *
	 * @param listener 外部IDatalistener
	 * 
	 * @return IDataLayerListener
	 */
	protected IDataLayer.IDataLayerRetrieveListener getDetailListener(final IDataRetrieveListener<T> listener)
	{
		// One InnerDetailListener exists per DetailDataLayer. Each call swaps its target, so
		// callbacks from an earlier async call that are still pending go to the most recently
		// passed listener.
		if (mDetailListener == null)
		{
			mDetailListener = new InnerDetailListener<T>(listener, this.mTClass);
		}
		mDetailListener.setCallBackListener(listener);
		return mDetailListener;
	}
	
	
	private InnerDetailListener<T> mDetailListener;
		
	/**
	 * Adapts data-layer callbacks to IDataRetrieveListener. It converts each data source to T and
	 * runs the outer callback directly, or posts it when getCallBackLooperHandler returns a
	 * Handler.
	 */
	static public class InnerDetailListener<T> implements IDataLayer.IDataLayerRetrieveListener{
		private Class<T> mTClass;
		
		public InnerDetailListener(IDataRetrieveListener<T> listener, Class<T> tclass) {
			this.mCallBackListener = listener;
			this.mTClass = tclass;
		}
		
		public void setCallBackListener(IDataRetrieveListener<T> listener){
			this.mCallBackListener = listener;
		}
		
		private IDataRetrieveListener<T> mCallBackListener;
		
		/**
		 * The do* helpers run on whatever thread calls them: either the callback thread or the
		 * Handler's thread after a post.
		 */
		private void doOnException(Exception e)
		{
			Logger.d(TAG, "onException start");
			
			this.mCallBackListener.onException(e);
			
			Logger.d(TAG, "onException end");
		}

		private void doOnCacheDataRetrieve(T item, boolean bFromServer){
			Logger.d(TAG, "onCacheDataRetrieve start");
			
			this.mCallBackListener.onCacheDataRetrieve(item, bFromServer);
			
			Logger.d(TAG, "onCacheDataRetrieve end");
		}

		private void doOnServerDataRetrieve(T item){
			Logger.d(TAG, "onServerDataRetrieve start");
			
			this.mCallBackListener.onServerDataRetrieve(item);
			
			Logger.d(TAG, "onServerDataRetrieve end");
		}

		private void doDone(){
			Logger.d(TAG, "Done start");
			
			this.mCallBackListener.done();
			
			Logger.d(TAG, "Done end");
		}
		

		
		/**
		 * Left empty, so nothing reaches the outer listener from here; its done() is driven by
		 * done(IDataSource).
		 */
		public void allDone(){
		}
		
		/**
		 * The re and e arguments are not used. The object is rebuilt from ds, and from is
		 * forwarded as bFromServer.
		 */
		public void onCacheDataRetrieve(final IDataSource ds, IDataResult re, final boolean from, final SdkException e) {
			
			final T item = makeDetailDataSet(ds);

			Handler handler = mCallBackListener.getCallBackLooperHandler();
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						doOnCacheDataRetrieve(item, from);
					}
				});
			}
			else{
				doOnCacheDataRetrieve(item, from);
			}

		}

		public void onServerDataRetrieve(final IDataSource ds, IDataResult re, final SdkException e) {
			
			Handler handler = mCallBackListener.getCallBackLooperHandler();
			// Only error code 21 is reported through onException, and the method returns without
			// building an object. Any other error still goes on to read ds and deliver
			// onServerDataRetrieve.
			if (e != null && e.getCode() == 21){
				if (handler != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							doOnException(new DaoException(e));
						}
					});
				}
				else{
					doOnException(new DaoException(e));
				}
				return;
			}
			
			// When the source holds a refreshed result, it is switched to before reading, so the
			// delivered object reflects the server data.
			if (ds.hasRefreshResult()){
				ds.useRefreshResult();
			}
			
			final T item = makeDetailDataSet(ds);
			
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						doOnServerDataRetrieve(item);
					}
				});
			}
			else{
				doOnServerDataRetrieve(item);
			}
		}

		public void done(IDataSource ds){
			
			Handler handler = mCallBackListener.getCallBackLooperHandler();
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						doDone();
					}
				});
			}
			else{
				doDone();
			}
		}
		
		/**
		 * Reads ds.allResult(), advances it once with next(), logs its dictionary when present,
		 * and converts the current entry to mTClass.
		 */
		private T makeDetailDataSet(IDataSource ds){
			Logger.d(TAG, "makeDetailDataSet start");
			
			IDataResult dataResult;
			T t;

			dataResult = ds.allResult();
			dataResult.next();
			if (dataResult.resultDictionary()!=null){
				Logger.i(TAG,  dataResult.resultDictionary().toString());
			}
			
			t = dataResult.getPojo(this.mTClass);
			
			Logger.d(TAG, "makeDetailDataSet end");
			return t;
		}
	}
}
