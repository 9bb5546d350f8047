/*
 * Holds the current role and zone, and forwards game events built from them to the SDK.
 * setRoleData replaces all five fields and posts a message to an EnterGameHandler, which reports
 * game entry when the message is handled. setData merges whatever fields a JSON string carries,
 * then reports a level-up or opens the user center depending on the type. The handler reads the
 * public fields directly.
 */
package com.belsanex.cn.ganga.dongdong.stub;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.lanverix.DDGameInstace;
import com.belsanex.cn.ganga.base.IExtend;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExtendImpl implements IExtend {

	/**
	 * All five fields start as empty strings, so an SDK call made before any role data arrives
	 * sends empty values.
	 */
	public String roleId;
	public String roleName;
	public String roleLevel;
	public String zoneId;
	public String zoneName;

	public ExtendImpl() {
		super();
		this.roleId = "";
		this.roleName = "";
		this.roleLevel = "";
		this.zoneId = "";
		this.zoneName = "";
		this.handler = null;
	}

	/**
	 * Created on the first setRoleData call and bound to that first context's main looper; later
	 * calls reuse it.
	 */
	private Handler handler;
	
	@Override
	public final void setRoleData(Context context, String roleId, String roleName, String roleLevel, String zoneId,
	        String zoneName) {
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
		this.zoneId = zoneId;
		this.zoneName = zoneName;
		if(handler == null){
			Log.e("dongdong", "prepareSendHandler");
			this.handler = new EnterGameHandler(this, context.getMainLooper());
		}
		// One message is posted per call, so game entry is reported on every setRoleData call, not
		// only the first.
		if (this.handler != null) {
			this.handler.sendEmptyMessage(1);
	    }
	}

	@Override
	public final void setData(Context context, String type, Object data) {

		JSONObject obj;
		try {
			// data must be a String holding JSON; a non-String makes this cast throw
			// ClassCastException, which the catch below does not cover. Keys that are absent keep
			// their old values, so {"roleLevel":"12"} changes only the level.
			obj = new JSONObject((String) data);
			if (obj.has("roleId")) {
				this.roleId = obj.getString("roleId");
			}
			if (obj.has("roleName")) {
				this.roleName = obj.getString("roleName");
			}
			if (obj.has("roleLevel")) {
				this.roleLevel = obj.getString("roleLevel");

			}
			if (obj.has("zoneId")) {
				this.zoneId = obj.getString("zoneId");
			}
			if (obj.has("zoneName")) {
				this.zoneName = obj.getString("zoneName");
			}
		} catch (JSONException e) {
			// Malformed JSON only prints the trace; the type dispatch below still runs with the
			// fields unchanged.
			e.printStackTrace();
		}
		// A null type throws NullPointerException here. Any type other than these two only updates
		// the fields.
		if(type.equals("levelup")){
			Log.e("dongdong", "UserUpLevel ,roleLevel= "+roleLevel);
			DDGameInstace.UserUpLevel(this.roleId, this.roleName, this.roleLevel,new UpLevelCallback(this));
		}else if(type.equals("usercenter")){
			DDGameInstace.UserCenterPanel(new UserCenterCallback(this));
		}
	}
}
