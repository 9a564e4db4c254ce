/*
 * Keeps the signed-in user's profile, access token and delivery address in the private "phone"
 * SharedPreferences file, and wraps the account requests sent to the remote Webservice. Each
 * setter commits one key, and each getter reads it back with an empty-string or zero default, so
 * an empty token means signed out. The network methods build a JSON request on the caller's
 * thread, run Webservice.getRemoteInfo on a new thread, and report to a Handler with what=0 for
 * success and what=1 for failure. login saves the returned profile through the setters before it
 * signals, register chains into login, and getErrorDes turns failure codes into messages.
 */
package cn.pribetia.tcm.cosmetology.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {

	/**
	 * Holds the preferences instance opened by the most recent getter or setter. Every method
	 * reopens and reassigns it before use, so no call depends on an earlier one having run.
	 */
	public static SharedPreferences preferences;
	/**
	 * Editor made by the most recent setter. Each setter creates a fresh one and commits it right
	 * away, so no edits are left pending between calls.
	 */
	public static SharedPreferences.Editor editor;
	/**
	 * Log tag used for the identifier parts that getDeviceId prints.
	 */
	public static String tag = "userUtil";
	
	/**
	 * 获得用户登录令牌
	 * @param context
	 * @return
	 */
	public static String getToken(Context context){
		// The empty-string default covers both a token that was never stored and one cleared to
		// "", and isLogin depends on that default.
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("accessToken", "");
		
	}
	
	/**
	 * 设置用户登录令牌
	 * @param context
	 * @param accessToken
	 */
	public static void setToken(Context context,String accessToken){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("accessToken", accessToken);
		// commit writes synchronously before returning. These setters are also called from the
		// worker threads started by login and editUserAddress.
		editor.commit();
	}
	
//---------------------------用户信息--------------------------------------------
	/**
	 * 设置用户名
	 * @param context
	 * @param userName
	 */
	public static void setUserName(Context context,String userName){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userName", userName);
		editor.commit();
	}
	/**
	 * 获取用户名
	 * @param context
	 * @return
	 */
	public static String getUserName(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("userName", "");
	}
	/**
	 * 设置用户绑定的手机号
	 * @param context
	 * @param phone
	 */
	public static void setUserPhone(Context context,String phone){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("phone", phone);
		editor.commit();
	}
	/**
	 * 获取用户绑定的手机号
	 * @param context
	 * @return
	 */
	public static String getUserPhone(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("phone", "");
	}
	/**
	 * 设置用户昵称
	 * @param context
	 * @param nickName
	 */
	public static void setUserNickName(Context context,String nickName){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("nickName", nickName);
		editor.commit();
	}
	/**
	 * 获取用户昵称
	 * @param context
	 * @return
	 */
	public static String getUserNickName(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("nickName", "");
	}
	
	/**
	 * 设置用户当前的积分
	 * @param context
	 * @param score
	 */
	public static void setUserScore(Context context,int score){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putInt("score", score);
		editor.commit();
	}
	/**
	 * 获取用户积分
	 * @param context
	 * @return
	 */
	public static int getUserScore(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		// Score is the only key stored as an int rather than a string; it reads as 0 when nothing
		// is stored.
		return preferences.getInt("score", 0);
	}
	
	/**
	 * 设置用户头像地址
	 * @param context
	 * @param userIcon
	 */
	public static void setUserIcon(Context context,String userIcon){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("icon", userIcon);
		editor.commit();
	}
	/**
	 * 获取用户头像地址
	 * @param context
	 * @return
	 */
	public static String getUserIcon(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("icon", "");
	}
	
	/**
	 * 设置用户类型
	 * @param context
	 * @param userType
	 */
	public static void setUserType(Context context,String userType){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userType", userType);
		editor.commit();
	}
	/**
	 * 获取用户类型
	 * @param context
	 * @return
	 */
	public static String getUserType(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("userType", "");
	}
	
	/**
	 * 设置用户年龄
	 * @param context
	 * @param userAge
	 */
	public static void setUserAge(Context context,String userAge){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// Age, gender, height and weight are kept as strings. login converts the server's integers
		// to text, so an age of 25 is stored as "25".
		editor.putString("userAge", userAge);
		editor.commit();
	}
	/**
	 * 获取用户年龄
	 * @param context
	 * @return
	 */
	public static String getUserAge(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("userAge", "");
	}
	
	/**
	 * 设置用户性别
	 * @param context
	 * @param userGender
	 */
	public static void setUserGender(Context context,String userGender){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userGender", userGender);
		editor.commit();
	}
	/**
	 * 获取用户性别
	 * @param context
	 * @return
	 */
	public static String getUserGender(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		// editUserInfo sends gender as 1 or 0, and login stores the server's integer gender as
		// text such as "1".
		return preferences.getString("userGender", "");
	}
	

	/**
	 * 设置用户身高
	 * @param context
	 * @param userHeight
	 */
	public static void setUserHeight(Context context,String userHeight){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userHeight", userHeight);
		editor.commit();
	}
	/**
	 * 获取用户身高
	 * @param context
	 * @return
	 */
	public static String getUserHeight(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("userHeight", "");
	}
	
	/**
	 * 设置用户体重
	 * @param context
	 * @param userWeight
	 */
	public static void setUserWeight(Context context,String userWeight){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("userWeight", userWeight);
		editor.commit();
	}
	/**
	 * 获取用户体重
	 * @param context
	 * @return
	 */
	public static String getUserWeight(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("userWeight", "");
	}
	
	/**
	 * 设置收货人姓名
	 * @param context
	 * @param name
	 */
	public static void setName(Context context,String name){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// The name, address, contactPhone and code keys describe the delivery recipient.
		// contactPhone is separate from the account's own phone key.
		editor.putString("name", name);
		editor.commit();
	}
	/**
	 * 获取收货人姓名
	 * @param context
	 * @return
	 */
	public static String getName(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("name", "");
	}
	
	/**
	 * 设置收货人地址
	 * @param context
	 * @param address
	 */
	public static void setAddress(Context context,String address){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("address", address);
		editor.commit();
	}
	/**
	 * 获取收货人地址
	 * @param context
	 * @return
	 */
	public static String getAddress(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("address", "");
	}
	
	/**
	 * 设置收货人电话
	 * @param context
	 * @param contactPhone
	 */
	public static void setContactPhone(Context context,String contactPhone){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("contactPhone", contactPhone);
		editor.commit();
	}
	/**
	 * 获取收货人电话
	 * @param context
	 * @return
	 */
	public static String getContactPhone(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("contactPhone", "");
	}
	
	/**
	 * 设置收货人地区邮政编码
	 * @param context
	 * @param code
	 */
	public static void setCode(Context context,String code){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		editor = preferences.edit();
		editor.putString("code", code);
		editor.commit();
	}
	/**
	 * 获取收货人地区编码
	 * @param context
	 * @return
	 */
	public static String getCode(Context context){
		preferences = context.getSharedPreferences("phone", Context.MODE_PRIVATE);
		return preferences.getString("code", "");
	}
	
	public static String getAllAddress(Context context){
		
		// Builds four labelled lines joined by "\n", with no trailing newline. A missing value
		// leaves its label followed by nothing, because each getter defaults to "".
		StringBuffer sb = new StringBuffer();
		sb.append("收货人姓名：").append(UserUtils.getName(context)).append("\n")
		.append("收货人电话：").append(UserUtils.getContactPhone(context)).append("\n")
		.append("邮编：").append(UserUtils.getCode(context)).append("\n")
		.append("收货地址：").append(UserUtils.getAddress(context));
		return sb.toString();
		
	}
	
	//---------------------------end 用户信息--------------------------------------------
	/**
	 * 判断用户是否已经登录了
	 * @param context
	 * @return
	 */
	public static boolean isLogin(Context context){
		
		// Signed in means only that some non-empty token is stored; the token is not checked with
		// the server here.
		return !"".equals(getToken(context));
		
	}
	
	/**
	 * 清除所有设置的值
	 * @param context
	 */
	public static void clearPreferences(Context context){
		
		// Resets each key by writing its empty default rather than removing it. The getters return
		// the same values either way, and the empty token makes isLogin false.
		setToken(context,"");
		setUserName(context, "");
		setUserPhone(context, "");
		setUserNickName(context, "");
		setUserScore(context, 0);
		setUserIcon(context, "");
		setUserType(context, "");
		setUserPhone(context, "");
		setUserAge(context, "");
		setUserGender(context, "");
		setUserHeight(context, "");
		setUserWeight(context, "");
		setName(context, "");
		setAddress(context, "");
		setContactPhone(context, "");
		setCode(context, "");
		AppScoreUtil.clearTimes(context);
		
	}
	
	/**
	 * 用户登录
	 * @param context
	 * @param userName
	 * @param password
	 * @param type
	 * @param handler
	 */
	public static void login(final Context context,String userName,String password,String type,final Handler handler){
		
		// Computed on the caller's thread before the worker starts, because getDeviceId needs the
		// telephony and Wi-Fi services obtained from context.
		final String deviceId = getDeviceId(context);
		final JSONObject json = new JSONObject();
		// If building the request JSON throws, the stack trace is printed and no thread is
		// started, so the handler never receives a message.
		try {
			json.put("userName", userName);
			json.put("password", password);
			json.put("type", type);
			json.put("deviceId", deviceId);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo("login", json.toString());
					// "error" and "noUser" are the two failure replies, and any other reply is
					// parsed as the profile JSON. getErrorDes maps both codes to user-facing text.
					if("error".equals(result) || "noUser".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						handler.sendMessage(msg);
					}else{
						//登录成功，设置相关的SharedPreferences
						try {
							// Each get call throws JSONException if its key is missing or has the
							// wrong type. Keys saved before the failing one stay stored, but the
							// catch clears the token, so isLogin still reports signed out.
							JSONObject resultJson = new JSONObject(result);
							UserUtils.setToken(context, resultJson.getString("accessToken"));
							UserUtils.setUserName(context, resultJson.getString("userName"));
							UserUtils.setUserPhone(context, resultJson.getString("userPhone"));
							UserUtils.setUserNickName(context, resultJson.getString("userNickName"));	
							UserUtils.setUserScore(context, resultJson.getInt("score"));
							UserUtils.setUserIcon(context, resultJson.getString("icon"));
							UserUtils.setUserType(context, resultJson.getString("type"));
							
							// This writes the same phone key as the userPhone line above, so the
							// value from the reply's "phone" field is the one kept.
							UserUtils.setUserPhone(context, resultJson.getString("phone"));
							UserUtils.setUserAge(context, resultJson.getInt("age")+"");
							UserUtils.setUserGender(context, resultJson.getInt("gender")+"");
							UserUtils.setUserHeight(context, resultJson.getInt("height")+"");
							UserUtils.setUserWeight(context, resultJson.getInt("weight")+"");
							UserUtils.setName(context, resultJson.getString("name"));
							UserUtils.setAddress(context, resultJson.getString("address"));
							UserUtils.setContactPhone(context, resultJson.getString("contactPhone"));
							UserUtils.setCode(context, resultJson.getString("code"));
							
							// The handler is signalled only after every setter has committed, so
							// code handling what=0 can read the new profile through the getters.
							// obj holds the raw reply string.
							Message msg = new Message();
							msg.what=0;
							msg.obj=result;
							handler.sendMessage(msg);
						} catch (JSONException e) {
							e.printStackTrace();
							UserUtils.setToken(context, "");
							Message msg = new Message();
							msg.what=1;
							// obj is the fixed text "error" rather than the reply, so getErrorDes
							// shows the unknown-error message.
							msg.obj="error";
							handler.sendMessage(msg);
						}
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//注册用户
	public static void register(final Context context,final String userName,final String password,final String type,String nickName,String userIcon,final Handler handler){
		
		
		final String deviceId = getDeviceId(context);
		final JSONObject json = new JSONObject();
		try {
			json.put("userName", userName);
			json.put("password", password);
			json.put("type", type);
			json.put("deviceId", deviceId);
			json.put("nickName", nickName);
			json.put("userIcon", userIcon);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo("register", json.toString());
					// Registration fails on "error" or "hasUser". getErrorDes turns "hasUser" into
					// the user-already-exists text.
					if("error".equals(result) || "hasUser".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						handler.sendMessage(msg);
					}else{
						//注册成功，进行登录操作
						login(context,userName, password, type, handler);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 用户修改头像
	 * @param context
	 * @param userIcon
	 * @param handler
	 */
	public static void uploadUserIcon(Context context,String userIcon,final Handler handler){
		
		
		final JSONObject json = new JSONObject();
		try {
			// The stored name, type and token authenticate the request, so the user must already
			// be logged in. With the defaults, empty strings are sent.
			json.put("userName", getUserName(context));
			json.put("type", getUserType(context));
			json.put("accessToken", getToken(context));
			json.put("userIcon", userIcon);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo("uploadIcon", json.toString());
					// A reply of "auth_fail" or "error" gives what=1, and any other reply counts
					// as success. The local icon key is not updated here.
					if("auth_fail".equals(result) || "error".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						handler.sendMessage(msg);
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						handler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 用户确认收获
	 * @param context
	 * @param recordId
	 * @param handler
	 * @param uiHandler
	 */
	public static void queRenShowHuo(Context context,String recordId,
			final Handler handler,final Handler uiHandler){
		
		
		final JSONObject json = new JSONObject();
		try {
			json.put("userName", getUserName(context));
			// The shared COMMON_METHOD endpoint uses the keys userType and token, while the direct
			// methods send type and accessToken; the action field names the operation.
			json.put("userType", getUserType(context));
			json.put("token", getToken(context));
			json.put("recordId", recordId);
			json.put("action", "queRenShouHuo");
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo(Constant.COMMON_METHOD, json.toString());
					if("auth_fail".equals(result) || "error".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						handler.sendMessage(msg);
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						// On success obj is uiHandler rather than the reply, so the code receiving
						// handler's message can pass the result on. On failure obj is the result
						// string.
						msg.obj=uiHandler;
						handler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public static String getErrorDes(String code){
		
		// Each comparison trims the code first, so " noUser " still maps to the wrong-credentials
		// text. Any other code gives an empty string, and a null code throws NullPointerException.
		return "error".equals(code.trim())?"未知错误！":
				"hasUser".equals(code.trim())?"已经存在该用户！":
				"noUser".equals(code.trim())?"用户名或密码不对！":
				"auth_fail".equals(code.trim())?"用户授权失败，请重新注销登录！":"";
		
	}
	
	
	public static String getDeviceId(Context context){
		
		TelephonyManager TelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
		// TelephonyManager.getDeviceId can return null. String concatenation then inserts the text
		// "null" into the combined identifier.
		String szImei = TelephonyMgr.getDeviceId(); 
		Log.d(tag, "szImei = "+szImei);
		// Each term is a Build field's length modulo 10, which is always a single digit, so the
		// result is "35" followed by 13 digits. For example, a BOARD of length 12 adds "2".
		String m_szDevIDShort = "35" + 
				(Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + 
				(Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + 
				(Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + 
				(Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + 
				(Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + 
				(Build.TAGS.length()%10) + (Build.TYPE.length()%10) + 
				(Build.USER.length()%10) ; //13 digits  
		Log.d(tag, "m_szDevIDShort = "+m_szDevIDShort);

		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String m_szWLANMAC = wm.getConnectionInfo().getMacAddress(); 
		Log.d(tag, "m_szWLANMAC = "+m_szWLANMAC);

		// The three parts are joined with underscores before hashing, so a change in any part
		// gives a different final identifier.
		String m_szLongID = szImei + "_" + m_szDevIDShort + "_" + m_szWLANMAC;
		// compute md5
		MessageDigest m = null;   
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}   
		m.update(m_szLongID.getBytes(),0,m_szLongID.length());   
		// get md5 bytes   
		byte p_md5Data[] = m.digest();   
		// create a hex string   
		String m_szUniqueID = new String();   
		// MD5 gives 16 bytes, which this loop turns into 32 hex characters.
		for (int i=0;i<p_md5Data.length;i++) {       
			// Masking turns a signed byte into 0 to 255, so -1 becomes 255 and prints as "ff".
			// Values up to 0xF get a leading zero, so 10 becomes "0a", not "a", which keeps every
			// byte two characters wide before upper-casing.
			int b =  (0xFF & p_md5Data[i]);      
			// if it is a single digit, make sure it have 0 in front (proper    padding)       
			if (b <= 0xF) 
				m_szUniqueID+= "0";       
			// add number to string       
			m_szUniqueID+= Integer.toHexString(b); 
		}   
		// hex string to uppercase
		return m_szUniqueID.toUpperCase();
	}
	/**
	 * Runs entirely on the calling thread, unlike the network methods. The handler gets what=0
	 * even when decoding fails.
	 */
	public static void setBase64Bitmap(String icon,Handler handler) {
		
		ByteArrayInputStream isBm = null;
		byte[] imgByte = null;
		Bitmap bitmap = null;
		try {
			// 解码，然后将原始数据生成图片
			imgByte = Base64.decode(icon, Base64.DEFAULT);

			BitmapFactory.Options options = new BitmapFactory.Options();

			// A sample size of 8 shrinks each side by eight. An 800×600 image decodes to 100×75,
			// using about one sixty-fourth of the memory.
			options.inSampleSize = 8;

			isBm = new ByteArrayInputStream(imgByte);

			// decodeStream returns null when the bytes are not an image, and that null passes
			// through the SoftReference unchanged.
			SoftReference softRef = new SoftReference<Bitmap>(
					BitmapFactory.decodeStream(isBm, null, options));
			bitmap = (Bitmap) softRef.get();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (isBm != null) {
				try {
					isBm.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Sent after the stream is closed, whether or not decoding succeeded; obj is null when it
		// failed.
		Message message = new Message();
		message.what = 0;
		message.obj = bitmap;
		handler.sendMessage(message);
	}
	/**
	 * 设置http 图片
	 * @param url
	 * @param handle
	 */
	public static void setHttpBitmap(final String url,final Handler handle) {
		// The download runs on a new thread, so the handler's message arrives later, on the
		// handler's own thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Bitmap bm = null;
				HttpURLConnection conn = null;
				try {
					URL myFileURL = new URL(url);
					conn = (HttpURLConnection) myFileURL
							.openConnection();
					// The connect timeout is 6000 ms, that is 6 seconds.
					conn.setConnectTimeout(6000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					InputStream is = conn.getInputStream();
					// For a body that is not an image, decodeStream returns null, and that null is
					// still sent with what=0.
					bm = BitmapFactory.decodeStream(is);
					is.close();
					Message message = new Message();
					message.what = 0;
					message.obj = bm;
					handle.sendMessage(message);
				} catch (Exception e) {
					// On any exception no message is sent, so the handler hears nothing when a
					// download fails.
					e.printStackTrace();
				} finally {
					if (conn != null) {
						// Disconnecting in finally releases the connection on both the success
						// path and the exception path.
						conn.disconnect();
					}
				}
			}
		}).start();
		
		
		
	}
	
	
	/**
	 * 修改用户信息，包括昵称、性别、年龄、身高、体重
	 * @param context
	 * @param nickNameStr
	 * @param isMan
	 * @param ageValue
	 * @param heightValue
	 * @param weightValue
	 * @param userInfoHandler
	 */
	public static void editUserInfo(Context context,String nickNameStr,boolean isMan,int ageValue,
			int  heightValue,int weightValue,final Handler userInfoHandler){
		
		
		final JSONObject json = new JSONObject();
		try {
			json.put("userName", getUserName(context));
			json.put("type", getUserType(context));
			json.put("accessToken", getToken(context));
			json.put("nickName", nickNameStr);
			// Gender goes to the server as an integer: 1 when isMan is true, otherwise 0.
			json.put("gender", isMan?1:0);
			json.put("age", ageValue);
			json.put("height", heightValue);
			json.put("weight", weightValue);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// On success the reply is only passed on in obj. The locally stored nickname,
					// gender, age, height and weight are not changed here.
					String result = Webservice.getRemoteInfo("editUserInfo", json.toString());
					if("auth_fail".equals(result) || "error".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						userInfoHandler.sendMessage(msg);
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						userInfoHandler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改手机号码  同时修改登录密码
	 * @param context
	 * @param phone
	 * @param password
	 * @param userPhoneHandler
	 */
	public static void editUserPhone(Context context,String phone,String password,final Handler userPhoneHandler){
		
		
		final JSONObject json = new JSONObject();
		try {
			json.put("userName", getUserName(context));
			json.put("type", getUserType(context));
			json.put("accessToken", getToken(context));
			json.put("phone", phone);
			json.put("password", password);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo("editUserPhone", json.toString());
					// "hasUser" also counts as failure here, so getErrorDes gives the
					// user-already-exists text. The stored phone key is not updated on success.
					if("auth_fail".equals(result) || "error".equals(result) || "hasUser".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						userPhoneHandler.sendMessage(msg);
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						userPhoneHandler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 重置登录密码
	 * @param phoneStr
	 * @param passwordStr
	 * @param validataCodeStr
	 * @param handler
	 */
	public static void resetPassword(String phoneStr,String passwordStr,String 
			validataCodeStr,final Handler handler){
		
		final JSONObject json = new JSONObject();
		try {
			// The request carries only the phone number and the new password, with no stored
			// token, so no Context is needed.
			json.put("phone", phoneStr);
			json.put("password", passwordStr);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo("resetPassword", json.toString());
					// The same three reply codes count as failure here as in editUserPhone.
					if("auth_fail".equals(result) || "error".equals(result) || "hasUser".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						handler.sendMessage(msg);
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						handler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 修改我的收货地址信息
	 * @param context
	 * @param name	收货人
	 * @param phone	收货人电话
	 * @param code	收货地址邮政编码
	 * @param addressStr	收货详细地址
	 * @param userAddressHandler
	 */
	public static void editUserAddress(final Context context,final String name,final String phone,final String code,final String addressStr,
			final Handler userAddressHandler){
		
		
		final JSONObject json = new JSONObject();
		try {
			json.put("action", "editAddress");
			json.put("userName", getUserName(context));
			json.put("userType", getUserType(context));
			json.put("token", getToken(context));
			json.put("name", name);
			json.put("phone", phone);
			json.put("code", code);
			json.put("addressStr", addressStr);
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The request goes through the shared COMMON_METHOD endpoint, with the
					// "editAddress" action selecting the operation.
					String result = Webservice.getRemoteInfo(Constant.COMMON_METHOD, json.toString());
					if("auth_fail".equals(result) || "error".equals(result)){
						Message msg = new Message();
						msg.what=1;
						msg.obj=result;
						userAddressHandler.sendMessage(msg);
					}else{
						//设置用户的地址
						setName(context,name);
						setContactPhone(context, phone);
						setCode(context, code);
						setAddress(context, addressStr);
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						userAddressHandler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
	}
	
	//为了提高用户使用APP的积极性，需要为用户的某些操作增加积分
	public static void addUserScore(final int type,Context context,final Handler scoreHandler){
		
		
		final JSONObject json = new JSONObject();
		try {
			json.put("action", "addScore");
			json.put("userName", getUserName(context));
			json.put("userType", getUserType(context));
			json.put("token", getToken(context));
			// type is sent as an int and names the scoring category; the server replies "outTimes"
			// when that category has reached its limit.
			json.put("type", type);
			new Thread(new Runnable() {

				@Override
				public void run() {
					String result = Webservice.getRemoteInfo(Constant.COMMON_METHOD, json.toString());
					if("auth_fail".equals(result) || "error".equals(result) || "outTimes".equals(result)){
						// "outTimes" is only logged and no message is sent, so scoreHandler hears
						// nothing when the limit is reached. Only "auth_fail" and "error" produce
						// what=1.
						if("outTimes".equals(result)){
							// this refers to the anonymous Runnable, so the log tag is that inner
							// class's name rather than UserUtils.
							Log.i(this.getClass().toString(), "当前积分类别已经到上限");
						}else{
							Message msg = new Message();
							msg.what=1;
							msg.obj=result;
							scoreHandler.sendMessage(msg);
						}
					}else{
						//修改成功，发送通知
						Message msg = new Message();
						msg.what=0;
						msg.obj=result;
						scoreHandler.sendMessage(msg);
					}
					
				}
				
			}).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
