package com.dalvilia.tms4webserver.auth;

/**
 * Setters return this, so an entry can be built in one chained expression such as new
 * AuthSendData().setUuid(u).setCid(c).
 */
public class AuthSendData {
	
	private String uuid;
	private String adminId;
	private String userId;
	private String cid;
	
	public String getUuid() {
		return uuid;
	}
	
	public AuthSendData setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}
	
	public String getAdminId() {
		return adminId;
	}
	
	public AuthSendData setAdminId(String adminId) {
		this.adminId = adminId;
		return this;
	}
	
	public String getUserId() {
		return userId;
	}
	
	public AuthSendData setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	
	public String getCid() {
		return cid;
	}
	
	public AuthSendData setCid(String cid) {
		this.cid = cid;
		return this;
	}
}
