/*
 * Runs on its own thread. It fetches the version text the service publishes and compares it with
 * the installed package's version name. When they differ, it posts an update dialog to the UI
 * thread, and that dialog's confirm button opens this package's store page. A non-200 reply or any
 * exception ends the check with no dialog.
 */
package com.update.check;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import kr.solrivo.spellcreative.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Reads the published version name from the service and, when it differs from the installed one,
 * offers the store page.
 */
public class UpdateCheck extends Thread {

	/**
	 * Must be an Activity, because run casts it to post the dialog onto the UI thread.
	 */
	private Context context;

	public UpdateCheck(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(context.getResources().getString(R.string.service_url) + "app_version.php");
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() != 200) {
				return;
			}
			String published = EntityUtils.toString(response.getEntity()).trim();
			String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

			// An empty body after trimming counts as nothing published. Any other difference
			// offers the update, whether older or newer: installed 1.0 and published 1.1 do, while
			// 1.0 and 1.0 do not.
			if (!published.equals("") && !published.equals(installed)) {
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUpdateDialog();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showUpdateDialog() {
		new AlertDialog.Builder(context).setTitle("업데이트")
				.setMessage("새 버전이 있습니다. 업데이트 하시겠습니까?")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
					}
				}).setNegativeButton("취소", null).show();
	}
}
