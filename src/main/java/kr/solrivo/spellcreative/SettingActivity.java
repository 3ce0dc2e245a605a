/*
 * Shows checkboxes for push, sound and vibration. Each is stored as a "1" or "0" string in the
 * private preferences file tkdsetting, with "1" assumed when nothing is stored. onCreate reads
 * each value through getPreferences and sets its box, and onCheckedChanged writes each change back
 * through savePreferences. Back and the close button both just finish the activity.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private String push_flag = "2";
	private Activity _activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		_activity = this;

		((CheckBox) findViewById(R.id.push_onoff)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.sound_onoff)).setOnCheckedChangeListener(this);
		((CheckBox) findViewById(R.id.vibration_onoff)).setOnCheckedChangeListener(this);

		// The listeners are attached before these values are applied. A setChecked that changes a
		// box's state calls onCheckedChanged and writes the same value back, while a box already
		// in that state writes nothing.
		String push_val = getPreferences("push_onoff", "1");

		if (push_val.equals("1")) {
			((CheckBox) findViewById(R.id.push_onoff)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.push_onoff)).setChecked(false);
		}

		String sound_val = getPreferences("sound_onoff", "1");

		if (sound_val.equals("1")) {
			((CheckBox) findViewById(R.id.sound_onoff)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.sound_onoff)).setChecked(false);
		}

		String vibration_val = getPreferences("vibration_onoff", "1");

		if (vibration_val.equals("1")) {
			((CheckBox) findViewById(R.id.vibration_onoff)).setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.vibration_onoff)).setChecked(false);
		}

		findViewById(R.id.push_close_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			return true;

		default:
			// Only Back is handled here; every other key goes on to the default handling.
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Maps each checkbox id to its preference key; an id not listed here is ignored.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		switch (buttonView.getId()) {
		case R.id.push_onoff:
			if (isChecked) {
				savePreferences("push_onoff", "1");
			} else {
				savePreferences("push_onoff", "0");
			}
			break;
		case R.id.sound_onoff:
			if (isChecked) {
				savePreferences("sound_onoff", "1");
			} else {
				savePreferences("sound_onoff", "0");
			}
			break;
		case R.id.vibration_onoff:
			if (isChecked) {
				savePreferences("vibration_onoff", "1");
			} else {
				savePreferences("vibration_onoff", "0");
			}
			break;
		}

	}

	/**
	 * Reads a string setting from tkdsetting and returns _default when the key is absent.
	 */
	private String getPreferences(String _key, String _default) {

		return getSharedPreferences("tkdsetting", Activity.MODE_PRIVATE).getString(_key, _default).toString();

	}

	/**
	 * commit writes synchronously before returning, so a getPreferences call made afterwards sees
	 * the new value.
	 */
	private void savePreferences(String _key, String _value) {

		SharedPreferences setting = getSharedPreferences("tkdsetting", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = setting.edit();
		editor.putString(_key, _value);
		editor.commit();

	}

}
