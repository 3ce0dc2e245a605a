/*
 * Bridge object for WebView JavaScript: @JavascriptInterface methods let page scripts store values
 * in static fields, read them back, and open Android screens through VariableHandler.tmpActivity.
 * Because every field is static, all instances and the native code share the same values. Getters
 * without the annotation serve Java callers. Methods that start activities or dialogs need
 * VariableHandler.tmpActivity or tmpContext to be set first. The login methods write to the
 * "tkdsetting" SharedPreferences, which the push service also reads.
 */
package com.plugin.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import kr.solrivo.spellcreative.MainActivity;
import kr.solrivo.spellcreative.SettingActivity;
import kr.solrivo.spellcreative.VariableHandler;
import kr.solrivo.spellcreative.i77_lib;

public class ScriptInterface {

	
	/**
	 * Returned to page scripts by getRegId; it stays empty until Java code assigns it.
	 */
	public static String regId = "";
	public static String url = "";
	public static String backflag = "0";
	public static String userId = "";
	public static String phoneNumber = "";
	public static String smsNumber = "";
	public static String email = "";
	public static String macAddr = "";
	private static String smsPhone;

	private static String savedir;
	private static int moviecount = 0;
	private static int jscount = 0;

	private static String childRegid;
	private static String parentRegid;
	private static String childName;
	private static int mappush;


	public static String mapLocation = "";

	public static String paramUrl = "";
	public static String result = "";

	public static int getJscount() {
		return jscount;
	}

	/**
	 * These setters run on the WebView's JavaScript bridge thread, and the static getters read the
	 * values from Java code.
	 */
	@JavascriptInterface
	public void setJscount(int count) {
		jscount = count;
	}

	public static int getMoviecount() {
		return moviecount;
	}

	@JavascriptInterface
	public void setMoviecount(int count) {
		moviecount = count;
	}


	public static String getSavedir() {return savedir;}

	@JavascriptInterface
	public void setSavedir(String dir) {
		savedir = dir;
	}

	public static int getMapPush() {
		return mappush;
	}

	@JavascriptInterface
	public void setMapPush(int push) {
		mappush = push;
	}

	public static String getChildName() {
		return childName;
	}

	@JavascriptInterface
	public void setChildName(String name) {
		childName = name;
	}

	public static String getChildRegid() {
		return childRegid;
	}

	@JavascriptInterface
	public void setChildRegid(String regid) {
		childRegid = regid;
	}

	public static String getParentRegid() {
		return parentRegid;
	}

	@JavascriptInterface
	public void setParentRegid(String regid) {
		parentRegid = regid;
	}

	public static String getSmsPhone() {
		return smsPhone;
	}

	/**
	 * Stores the number, then opens the SMS composer with an empty body; for example "123" becomes
	 * the URI "smsto:123".
	 */
	@JavascriptInterface
	public void setSmsPhone(String phone) {
		smsPhone = phone;
		System.out.println("Javascript getSmsPhone ============= "+phone);

		Uri uri = Uri.parse("smsto:"+smsPhone);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", "");
		VariableHandler.tmpActivity.startActivity(it);
	}


	@JavascriptInterface
	public static String getRegId() {
		System.out.println("Javascript regId ============= "+regId);
		return regId;
	}

	/**
	 * On O and later this opens the system notification settings for this package; older versions
	 * use the in-app SettingActivity.
	 */
	@JavascriptInterface
	public static void move_setting() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = VariableHandler.tmpActivity;
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
					.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());

			VariableHandler.tmpActivity.startActivity(intent);
		}else{
			VariableHandler.tmpActivity.startActivity(new Intent(VariableHandler.tmpActivity.getApplicationContext(), SettingActivity.class));
		}

	}

	/**
	 * This and the next two methods cast tmpActivity to MainActivity, so that activity must be the
	 * current one or the cast throws.
	 */
	@JavascriptInterface
	public static void googleLogin() {
		((MainActivity) VariableHandler.tmpActivity).google_LogIn();
	}

	@JavascriptInterface
	public static void googleSign() {
		((MainActivity) VariableHandler.tmpActivity).signIn();
	}


	@JavascriptInterface
	public static void googleLoginChk() {
		((MainActivity) VariableHandler.tmpActivity).google_LogIn_chk();
	}


	/**
	 * Reads the address from the Wi-Fi connection info; recent Android versions return a fixed
	 * placeholder instead of the hardware address.
	 */
	public void setMacAddr(Activity act) {
		WifiInfo wInfo = ((WifiManager)act.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		macAddr = wInfo.getMacAddress();
	}

	/**
	 * The argument is ignored and email is cleared, so getGmail returns an empty string unless
	 * email is set elsewhere.
	 */
	public void setGmail(Context act) {
		email = "";
	}

	@JavascriptInterface
	public String getGmail() {
		return email;
	}

	/**
	 * Writes the shared static field that getPhoneNumber returns.
	 */
	public void setPhonNmber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@JavascriptInterface
	public static String getPhoneNumber() {
		return phoneNumber;
	}


	/**
	 * Stores all four values as strings; commit writes them before returning.
	 */
	@JavascriptInterface
	public void setUserInfo(final String userId, final String userPw, final String saveUserIdFlag, final String keepLoginFlag) {

		SharedPreferences sharedPref = VariableHandler.tmpActivity.getSharedPreferences("tkdsetting", Activity.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    
	    editor.putString("userid", userId);
	    editor.putString("userpw", userPw);
	    editor.putString("saveuseridflag", saveUserIdFlag);
	    editor.putString("keeploginflag", keepLoginFlag);
	    editor.commit();
	}



	/**
	 * Starts video capture without waiting for a result.
	 */
	@JavascriptInterface
	public void startCamera() {

		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		VariableHandler.tmpActivity.startActivity(intent);

	}

	/**
	 * Shows the exit confirmation dialog on VariableHandler.tmpContext.
	 */
	@JavascriptInterface
	public void endSpell() {

		i77_lib.showExitDialog(" 어플 종료 ", "종료 하시겠습니까?" , VariableHandler.tmpContext);

	}


	/**
	 * Only keeploginflag is overwritten; the stored userid and userpw stay in place.
	 */
	@JavascriptInterface
	public void setUserLogout(final String keepLoginFlag) {

		SharedPreferences sharedPref = VariableHandler.tmpActivity.getSharedPreferences("tkdsetting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("keeploginflag", keepLoginFlag);
		editor.commit();
	}








}
