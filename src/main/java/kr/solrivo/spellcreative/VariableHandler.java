/*
 * Holds static state shared across the process by activities, web view code and SMS handling. Any
 * class can read or overwrite these fields, so each value is whatever code last assigned it.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.webkit.WebView;

import java.util.ArrayList;

public class VariableHandler

{

	// mainActivity변수
	public static WebView tmpWebView = null;
    public static Activity tmpActivity = null;
	public static boolean AppStop = false;
	public static boolean AppLive = false;
	// 웹뷰에 떠 있는 페이지(쿼리 제외)와 그 대화방 번호: 대화내용 새로고침 푸시가 비교한다
	public static String nowUrl = "";
	public static String room_uid = "";

	// SMS
	public static Context tmpContext = null;
	/**
	 * tmpContext above is set to the splash screen by SplashScreen before it moves on.
	 */
	public static ArrayList<String> phoneNumber_list = new ArrayList<String>();
	public static ArrayList<String> arrayResult_list = new ArrayList<String>();
	public static ArrayList<PendingIntent> sendPI_list = new ArrayList<PendingIntent>();
	public static ArrayList<PendingIntent> deliverPI_list = new ArrayList<PendingIntent>();
	public static ArrayList<String> smshisNum_list = new ArrayList<String>();
	public static ArrayList<String> smschil_list = new ArrayList<String>();
	public static String msgStr = "";

	public static ArrayList<String> phoneNumber_dblist = new ArrayList<String>();
	public static ArrayList<String> smshisNum_dblist = new ArrayList<String>();
	public static ArrayList<String> smschil_dblist = new ArrayList<String>();
	/**
	 * Flags start as sms_recieved false and check_sms true and keep those values until other code
	 * assigns them.
	 */
	public static boolean sms_recieved = false;
	public static boolean check_sms = true;


}
