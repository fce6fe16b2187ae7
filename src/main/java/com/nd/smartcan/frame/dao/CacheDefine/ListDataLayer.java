/*
 * Wraps a single "base" data source of the data layer for list-mode paging and turns its raw
 * results into items of class T. The constructor writes the api id, the "cacheProxy" type and the
 * "list" mode into the given definition. The data layer is then built lazily on first use from a
 * map copy of that definition. Synchronous calls return lists directly and wrap SdkException in
 * DaoException. Asynchronous calls route results through one shared InnerListListener, which
 * gathers items across pages and forwards them to the caller's listener, on the caller's handler
 * when one is supplied.
 */
package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ListDataLayer<T> {
	private static final String TAG = "ListDataLayer";
	protected static final String DATASOURCE_NAME = "base";
	private DataSourceDefine mDataDefine; 
	private IDataLayer mDataLayer; 
	private InnerListListener mListListener;
	private Class<T> mTClass ;
	private ObjectMapper mObjectMapper = new ObjectMapper();
	private static final String STRING_TYPE = "java.lang.String";
	/**
	 * setPrivateField has to run here, before any getDataLayer call, because the definition is
	 * copied into a map only once, when the layer is first built; a null definition is logged and
	 * stays null.
	 */
	public ListDataLayer(Api api, DataSourceDefine dataDefine ,Class<T> tClass ){
		this.mDataDefine = dataDefine ;
		this.mTClass = tClass;

		setPrivateField(api) ;
	}
	public IDataLayer getDataLayer(){
		// Built once and then reused, so changes made to mDataDefine after the first call never
		// reach the data source.
		if (mDataLayer == null){
			mDataLayer = new DataLayerBase();
			
	        mDataLayer.addDataSource(DATASOURCE_NAME, getMapFromDataSourceDefine(mDataDefine));
		}
		return mDataLayer;
	}
	
	
	private Map<String, Object> getMapFromDataSourceDefine(DataSourceDefine iDataSourceDefine){
		try {
			// Round-trips through JSON text so the data source receives a plain map of the bean's
			// properties; on any parse or write error an empty map is returned instead.
			String mapString =mObjectMapper.writeValueAsString(iDataSourceDefine);
			
			return mObjectMapper.readValue(mapString, Map.class);
		} catch (JsonProcessingException e) {
			Logger.w(TAG, "getMapFromDataSourceDefine" + e.getMessage());
		} catch (IOException e) {
			Logger.w(TAG, "getMapFromDataSourceDefine" + e.getMessage());
		}
		return new HashMap<String, Object>();
	}
	
	private void setPrivateField(Api api){
		if (null == mDataDefine){
			Logger.e(this.getClass(), "DataLayer define error");
			return ;
		}
		// These setters change the caller's DataSourceDefine object itself, so getDataSourceDefine
		// returns it with these values already set.
		mDataDefine.setApiId(api);
		
		// 设置私有 参数
		mDataDefine.setType("cacheProxy");
		mDataDefine.setMode("list");
	}
	
	public void reset() {
		getDataLayer().reset();
	}

	public void applyParam(Map<String, Object> param) {
		this.getDataLayer().applyParam(param);
	}

	public void retrieveDataAsync(IListDataRetrieveListener<T> listener,boolean forceServer) {
		getDataLayer().retrieveDataAsync(getListListener(listener), forceServer);

	}
	/**
	 * next page
	 */
	public void nextPageAsync(IListDataRetrieveListener<T> listener){
		// Pages directly on the named data source and reports through the same shared listener, so
		// the new page's items are added to those already delivered.
		getDataLayer().dataSourceForName(DATASOURCE_NAME).nextPageAsync(getListListener(listener));
	}
	
	public List<T> nextPage(boolean forceServer) throws DaoException{
		try {
			IDataResult result = getDataLayer().dataSourceForName(DATASOURCE_NAME).nextPage(forceServer);
			List<T> listRet = new ArrayList<T>();
			if(null != result){
				List<IDataObject> listItems = result.allItems();
				if( null != listItems){
					for (IDataObject iDataObject: listItems){
						Map<String, Object> mapRet = iDataObject.resultMap();
						
						// For a String target, each row becomes its JSON text, so a row map {id=1}
						// yields the string {"id":1}. Other classes go through PojoConverter. A
						// null result or null item list gives an empty list.
						if (mTClass.getName().equals(STRING_TYPE)) {
							JSONObject jsonRet = new JSONObject(mapRet);
							listRet.add((T) jsonRet.toString());
						}else {
							listRet.add(PojoConverter.map2pojo(mapRet, mTClass));
						}
					}
				}
			}
			return listRet;
		} catch (SdkException e) {
			Logger.w(TAG, "nextPage"+e.getMessage());
			throw new DaoException(e);
		}
	}
	
	public DataSourceDefine getDataSourceDefine(){
		return mDataDefine;
	}
	public List<T> retrieveData(boolean forceServer) throws DaoException {
		try {
			Map<String, IDataResult> res = getDataLayer().retrieveData(forceServer);
			IDataResult result = res.get(DATASOURCE_NAME);
			List<T> list = new ArrayList<T>();

		    // Each next() moves the cursor forward one row, and getPojo reads the current row from
		    // the same "base" result.
		    while (result.next()) {
					T item = res.get(DATASOURCE_NAME).getPojo(mTClass);
		        	list.add(item);

		    }

			return list;
		} catch (SdkException e) {
			Logger.w(TAG, "retrieveData"+e.getMessage());
			throw new DaoException(e);
		}
	}
	

	public IDataLayer.IDataLayerRetrieveListener getListListener(IListDataRetrieveListener<T> listener){
		// One listener instance serves every async request, and each call swaps in the newest
		// callback, so results of an earlier request still in flight are delivered to the latest
		// listener.
		if( null == mListListener){
			mListListener = new InnerListListener<T>(listener, mTClass);
		}
		mListListener.setCallBackListener(listener);
		return mListListener;
	}

	public static class InnerListListener<T> implements IDataLayer.IDataLayerRetrieveListener{
		private IListDataRetrieveListener<T> mCallBackListener;
		private Class<T> mTClass ;
		
		public InnerListListener(IListDataRetrieveListener<T> listener, Class<T> tClass ){
			this.mCallBackListener = listener;
			this.mTClass = tClass;
		}
		public void setCallBackListener(IListDataRetrieveListener<T> callBackListener){
			this.mCallBackListener = callBackListener;
		}
		@Override
		public void allDone() {
			
		}
		/**
		 * Set when the server reports error code 21, so that done() skips the completion callback
		 * for that round.
		 */
		private boolean isError = false ; 
		@Override
		public void onCacheDataRetrieve(IDataSource dataSource, final IDataResult result,final boolean isEnd, SdkException exception) {
			isError =false ;
			final  List<T> list = makeListDataSet(dataSource);
			final Map<String, Object> global = dataSource.allResult().getGlobal();
			// With a handler the callback is posted to its looper; without one it runs on
			// whichever thread the data layer calls this method on.
			Handler handler = mCallBackListener.getCallBackLooperHandler();
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						mCallBackListener.onCacheDataRetrieve(list, global, isEnd);
					}
				});
			}else {
				mCallBackListener.onCacheDataRetrieve(list, global, isEnd);
			}
		}

		@Override
		public void onServerDataRetrieve(final IDataSource dataSource,final IDataResult result, final SdkException exception) {
			isError = false;
			Handler handler = mCallBackListener.getCallBackLooperHandler();
			// Error code 21 is reported through onException only. The method returns before
			// building any list, and isError then suppresses done().
			if (null!= exception &&  exception.getCode() == 21){
				if (handler != null){
					handler.post(new Runnable() {
						@Override
						public void run() {
							mCallBackListener.onException(new DaoException(exception));
						}
					});
				}else {
					mCallBackListener.onException(new DaoException(exception));
				}
				isError = true;
				return ;
			}
			// A pending refresh result is switched in first, so the list built below reflects the
			// refreshed data and not the older rows.
			if(dataSource.hasRefreshResult()){
				dataSource.useRefreshResult();
			}
			final  List<T> list = makeListDataSet(dataSource);
			final Map<String, Object> global = dataSource.allResult().getGlobal();
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						mCallBackListener.onServerDataRetrieve(list, global);
					}
				});
			}else {
				mCallBackListener.onServerDataRetrieve(list, global);
			}
		}

		@Override
		public void done(IDataSource datasource) {
			// After an error this listener sends no done() call, so the caller sees onException as
			// the last event.
			if (isError ){
				return ;
			}
			Handler handler = mCallBackListener.getCallBackLooperHandler();
			if (handler != null){
				handler.post(new Runnable() {
					@Override
					public void run() {
						mCallBackListener.done();
					}
				});
			} else {
				mCallBackListener.done();
			}

		}

        /**
         * Items build up across pages and are cleared only when the cursor is at the beginning.
         * Each callback gets a copy, so a list already delivered does not change when later pages
         * arrive.
         */
        private List<T> mModelList =new ArrayList<T>();
		private  List<T> makeListDataSet(IDataSource ds){
			IDataResult dataResult = ds.allResult();
			
			// A cursor at the start means a fresh load and clears the earlier items; otherwise
			// rows are appended. For example, a first page of 3 rows and then a second page of 2
			// rows gives 5 items in the second callback.
			if (dataResult.isPointerAtBegin()){
				mModelList.clear();
			}
			while(dataResult.next()) {
				Logger.i(this.getClass(), dataResult.resultDictionary().toString());
				T item = dataResult.getPojo(mTClass);
				mModelList.add(item);
				
			}
			return new ArrayList<T>(mModelList);
		}
	}
}
