/*
 * Shows a progress dialog and uploads each path from getFiles in turn as a multipart POST to
 * getPage on the service, together with the page's save folder. It joins the names the server
 * replies with using commas and hands the result to sendResult. A non-200 reply or any exception
 * fails the whole batch with a toast and drops the names already received. Subclasses change the
 * file source, target page and result receiver through the three protected hooks.
 */
package kr.solrivo.lib.upload.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.plugin.lib.ScriptInterface;

import java.io.File;
import java.util.ArrayList;

import kr.solrivo.spellcreative.MainActivity;
import kr.solrivo.spellcreative.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Uploads the files named by the "Ids" extra into the page's save folder and hands the stored
 * names, comma separated, back to the page.
 */
public class UploadQueue extends Activity {

	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressDialog = ProgressDialog.show(this, "", "업로드중...", true);
		new UploadTask().execute(getFiles());
	}

	protected String[] getFiles() {
		return getIntent().getStringArrayExtra("Ids");
	}

	protected String getPage() {
		return "bbs/upload_photo.php";
	}

	protected void sendResult(String names) {
		MainActivity.setResultList(names);
	}

	private class UploadTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... files) {
			ArrayList<String> names = new ArrayList<String>();
			// Read once, so every file in the batch goes to the same folder; null is sent as an
			// empty field.
			String savedir = ScriptInterface.getSavedir();
			try {
				for (String file : files) {
					HttpClient httpClient = new DefaultHttpClient();
					HttpPost httpPost = new HttpPost(getResources().getString(R.string.service_url) + getPage());
					httpPost.setEntity(MultipartEntityBuilder.create()
							.addTextBody("savedir", savedir == null ? "" : savedir)
							.addBinaryBody("file", new File(file)).build());
					HttpResponse response = httpClient.execute(httpPost);
					if (response.getStatusLine().getStatusCode() != 200) {
						return null;
					}
					names.add(EntityUtils.toString(response.getEntity()).trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			// Replies a.jpg and b.jpg give "a.jpg,b.jpg". An empty file array gives an empty
			// string, which still counts as success and reaches sendResult.
			return TextUtils.join(",", names);
		}

		@Override
		protected void onPostExecute(String names) {
			progressDialog.dismiss();
			if (names == null) {
				Toast.makeText(UploadQueue.this, "업로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
			} else {
				sendResult(names);
			}
			finish();
		}
	}
}
