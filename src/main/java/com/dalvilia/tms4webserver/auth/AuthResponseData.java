package com.dalvilia.tms4webserver.auth;

/**
 * Holds one auth server reply: a result code plus the uuid and contents key it refers to.
 */
public class AuthResponseData {

	private int dataCode;
	private String uuid;
	private String contentsKey;
	
	public int getDataCode() {
		return dataCode;
	}
	
	public void setDataCode(int dataCode) {
		this.dataCode = dataCode;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getContentsKey() {
		return contentsKey;
	}
	
	public void setContentsKey(String contentsKey) {
		this.contentsKey = contentsKey;
	}
}
