package com.dalvilia.tms4webserver.auth;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthSend {
	
	private int count;
	private List<AuthSendData> data;
	
	public int getCount() {
		return count;
	}
	
	public AuthSend setCount(int count) {
		this.count = count;
		return this;
	}
	
	public List<AuthSendData> getData() {
		return data;
	}
	
	public AuthSend setData(List<AuthSendData> data) {
		this.data = data;
		return this;
	}
	
	/**
	 * Produces {"count":n,"data":[{uuid,adminId,userId,cid},...]}. The count is written exactly as
	 * set and is never checked against the list length. A null field is left out of its object,
	 * because JSONObject.put removes the key for a null value. Returns an empty string if building
	 * the JSON fails.
	 */
	public String toJson() {
		JSONObject root = new JSONObject();
		try {
			root.put("count", getCount());
			
			JSONArray dataArray = new JSONArray();
			for (AuthSendData authSendData : this.getData()) {
				JSONObject data = new JSONObject();
				data.put("uuid", authSendData.getUuid());
				data.put("adminId", authSendData.getAdminId());
				data.put("userId", authSendData.getUserId());
				data.put("cid", authSendData.getCid());
				
				dataArray.put(data);
			}
			
			root.put("data", dataArray);
			
			return root.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return "";
	}
}
