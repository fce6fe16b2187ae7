/*
 * Abstract REST access for entity type T. Subclasses supply getResourceUri; put, get, post, patch
 * and delete each build a ClientResource for that URI, bind the params, send the request and wrap
 * ResourceException in DaoException. Single-object calls add "/" and objId to the URI. A second,
 * queued path goes through PendingRequest. Both constructors run init, which enables the queue
 * with an Api derived from the entity class. The post, list, count and delete pending methods each
 * build a new PendingRequest from the current mApi, reference type and duplicate flag. The
 * enable/disable methods and the setters change that shared state, so the change applies from the
 * next call onward.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.HttpClientInterfaceImpl;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.pending.PendingRequest;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class RestDao<T> extends HttpBaseDao<T> {

	/**
	 * Reference group used by every pending-queue overload that takes no referenceType.
	 */
	private static final String DEFAULT_REFERENCE_TYPE = "DefaultReferenceType";
	private static final	String ERR_MSG = "Encounter an error, code=%d, message=%s";
	
	/**
	 * Names the pending queue. It is set by init, by enablePendingQueueForPost and by setApi.
	 */
	private Api mApi;

	/**
	 * Passed to PendingRequest.setRelateCacheApi. It stays null when the queue is enabled through
	 * the three-argument overload.
	 */
	private Api mEffectCacheApi;
	
	/**
	 * 发送pendingRequest时是否需要登录
	 */
	private boolean mNeedLoginToPost;

	/**
	 * Checked only by sendPendingRequest; the list, count and delete methods ignore it.
	 */
	private boolean mEnablePendingRequest;

	/**
	 * post pedingRequest时是否需要检查相同请求中请求参数是否已经存在!
	 * 如果存在,避免重复提交..类似于<b>唯一键</b></br>
	 * 
	 */
	private boolean mPendingAllowDuplicate;

	private static final String TAG = "RestDao";
	
	private static final String SLASH = "/";

	/**
	 * 构造函数
	 */
	protected RestDao() {
		super();
		// Because init runs inside the constructor, a subclass override of init runs before that
		// subclass's own field initializers.
		this.init();
	}

	/**
	 * 构造函数
	 * 
	 * @param objId
	 *            对象的ID
	 */
	public RestDao(String objId) {
		super(objId);
		this.init();
	}

	/**
	 * 初始化方法。
	 */
	protected void init() {
		// Example: for entity com.example.Foo the queue Api is ("com_example", "Foo"). A class
		// with no package gets ("Foo", "Foo").
		Class<T> c = this.getEntityClass();
		String simpleName = c.getSimpleName();
		String packageName ;
		if (c.getPackage() != null){
			packageName = c.getPackage().getName().replace(".", "_");
		}
		else{
			packageName = simpleName;
		}
		Api pendingApi = new Api(packageName, simpleName);
		// Defaults: duplicates are not allowed, login is not required, and there is no affected
		// cache Api.
		this.enablePendingQueueForPost(pendingApi, false, false);
	}
	
	
	/**
	 * 启用某接口的pending post.
	 * 
	 * @param theApi 
	 * 			对应接口的Api对象
	 * @param allowDuplicate 
	 * 			是否允许重复
	 * @param needLoginToPost 
	 * 			是否需要登录
	 * @param affectedCacheApi affectedCacheApi
	 * 
	 * @see #enablePendingQueueForPost
	 */
	public void enablePendingQueueForPost(Api theApi, boolean allowDuplicate, boolean needLoginToPost, Api affectedCacheApi) {
		// Overwrites all four settings together, so passing null here clears any cache Api set
		// earlier.
		this.mEnablePendingRequest = true;
		this.mApi = theApi;
		this.mPendingAllowDuplicate = allowDuplicate;
		this.mNeedLoginToPost = needLoginToPost;
		this.mEffectCacheApi = affectedCacheApi;
	}
	
	/**
	 * 启用某接口的pending post.
	 * @param theApi 
	 * 			对应接口的Api对象
	 * @param allowDuplicate 
	 * 			是否允许重复
	 * @param needLoginToPost 
	 * 			是否需要登录
	 * 
	 * @see #enablePendingQueueForPost
	 */
	public void enablePendingQueueForPost(Api theApi, boolean allowDuplicate, boolean needLoginToPost) {		
		this.enablePendingQueueForPost(theApi, allowDuplicate, needLoginToPost, null);
	}
	
	
	/**
	 * 禁用pending post.
	 */
	public void disablePendingQueueForPost() {
		// Only the flag is cleared; mApi and the other settings stay and are reused if the queue
		// is enabled again.
		this.mEnablePendingRequest = false;
	}
	
	protected <R> R put(String uri, Object data, Map<String, Object> param,
		Class<R> returnClass) throws DaoException {
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
		cr.addField(data);

		try {
			return cr.put(returnClass);
		} catch (ResourceException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public <R> R put(T data, Map<String, Object> param,
		Class<R> returnClass) throws DaoException {
		// Example: getResourceUri "/users" and objId "42" give "/users/42". The slash is appended
		// whatever objId holds.
		return put(this.getResourceUri() + SLASH + this.getObjId(), data,
			param, returnClass);
	}

	@Override
	public String put(T data, Map<String, Object> param)
		throws DaoException {
		return put(data, param, String.class);
	}

	// get
	@Override
	public T get(Map<String, Object> param) throws DaoException {
		String uri = this.getResourceUri();
		// Unlike put, patch and delete, the id segment is added only when objId is non-empty, so
		// an empty id reads the collection URI.
		if (!TextUtils.isEmpty(this.getObjId())){
			uri += SLASH + this.getObjId();
		}
		// Precondition: the runtime class must directly extend RestDao with a concrete type
		// argument. Otherwise the cast to ParameterizedType throws ClassCastException.
		Class<T> c = (Class<T>) ((ParameterizedType) getClass()
			.getGenericSuperclass()).getActualTypeArguments()[0];
		return this.get(uri, param, c);
	}

	@Override
	protected  <R> R get(String uri, Map<String, Object> param, Class<R> returnClass)
		throws DaoException {
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
		
		try {
			return cr.get(returnClass);
		} catch (ResourceException e) {
			throw new DaoException(e);
		}
	}

	/**
	 * Used for generic return types that a Class cannot express. The body is fetched as a raw
	 * string and parsed here instead of by ClientResource.
	 */
	protected  <R> R get(String uri, Map<String, Object> param, TypeReference<R> typeReference)
			throws DaoException {
		
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
			
		try {
			String json = cr.get();
			Logger.d(this.getClass(), "toObject start");
			ObjectMapper objectMapper = new ObjectMapper();
			// JSON fields that T does not declare are skipped instead of failing the parse.
			objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			Logger.d(this.getClass(), "ObjectMapper created");
			R r = objectMapper.readValue(json, typeReference);
			Logger.d(this.getClass(), "toObject end");
			return r;
			
		} 
		catch (ResourceException e) {
			throw new DaoException(e);
		} 
		catch (JsonMappingException e) {
			Logger.w(TAG, e.getMessage());
			
			throw new DaoException(0, e.getMessage());
		} 
		catch (JsonParseException e) {
			Logger.w(TAG, e.getMessage());
			
			throw new DaoException(0, e.getMessage());
		} 
		catch (IOException e) {
			Logger.w(TAG, e.getMessage());
			
			throw new DaoException(0, e.getMessage());
		}
	}

	/**
	 * Base URI of the collection. post uses it as is; put, patch and delete append "/" plus objId.
	 */
	protected abstract String getResourceUri();

	// post

	protected <R> R post(String uri, Object data, Map<String, Object> param,
		Class<R> returnClass) throws DaoException {
		
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
		cr.addField(data);

		try {
			return cr.post(returnClass);
		} catch (ResourceException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public <R> R post(T data, Map<String, Object> param, Class<R> returnClass)
		throws DaoException {

		// Posts to the collection URI; objId is not used.
		return this.post(this.getResourceUri(), data, param, returnClass);
	}

	@Override
	public String post(T data, Map<String, Object> param) throws DaoException {
		return this.post(data, param, String.class);
	}

	/**
	 * post以加入队列的pendingRequest模式开始提交。
	 * @param data 提交的对象
	 * @param param Post对应的number和String参数
	 * @param key 重复数据Key，可以为空，用于去重复用.
	 * @param referenceType reference group名称，一个referenceId的实体对象列表中有不同的提交需要分组。 
	 * @return 是否成功; 未启用pending post时返回false.
	 */
	public boolean postWithPendingQueue(T data, Map<String, Object> param, String key, String referenceType) {
		return this.postWithPendingQueue(this.getResourceUri(), data, param, key, referenceType);
	}

	/**
	 * The client and its POST method are built even when queuing is disabled; sendPendingRequest
	 * then returns false.
	 */
	protected boolean postWithPendingQueue(String uri, T data, Map<String, Object> param, String key, String referenceType){
		IHttpClientInterface client = this.getPostClient(uri, data, param);
		client.setMethod("POST");
		return this.sendPendingRequest(client, key, referenceType);
	}
	
	/**
	 * post以加入队列的pendingRequest模式开始提交, 使用默认的referenceType。
	 * @param data 提交的对象
	 * @param param Post对应的number和String参数
	 * @param key 重复数据Key，可以为空，用于去重复用
	 * @return 是否成功; 未启用pending post时返回false.
	 */
	public boolean postWithPendingQueue(T data, Map<String, Object> param, String key ){		
		return this.postWithPendingQueue(data, param, key, DEFAULT_REFERENCE_TYPE);
	}
	

	private IHttpClientInterface getPostClient(String uri, T data,
			Map<String, Object> param) {
		HttpClientInterfaceImpl cr = new HttpClientInterfaceImpl(uri);
		cr.bindArgument(param);
		cr.setPostFields(data);
		
		return cr;
	}
	
	private boolean sendPendingRequest(IHttpClientInterface client, String key, String referenceType) {
		
		// Queuing is refused rather than falling back to a direct post.
		if (!this.mEnablePendingRequest){
			Logger.i(this.getClass(), "PendingRequest not enable , please call " +
					"enablePendingQueueForPost() first ");
			return false;
		}
		
		// A fresh PendingRequest is built from the current settings on every call; key is handed
		// to sendRequest for duplicate handling.
		PendingRequest p = PendingRequest.initWithApi(mApi, referenceType, mPendingAllowDuplicate);
		p.setNeedLogin(this.mNeedLoginToPost);
		p.setRelateCacheApi(this.mEffectCacheApi);
		return p.sendRequest(client, key);
	}
	
	/**
	 * 列出对应的PendingRequest队列.
	 * @param referenceType 分类
	 * @param page 页码
	 * @param pageSize 每页数量
	 * @return 对应的列表
	 */
	public List<T> listPendingRequest(String referenceType, int page, int pageSize){
		// Does not check mEnablePendingRequest. Each queued map is turned into the entity class
		// with PojoConverter, keeping the page order.
		PendingRequest p = PendingRequest.initWithApi(this.mApi, referenceType, mPendingAllowDuplicate);
		List<Map<String, Object>> list = p.listPendingJobPage(page, pageSize);
		
		Class<T> c = this.getEntityClass();
		List<T> result = new ArrayList<T>();
		for (Map<String, Object> obj : list){
			T item = PojoConverter.map2pojo(obj, c);
			result.add(item);
		}
		return result;
	}
	
	/**
	 * 列出PendingRequest队列.
	 * 调用无REFERENCE_TYPE参数的方法的话，REFERENCE_TYPE对应的是DefaultReferenceType。
	 * @param page 页码
	 * @param pageSize 每页数量
	 * @return 对应的列表
	 */
	public List<T> listPendingRequest(int page, int pageSize){
		return this.listPendingRequest(DEFAULT_REFERENCE_TYPE, page, pageSize);
	}
	
	/**
	 * 获取PendingRequest的数量
	 * @param referenceType 分类
	 * @return 数量
	 */
	public int getPendingRequestCount(String referenceType){
		PendingRequest p = PendingRequest.initWithApi(mApi, referenceType, mPendingAllowDuplicate);
		return p.total();
	}
	
	/**
	 * 获取默认PendingRequest的数量
	 * @return 数量
	 */
	public int getPendingRequestCount(){
		return this.getPendingRequestCount(DEFAULT_REFERENCE_TYPE);
	}

	/**
	 * 按照referenceType来删除PendingRequest
	 * @param referenceType 分类
	 */
	public void deletePendingRequestByReferenceType(String referenceType){
		PendingRequest p = PendingRequest.initWithApi(mApi, referenceType, mPendingAllowDuplicate);
		// The reference type both selects the PendingRequest and names the group to delete.
		p.deletePendingByReference(referenceType);
	}
	
	/**
	 * 删除默认PendingRequest
	 */
	public void deletePendingRequestByReferenceType(){
		this.deletePendingRequestByReferenceType(DEFAULT_REFERENCE_TYPE);
	}
	
	/**
	 * 按照key删除PendingRequest
	 * @param key 重复数据Key
	 */
	public void deletePendingRequestByKey(String key){
		// Uses the initWithApi overload without a reference type, so the key is not limited to one
		// group.
		PendingRequest p = PendingRequest.initWithApi(mApi, mPendingAllowDuplicate);
		p.deletePendingByKey(key);
	}

	

	/**
	 * Takes a map rather than T, so only the fields present in the map are sent.
	 */
	protected <R> R patch(String uri, Map<String, Object> data,
			Map<String, Object> param, Class<R> returnClass)
			throws DaoException {
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
		cr.addField(data);

		try {
			return cr.patch(returnClass);
		} catch (ResourceException e) {
			throw new DaoException(e);
		}
	}
	
	@Override
	public <R> R patch(Map<String, Object> data, Map<String, Object> param,
			Class<R> returnClass) throws DaoException {
		return patch(this.getResourceUri() + SLASH + this.getObjId(), data,
			param, returnClass);
	}
	
	@Override
	public String patch(Map<String, Object> data, Map<String, Object> param)
			throws DaoException {
		return patch(data, param, String.class);
	}

	@Override
	public <R> R delete(Map<String, Object> param, Class<R> returnClass)
		throws DaoException {
		// Targets the single-object URI, resource URI plus "/" plus objId.
		return this.delete(this.getResourceUri() + SLASH + this.getObjId(), param, returnClass);
	}
	
	protected <R> R delete(String uri, Map<String, Object> param, Class<R> returnClass)
		throws DaoException {
		ClientResource cr = new ClientResource(uri);
		cr.bindArgument(param);
		
		try {
			return cr.delete(returnClass);
		} catch (ResourceException e) {
			throw new DaoException(e);
		}
	}

	@Override
	public String delete(Map<String, Object> param) throws DaoException {
		return this.delete(param, String.class);
	}

	/**
	 * 获取 {@link #mApi}
	 */
	public Api getApi(){
		return mApi;
	}
	
	/**
	 * 设置 {@link #mApi}
	 */
	public void setApi(Api api){
		// Later pending-queue calls use the new Api; queues built for the previous Api are no
		// longer addressed by this DAO.
		this.mApi = api;
	}

	public Api getEffectCacheApi() {
		return mEffectCacheApi;
	}

	public void setEffectCacheApi(Api effectCacheApi) {
		this.mEffectCacheApi = effectCacheApi;
	}

	/**
	 * 获取 {@link #mPendingAllowDuplicate}
	 */
	public boolean isPendingAllowDuplicate() {
		return mPendingAllowDuplicate;
	}

	/**
	 * 设置 {@link #mPendingAllowDuplicate}
	 */
	public void setPendingAllowDuplicate(boolean pendingAllowDuplicate) {
		this.mPendingAllowDuplicate = pendingAllowDuplicate;
	}
	
	public boolean isNeedLoginToPost() {
		return mNeedLoginToPost;
	}

	public void setNeedLoginToPost(boolean needLoginToPost) {
		this.mNeedLoginToPost = needLoginToPost;
	}	
}
