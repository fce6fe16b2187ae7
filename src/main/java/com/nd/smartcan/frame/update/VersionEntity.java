/*
 * Holds the update answer's code, msg and data, with a getter and setter for each so a JSON mapper
 * can fill it.
 */
package com.nd.smartcan.frame.update;

/**
 * The update answer: {"code":"0","msg":"..","data":{VersionInfo}}
 */
public class VersionEntity {

	private String code;
	private String msg;
	private VersionInfo data;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public VersionInfo getData() {
		return data;
	}

	public void setData(VersionInfo data) {
		this.data = data;
	}
}
