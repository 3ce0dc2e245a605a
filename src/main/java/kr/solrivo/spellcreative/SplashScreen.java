/*
 * Starts the app. It obtains a push registration id, passes the activity to
 * ScriptInterface.setMacAddr, checks connectivity and then moves on to MainActivity. With airplane
 * mode on it only shows a dialog that closes the screen. With it off but getWifiIpAsInt not
 * returning 1, it calls net_error and stops. Otherwise a background thread waits, then either
 * relaunches this screen while ScriptInterface.regId is still empty or opens MainActivity.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.plugin.lib.ScriptInterface;

public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		_activity = this;
		_context = this;
		// Registration runs before the routing thread below reads ScriptInterface.regId, so the id
		// it stores decides which screen comes next.
		registerInit();
		sif.setMacAddr(this);

		try {
			// If the package lookup fails, the exception is ignored and versionName and
			// packageName stay null and versionCode stays 0.
			PackageInfo i = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = i.versionName;
			versionCode = i.versionCode;
			packageName = i.packageName;
		} catch (PackageManager.NameNotFoundException nnfe) {
		}

		// The setting is read with a default of 0, so a missing value counts as airplane mode off.
		if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
			if (i77_lib.getWifiIpAsInt(SplashScreen.this) != 1) {
				i77_lib.net_error(SplashScreen.this, 1);
				return;
			} else {

				VariableHandler.tmpContext = SplashScreen.this;

				Thread loadingThread = new Thread() {
					@Override
					public void run() {
						try {

							// Without a registration id yet, wait and restart the splash screen
							if (ScriptInterface.regId == null || ScriptInterface.regId.equals("")) {

								// Relaunching runs onCreate and registerInit again, so a missing
								// id makes the screen retry every five seconds until an id arrives
								// or the screen is closed.
								Thread.sleep(5000);
								// 기다리는 동안 사용자가 스플래시를 닫았으면 다시 열지 않는다
								if (isFinishing()) return;

								Intent intent = new Intent(SplashScreen.this, SplashScreen.class);
								intent.putExtra("url", "");
								intent.putExtra("autoLogin", "no");
								startActivity(intent);
								// overridePendingTransition(0, 0) removes the switch animation;
								// the MainActivity branch does the same.
								overridePendingTransition(0, 0);
								finish();

							} else {

								Thread.sleep(1000);
								if (isFinishing()) return;
								Intent intent = new Intent(SplashScreen.this, MainActivity.class);
								intent.putExtra("url", "");
								intent.putExtra("autoLogin", "no");
								startActivity(intent);
								overridePendingTransition(0, 0);
								finish();

							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				loadingThread.start();

			}
		} else {
			new AlertDialog.Builder(SplashScreen.this).setMessage("비행기 모드에서는 이용 불가능합니다.").setNegativeButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).create().show();
        }
	}

	/**
	 * Asks i77_lib.registGCM for an id and, if it is null or empty, asks once more while ignoring
	 * any exception from that retry. The result is left in ScriptInterface.regId and may still be
	 * empty.
	 */
	protected void registerInit() {
		ScriptInterface.regId = i77_lib.registGCM(this);
		if (ScriptInterface.regId == null || ScriptInterface.regId.length() == 0) {
			try {
				ScriptInterface.regId = i77_lib.registGCM(this);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Activity _activity;
	private Context _context;

	private ProgressBar loadingBar;
	private ScriptInterface sif = new ScriptInterface();

	private String versionName;
	private int versionCode;
	private String packageName;

	private int read_sms = 0;
	private int camera = 1;
	private int storage = 2;

}
