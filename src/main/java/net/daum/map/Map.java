/*
 * Starts LocationService and then polls its static coordinates once a second on the main thread
 * until either one is nonzero. The first fix is shown under the child's name and reported once to
 * the main screen with the parent's registration id. Leaving the screen cancels the polling and
 * stops the service.
 */
package net.daum.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import kr.solrivo.spellcreative.MainActivity;
import kr.solrivo.spellcreative.R;
import kr.solrivo.spellcreative.VariableHandler;

/**
 * Location push screen for one child: starts LocationService, shows the position as text and, once
 * a fix is known, sends it to the parent through MainActivity.setMapResult.
 */
public class Map extends Activity {

	private String childname;
	private String parentRegid;
	private TextView position;
	private Handler handler = new Handler();

	/**
	 * Reposts itself while both coordinates are exactly 0, so only a nonzero value ends the wait.
	 * After reporting it posts nothing more. VariableHandler.tmpActivity must hold a MainActivity
	 * at that moment.
	 */
	private Runnable waitFix = new Runnable() {
		@Override
		public void run() {
			if (LocationService.Lat == 0 && LocationService.Lng == 0) {
				handler.postDelayed(this, 1000);
				return;
			}
			position.setText(childname + "\n위도 " + LocationService.Lat + "\n경도 " + LocationService.Lng);
			((MainActivity) VariableHandler.tmpActivity).setMapResult(parentRegid);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		childname = getIntent().getStringExtra("childname");
		parentRegid = getIntent().getStringExtra("parentRegid");
		position = (TextView) findViewById(R.id.map_position);
		position.setText(childname + "\n위치 확인중...");

		startService(new Intent(this, LocationService.class));
		handler.post(waitFix);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(waitFix);
		stopService(new Intent(this, LocationService.class));
		super.onDestroy();
	}
}
