/*
 * Describes how one data source reads its api: the Api, type, mode, api path, page size, key field
 * and sort field. Each field has a plain getter and setter for bean-style mapping. Every field but
 * type also has a with-method that sets it and returns this, so calls can be chained, as in
 * newListDefine().withKeyField("id").withSortField("age").withPagesize(2).
 */
package com.nd.smartcan.frame.model;

import com.nd.smartcan.datalayer.cache.Api;

/**
 * How a data source reads its api; Jackson turns it into the define map of the data layer.
 */
public class DataSourceDefine {

	private Api apiId;
	private String type;
	private String mode;
	private String api;
	/**
	 * An int, so an unset page size reads as 0. In CacheDaoTest a page size of 0 leads one list
	 * call to cache all six users.
	 */
	private int pagesize;
	/**
	 * The field that identifies a row; CacheDaoTest uses "id".
	 */
	private String keyField;
	/**
	 * In CacheDaoTest, sorting by "age" makes the cached rows read b, d, c, a for ages 10, 20, 30,
	 * 40.
	 */
	private String sortField;

	public Api getApiId() {
		return apiId;
	}

	public void setApiId(Api apiId) {
		this.apiId = apiId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public int getPagesize() {
		return pagesize;
	}

	public void setPagesize(int pagesize) {
		this.pagesize = pagesize;
	}

	public String getKeyField() {
		return keyField;
	}

	public void setKeyField(String keyField) {
		this.keyField = keyField;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public DataSourceDefine withApiId(Api apiId) {
		this.apiId = apiId;
		return this;
	}

	public DataSourceDefine withMode(String mode) {
		this.mode = mode;
		return this;
	}

	public DataSourceDefine withApi(String api) {
		this.api = api;
		return this;
	}

	public DataSourceDefine withPagesize(int pagesize) {
		this.pagesize = pagesize;
		return this;
	}

	public DataSourceDefine withKeyField(String keyField) {
		this.keyField = keyField;
		return this;
	}

	public DataSourceDefine withSortField(String sortField) {
		this.sortField = sortField;
		return this;
	}
}
