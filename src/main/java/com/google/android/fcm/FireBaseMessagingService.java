/*
 * Receives Firebase Cloud Messaging pushes and sends each one to a chat-list reload, a status-bar
 * notification, or a pop-up AlimActivity. onCreate prepares a high-importance notification channel
 * on Android O and later, or calls startForeground with a blank notification on older versions.
 * onMessageReceived takes the title and body from the notification part, or else from the "title"
 * and "message" data keys, and passes them to checkMessage. checkMessage chooses a path from the
 * "push_onoff" preference and the static state in MainActivity and VariableHandler.
 * sendNotification then reads the sound and vibration preferences. The push title is used as a URL
 * throughout.
 */
package com.google.android.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.solrivo.spellcreative.AlimActivity;
import kr.solrivo.spellcreative.MainActivity;
import kr.solrivo.spellcreative.R;
import kr.solrivo.spellcreative.VariableHandler;

public class FireBaseMessagingService extends FirebaseMessagingService {
	public static final String ME = "FCMReceiver";
	private static final String TAG = "test";

	//푸시카운트
	public static int count = 0;
	/**
	 * Both fields are overwritten on every message; url holds the push title, which the refresh
	 * path splits into a page path and a room_uid query value.
	 */
	String msg = "", url = "";

	@Override
	public void onCreate() {

		super.onCreate();
		// On O and later only the channel is created here; the counter and startForeground are
		// used only on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startMyOwnForeground();
		}else{
			count++;
			startForeground(0,new Notification());
		}
	}

	/**
	 * The channel id is the app_package_name string resource and its name is app_name;
	 * sendNotification posts to this same id and creates it if it is missing.
	 */
	private void startMyOwnForeground(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.app_package_name);
			String channelName = getResources().getString(R.string.app_name);
			NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);
		}
	}


	@Override       //메세지 수신

	public void onMessageReceived(RemoteMessage remoteMessage) {


		Log.d(TAG, "From: " + remoteMessage.getFrom()); //메시지를 보낸 곳

		if (remoteMessage.getData().size() > 0) {
			Log.d(TAG, "Message data payload: " + remoteMessage.getData()); //Map 객체로 반환

		}

		// The notification payload takes precedence, so a message carrying both parts never reads
		// the "title" and "message" data keys.
		if (remoteMessage.getNotification() != null) {
			Log.d("===getNoti","===getNoti");
			url = remoteMessage.getNotification().getTitle(); //푸시 메세지의 title
			msg = remoteMessage.getNotification().getBody(); //푸시 메세지의 body
			checkMessage(msg, url);

		}else if (remoteMessage.getData() != null){
			Log.d("===getData","===getData");
			url = remoteMessage.getData().get("title");
			msg = remoteMessage.getData().get("message");
			Log.d(TAG, "url : " + url + " / msg : " + msg);
			checkMessage(msg, url);
		}else if (remoteMessage.getNotification() == null && remoteMessage.getData() == null){
			Log.d(TAG, "remoteMessage.getNotification(), remoteMessage.getData() 둘 다 리턴 값이 null " );
		}




	}


	private void checkMessage(String msg,String url) {
		// The default "1" means pushes are handled until the setting is stored as something else;
		// any other value drops the message silently.
		String pushONOFF = getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("push_onoff", "1");

		if(pushONOFF.equals("1")) {    //푸시수신 on일 경우 처리

			// A body equal to this literal marks a chat-refresh signal, and url must then look
			// like "path?...room_uid=ID".
			if(msg.equals("대화내용새로고침")){    //대화내용 새로고침

				Log.d(TAG, "산책톡 푸시 수신 처리 시작");

				// Example: "talk.php?room_uid=42&x=1" gives URL "talk.php" and ROOM_UID "42&x=1",
				// because the split keeps everything after "room_uid=".
				String URL = url.split("\\?")[0];
				String ROOM_UID = url.split("room_uid=")[1];

				// The service_url resource plus the path must equal the page the web view
				// currently shows. If it matches but the room differs, nothing happens at all.
				if((getResources().getString(R.string.service_url) + URL).equals(VariableHandler.nowUrl)){
					if(ROOM_UID.equals(VariableHandler.room_uid)){
						//같은방일경우 새로고침으로 대화내용 처리
						Intent intent = new Intent(getApplicationContext(), MainActivity.class);
						intent.putExtra("event","talk_refresh");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						// WebView calls must run on the UI thread, so the reload is queued on the
						// main looper with zero delay.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								//웹뷰 콜스크립은 UI쓰레드에서 실행하도록 처리하자.
								VariableHandler.tmpWebView.loadUrl("javascript:reloadList();");
							}
						}, 0);
					}

				}else{
					try {
						// If MainActivity.isActivity is true, a status-bar notification is posted
						// and AppLive is cleared. Otherwise AlimActivity opens with the url and
						// msg extras, and NEW_TASK is needed because it is started from a service
						// context.
						if (MainActivity.isActivity) {
							sendNotification(getResources().getString(R.string.app_name), msg, url);
							VariableHandler.AppLive = false;
						} else {

							Intent intent = new Intent(getApplicationContext(), AlimActivity.class);
							intent.putExtra("url", url);
							intent.putExtra("msg", msg);
							intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{	//새로고침 아닌경우
				// Ordinary messages follow the same notification-or-popup choice as a refresh
				// signal aimed at a different page.
				try {

					if (MainActivity.isActivity) {
						sendNotification(getResources().getString(R.string.app_name), msg, url);
						VariableHandler.AppLive = false;
					} else {

						Intent intent = new Intent(getApplicationContext(), AlimActivity.class);
						intent.putExtra("url", url);
						intent.putExtra("msg", msg);
						intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}



		}



	}


	private void sendNotification(String title,String msg,String url) {


		Log.d(TAG, "sendNotification() 호출");

		try {

			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("url","index.php"); //인덱스로 세팅
			intent.putExtra("autoLogin","no");
			// Tapping the notification opens MainActivity at index.php with autoLogin "no".
			// CLEAR_TOP brings an existing instance forward, and FLAG_ONE_SHOT lets the pending
			// intent fire once.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			String NOTIFICATION_CHANNEL_ID = getResources().getString(R.string.app_package_name);

			// Notify 1. Builder 생성
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)

					.setOngoing(true)
					.setSmallIcon(R.drawable.push_icon) //상단바 아이콘
					.setContentTitle(title)
					.setTicker(msg)
					.setContentText(msg)
					.setAutoCancel(true)
					.setPriority(4)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setContentIntent(pendingIntent);

			// Notify 2. Notification 생성
			Notification notification = notificationBuilder.build();

			// A missing channel is created, and the sound and vibration defaults are skipped for
			// this message. Otherwise the two preferences (default "1") choose sound, vibration or
			// both, and "0"/"0" sets neither. On O and later the channel's own settings govern
			// sound and vibration.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
				// 채널이 없으면 생성
				String channelName = getResources().getString(R.string.app_name);
				NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
				chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
				manager.createNotificationChannel(chan);

			//SETTING 에서 푸시수신 사운드 / 진동 값 가져오고, 값이 1이면 사운드 또는 진동 ,,, 0이면 아무것도 없음.
			}else if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("1") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("0")) {
				//사운드만
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
			}else if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("0") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("1")) {
				//진동만
				notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
			}else if(getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("sound_onoff", "1").toString().equals("1") && getSharedPreferences("tkdsetting", MODE_PRIVATE).getString("vibration_onoff", "1").toString().equals("1")) {
				//사운드, 진동 모두
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			}




			Log.d(TAG, "메시지 : " + title + " / " + msg + " / " + url);

			// Only manager.notify rebuilds the builder and so picks up setDefaults;
			// startForeground uses the notification built earlier. Id 0 means each post replaces
			// the previous one. Both callers in this file invoke this only when isActivity is
			// true.
			if (MainActivity.isActivity) {
				manager.notify(0, notificationBuilder.build());
			} else {
				startForeground(0, notification);
			}

			// The counter advances only when posting succeeds; any exception is logged and
			// swallowed.
			count++;
		} catch (Exception e) {
			Log.d(TAG, "에러메시지 : " + e.getMessage());
		}

	}


	/**
	 * Determine if the service is running.
	 *
	 * @return true=running, false=not running
	 */
	public boolean isServiceRunningCheck() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Integer.MAX_VALUE places no cap on the list; a match is found by comparing fully
		// qualified class names.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (FireBaseMessagingService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}


}
