/*
 * Bridges calls from Lua game scripts to the SFOnline channel SDK and sends the SDK's results back
 * into Lua. init must run first, because every method uses the stored activity. SDK calls are
 * posted to the UI thread and Lua callbacks to the GL thread. A login requested before
 * initCompleted is held in mLoginArg and replayed once. A login result that arrives before Lua
 * registers a handler is held in mretLoginStr and delivered by setLoginCallbackHandler. Role
 * events are packed as JSON for setData, and updateApp either downloads from a built package URL
 * or opens a given link.
 */
package com.lorvevio.chuangqi.channel;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belsanex.cn.ganga.base.IUtils;
import com.belsanex.cn.ganga.helper.SFOnlineExitListener;
import com.belsanex.cn.ganga.helper.SFOnlineHelper;
import com.belsanex.cn.ganga.helper.SFOnlinePayResultListener;
import com.lorvevio.chuangqi.utils.UpdateManager;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelApiHelper {
	
	/**
	 * Filled positionally with app id, underscored version, channel value and sub-channel id; the
	 * last two are joined with nothing between them.
	 */
	private static final String APP_URL = "http://res.game.example/%1$s/%2$s/%3$s%4$s.apk";
	/**
	 * Takes seven positional arguments; the sixth uses %d, so it must be passed as an integer
	 * type, not a string.
	 */
	public static final String SERVICE_URL = "http://login.game.example/chuanqi/index.php/Home/Login/login?plat=%1$s&sid=%2$s&pwd=%3$s&v=%4$s&aid=%5$s&cps=%6$d&cd=%7$s";
	public static final String SERVICE_URL_IP = "http://203.0.113.10/chuanqi/index.php/Home/Login/login?plat=%1$s&sid=%2$s&pwd=%3$s&v=%4$s&aid=%5$s&cps=%6$d&cd=%7$s";

	/**
	 * Lua function handles, where zero means no handler is registered; a non-zero handle stays
	 * retained by this class until it is replaced.
	 */
	private static int mLoginCallbackHandler = 0;
	private static int mLogoutCallbackHandler = 0;
	/**
	 * Last login result received while no login handler was set; only the latest one is kept.
	 */
	private static String mretLoginStr =  null;
	private static boolean mInited = false;
	// 初始化完成前的登录请求参数，初始化完成后再执行
	private static String mLoginArg = null;
	
	/**
	 * Set by init; the other methods dereference it, so init must come first.
	 */
	static Cocos2dxActivity mActivity;
	private static String mChannelId;
	private static int mSubChannelId;
	private static String mAppId;
	
	public static void bindingDeviceToken(String lua_function)
	{
		
	}
	
	public static void destoryLua()
	{
		
	}
	
	/**
	 * The handler is retained only around its single call and released right after, so the caller
	 * keeps ownership of it.
	 */
	public static void exit(final int handler)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){
				SFOnlineHelper.exit(mActivity, new SFOnlineExitListener() {
				
					@Override
					public void onSDKExit(boolean exitGame) {
						// When the SDK reports that the game should exit, the activity is finished
						// and Lua is not called.
						if(exitGame)
						{
							mActivity.finish();
						}
					}
				
					@Override
					public void onNoExiterProvide() {
						//没有实现退出接口时回调
						mActivity.runOnGLThread( new Runnable() {
							public void run(){
								// Lua functions must run on the GL thread; an empty string is the
								// only payload passed.
								Cocos2dxLuaJavaBridge.retainLuaFunction(handler);
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(handler, "");
								Cocos2dxLuaJavaBridge.releaseLuaFunction(handler);
							}
						});
					}
				
				});
			}
		});
	}
	
	public static String getAppId()
	{
		return mAppId;
	}
	
	public static String getChannelId()
	{
		return mChannelId;
	}
	
	public static int getSubChannelId()
	{
		return mSubChannelId;
	}
	
	/**
	 * Drops the first and last characters, removes hyphens and uppercases the rest, e.g. "{ab-12}"
	 * gives "AB12"; the input needs at least two characters.
	 */
	public static String getYijieValue(String v)
	{
		return v.substring(1, v.length()-1).replace("-", "").toUpperCase();
	}
	
	public static void init(Cocos2dxActivity act)
	{
		mActivity = act;
		mChannelId = IUtils.getChannelId(mActivity);
		mSubChannelId = IUtils.getMetaDataInt(mActivity,"com.belsanex.chnl.middle.id");
		// The raw app id goes through getYijieValue, so it must be wrapped by one character on
		// each side.
		mAppId=getYijieValue(IUtils.getAppId(mActivity));
		Log.d("ChannelApiHelper", "mChannelId:"+mChannelId + ",mSubChannelId:"+mSubChannelId+",mAppId:"+mAppId);
	}
	
	public static void initCompleted()
	{
		// Set before the replay so the login call below takes the posting branch instead of
		// storing the argument again.
		mInited = true;
		if (mLoginArg != null) {
			login(mLoginArg);
			// Cleared after the replay so a later initCompleted call does not log in a second
			// time.
			mLoginArg = null;
		}
	}
	
	
	
	/**
	 * Behaves the same as login("Login").
	 */
	public static void login()
	{
		if (!mInited) {
			// Only the latest pending argument is kept; a later call made before init overwrites
			// it.
			mLoginArg = "Login";
		} else {
			mActivity.runOnUiThread( new Runnable() {
				public void run(){ 
					SFOnlineHelper.login(mActivity, "Login");
				}
			});
		}
	}
	
	
	public static void login(final String arg)
	{
		if (!mInited) {
			mLoginArg = arg;
		} else {
			mActivity.runOnUiThread( new Runnable() {
				public void run(){
					SFOnlineHelper.login(mActivity, arg);
				}
			});
		}
	}
	
	public static void logout() {
		mActivity.runOnUiThread( new Runnable() {
			public void run(){  
				SFOnlineHelper.logout(mActivity, "LoginOut");
			}
		});
		
	}
	
	public static void onLoginCallback(final String ret)
	{
		// Without a handler, the result is parked for setLoginCallbackHandler to deliver later.
		if (mLoginCallbackHandler == 0) {
			mretLoginStr = ret;
		}else{
			mActivity.runOnGLThread( new Runnable() {
				public void run(){
					// The handle is read when the runnable runs, not when it is posted, so a
					// handler swapped in between those moments receives the result.
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLoginCallbackHandler, ret);
				}
			});
		}
	}
	
	public static void onLogoutCallback()
	{
		// With no logout handler set, the event is dropped rather than stored.
		if(mLogoutCallbackHandler != 0)
		{
			mActivity.runOnGLThread( new Runnable() {
				public void run(){
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLogoutCallbackHandler, "");
				}
			});
		}
	}
	
	/**
	 * Lua receives "1" for success and "0" for failure, and a listener of zero suppresses the
	 * callback. Price, name, count and callback info pass to the SDK unchanged, with an empty
	 * string in the following slot.
	 */
	public static void pay(final int unitPrice, final String productName, final int number, final String callBackInfo, final int payResultListener)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){  
				SFOnlineHelper.pay(mActivity, unitPrice, productName, number, callBackInfo, "", new SFOnlinePayResultListener() {

					@Override
					public void onFailed(String msg) {
						if (payResultListener != 0) {
							mActivity.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.retainLuaFunction(payResultListener);
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payResultListener, "0");
									Cocos2dxLuaJavaBridge.releaseLuaFunction(payResultListener);
								}
							});
						}
					}

					// The order number is ignored, so Lua only learns success or failure.
					@Override
					public void onOderNo(String orderNo) {
						
					}

					@Override
					public void onSuccess(String msg) {
						if (payResultListener != 0) {
							mActivity.runOnGLThread(new Runnable() {
								public void run() {
									Cocos2dxLuaJavaBridge.retainLuaFunction(payResultListener);
									Cocos2dxLuaJavaBridge.callLuaFunctionWithString(payResultListener, "1");
									Cocos2dxLuaJavaBridge.releaseLuaFunction(payResultListener);
								}
							});
						}
					}
					
				});
			}
		});
	}
	
	public static void payEx(float amount, String subject, String transaction_id, String remark, String goods_desc, String lua_notify_url, String lua_charge_id, int lua_function)
	{
		
	}
	
	public static void setCreateRole(final String roleId,final String roleName,final String zoneId,final String zoneName,final String createTime)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){
				JSONObject eventData = new JSONObject();
				try {
					eventData.put("roleId", roleId);// 角色id
					eventData.put("roleName", roleName);// 角色名
					// Level, balance, vip, party name and level-change time are fixed values here;
					// only id, name, zone and creation time come from the caller.
					eventData.put("roleLevel", "1");// 等级
					eventData.put("zoneId", zoneId);// 所在服id
					eventData.put("zoneName", zoneName);// 角色所在的服名

					eventData.put("balance", "0");// 余额
					eventData.put("vip", "1");// vip等级
					eventData.put("partyName", "无帮派");// 工会名字
					eventData.put("roleCTime", createTime);// 角色创建时间
					eventData.put("roleLevelMTime", "-1");// 等级修改时间
					
				} catch (JSONException e) {
					// If a put throws, the partly filled object is still sent by setData below.
					e.printStackTrace();
				}
				SFOnlineHelper.setData(mActivity, "createrole",eventData.toString());

			}
		});
	
	}
	
	public static void setEnterServerData(final String roleId,final String roleName,final String roleLevel,final String zoneId,final String zoneName,final String balance,final String vip,final String partyName,final String roleCTime)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){
				JSONObject eventData = new JSONObject();
				try {
					eventData.put("roleId", roleId);// 角色id
					eventData.put("roleName", roleName);// 角色名
					eventData.put("roleLevel", roleLevel);// 等级
					eventData.put("zoneId", zoneId);// 所在服id
					eventData.put("zoneName", zoneName);// 角色所在的服名

					eventData.put("balance", balance);// 余额
					eventData.put("vip", vip);// vip等级
					eventData.put("partyName", partyName);// 工会名字
					eventData.put("roleCTime", roleCTime);// 角色创建时间
					eventData.put("roleLevelMTime", "-1");// 等级修改时间
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				SFOnlineHelper.setData(mActivity, "enterServer",eventData.toString());
			}
		});
	}
	
	public static void setLevelUpgrade(final String roleId,final String roleName,final String roleLevel,final String zoneId,final String zoneName,final String balance,final String vip,final String partyName,final String roleCTime)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){
				JSONObject eventData = new JSONObject();
				try {
					eventData.put("roleId", roleId);// 角色id
					eventData.put("roleName", roleName);// 角色名
					eventData.put("roleLevel", roleLevel);// 等级
					eventData.put("zoneId", zoneId);// 所在服id
					eventData.put("zoneName", zoneName);// 角色所在的服名

					eventData.put("balance", balance);// 余额
					eventData.put("vip", vip);// vip等级
					eventData.put("partyName", partyName);// 工会名字
					eventData.put("roleCTime", roleCTime);// 角色创建时间
					// Whole seconds by integer division of milliseconds; for example, 5999 ms
					// becomes "5".
					eventData.put("roleLevelMTime",  String.valueOf((new Date()).getTime()/1000));// 等级修改时间（秒）
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				SFOnlineHelper.setData(mActivity, "levelup",eventData.toString());
			}
		});
	}
	
	public static void setLoginCallbackHandler(int _lua_function)
	{
		if (mLoginCallbackHandler != 0 )
		{
			// The previous handle is released before it is replaced, so each handle is released
			// once it is no longer held.
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mLoginCallbackHandler);
		}
		
		mLoginCallbackHandler = _lua_function;
		Cocos2dxLuaJavaBridge.retainLuaFunction(mLoginCallbackHandler);
		
		// Replays a login result that arrived before any handler was set, then clears it so it is
		// delivered only once.
		if (mretLoginStr != null) {
			onLoginCallback(mretLoginStr);
			mretLoginStr = null;
		}
	}
	
	public  static void setLogoutCallbackHandler(int _lua_function)
	{
		if(mLogoutCallbackHandler != 0)
		{	
			// The old handle is released under the same rule as the login handler.
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mLogoutCallbackHandler);
		}
		
		mLogoutCallbackHandler = _lua_function;
		Cocos2dxLuaJavaBridge.retainLuaFunction(mLogoutCallbackHandler);
	}

	/**
	 * Passes the fields directly to the SDK's setRoleData, with no JSON packing.
	 */
	public static void setRoleData(final String roleId,final String roleName,final String roleLevel,final String zoneId,final String zoneName) {
		
		mActivity.runOnUiThread( new Runnable() {
			public void run(){

				SFOnlineHelper.setRoleData(mActivity, roleId, roleName, roleLevel, zoneId, zoneName);
			}
		});
	}
	public static void updateApp(final String appStoreURL)
	{
		mActivity.runOnUiThread( new Runnable() {
			public void run(){
				// An empty string selects the built download URL, and any other value is opened as
				// a link with ACTION_VIEW; a null value throws here.
				if (appStoreURL.equalsIgnoreCase("")) {
					// The cast requires that init received an AppActivity.
					String version = ((AppActivity)mActivity).getVersion();
					// Dots become underscores for the path, e.g. "1.2.3" becomes "1_2_3".
					version = version.replace(".", "_");
					// The channel id goes through getYijieValue, so it needs at least two
					// characters.
					String url = String.format(APP_URL, mAppId, version, getYijieValue(mChannelId), String.valueOf(mSubChannelId));
					UpdateManager.getInstance().start(mActivity, url);
				} else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreURL));
					mActivity.startActivity(intent);
				}
			}
		});

	}
	
}
