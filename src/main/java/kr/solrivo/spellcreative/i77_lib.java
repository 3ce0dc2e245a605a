package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.fcm.FireBaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Helpers shared by the screens: network state, the push token, the exit and connection-error
 * dialogs and the launcher badge.
 */
public class i77_lib {

	// 연결된 네트워크가 있으면 1, 없으면 0
	public static int getWifiIpAsInt(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return 1;
		}
		return 0;
	}

	// 통신 오류 알림: yes 는 화면을 닫고 no 는 그대로 둔다
	public static void net_error(final Context context, int type) {
		new AlertDialog.Builder(context).setTitle("통신연결오류")
				.setMessage("데이터통신이 끊어졌습니다. 어플리케이션을 종료하시겠습니까?")
				.setPositiveButton("yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				}).setNegativeButton("no", null).show();
	}

	// 푸시 토큰
	public static String registGCM(Context context) {
		return FirebaseInstanceId.getInstance().getToken();
	}

	// 페이지의 스크립트에서도 불리므로 UI 쓰레드에서 띄운다
	public static void showExitDialog(final String title, final String message, final Context context) {
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
						.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						}).setNegativeButton("취소", null).show();
			}
		});
	}

	// 런처 아이콘 배지: 앱을 열었으면(reset) 0 으로 돌린다
	public void update_badge(Context context, boolean reset) {
		if (reset) {
			FireBaseMessagingService.count = 0;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", FireBaseMessagingService.count);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", SplashScreen.class.getName());
		context.sendBroadcast(intent);
	}
}
