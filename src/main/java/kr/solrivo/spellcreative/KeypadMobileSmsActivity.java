/*
 * Runs the attendance keypad and posts the number to an SMS-aware check script. On success it may
 * hand the reply to smsSendServiceKeypad to send a text message. onCreate binds the keypad views
 * and enlarges button text in landscape. doCheck edits num, and on OK doRfCheck starts an
 * HttpServiceTask. The task's onPostExecute reads @-separated reply fields to choose an arrival or
 * departure message. It starts the SMS service only when the reply asks for SMS, has the send flag
 * set and carries a phone number.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import kr.solrivo.sms.smsSendServiceKeypad;

public class KeypadMobileSmsActivity extends Activity {

	private static final String TAG = "SendSmsActivity";
	String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

	Context context;

	EditText num;

	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	Button btn6;
	Button btn7;
	Button btn8;
	Button btn9;
	Button btn0;
	Button btncancel;
	Button btnok;
	Button btndel;
	Button btnx;

	private HttpServiceTask httpServiceTask;

	String result;
	Context mContext = null;

	String sendChildName;
	String sendPhoneNumber;
	String sendMsg;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keypad);
		// context is set here because onPostExecute builds the Intent for the SMS service with it.
		context = this;

		num = (EditText) findViewById(R.id.num);
		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);
		btn5 = (Button) findViewById(R.id.btn5);
		btn6 = (Button) findViewById(R.id.btn6);
		btn7 = (Button) findViewById(R.id.btn7);
		btn8 = (Button) findViewById(R.id.btn8);
		btn9 = (Button) findViewById(R.id.btn9);
		btn0 = (Button) findViewById(R.id.btn0);
		btncancel = (Button) findViewById(R.id.btncancel);
		btnok = (Button) findViewById(R.id.btnok);
		btndel = (Button) findViewById(R.id.btndel);
		btnx = (Button) findViewById(R.id.btnx);


		// Only landscape gets larger button text; setTextSize with a bare number is in scaled
		// pixels, so 25 means 25sp, and portrait keeps the layout's sizes.
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			btn1.setTextSize(25);
			btn2.setTextSize(25);
			btn3.setTextSize(25);
			btn4.setTextSize(25);
			btn5.setTextSize(25);
			btn6.setTextSize(25);
			btn7.setTextSize(25);
			btn8.setTextSize(25);
			btn9.setTextSize(25);
			btn0.setTextSize(25);
			btncancel.setTextSize(25);
			btnok.setTextSize(25);
			btndel.setTextSize(25);
			btnx.setTextSize(25);

		}
	}

	/**
	 * Any click first clears the prompt text. Digits are appended and cancel restores the prompt.
	 * OK on empty text shows the input dialog. Delete on empty text does nothing because curstr
	 * falls to -1.
	 */
	public void doCheck(View v) {
		if (num.getText().toString().equals("번호를 입력하세요")) {
			num.setText("");
		}

		if (v == btn1) {
			num.setText(num.getText().toString() + "1");
		} else if (v == btn2) {
			num.setText(num.getText().toString() + "2");
		} else if (v == btn3) {
			num.setText(num.getText().toString() + "3");
		} else if (v == btn4) {
			num.setText(num.getText().toString() + "4");
		} else if (v == btn5) {
			num.setText(num.getText().toString() + "5");
		} else if (v == btn6) {
			num.setText(num.getText().toString() + "6");
		} else if (v == btn7) {
			num.setText(num.getText().toString() + "7");
		} else if (v == btn8) {
			num.setText(num.getText().toString() + "8");
		} else if (v == btn9) {
			num.setText(num.getText().toString() + "9");
		} else if (v == btn0) {
			num.setText(num.getText().toString() + "0");
		} else if (v == btncancel) {

			num.setText("번호를 입력하세요");

		} else if (v == btnok) {

			if(!num.getText().toString().equals("")){
				doRfCheck(num.getText().toString());
			}
			else{
				num.setText("번호를 입력하세요");

				showAlertDialog("번호입력", "번호를 입력하세요");
			}

		} else if (v == btndel) {

			String curnum = num.getText().toString();
			int curstr = curnum.length();
			curstr = curstr - 1;

			if (curstr >= 0) {
				num.setText(curnum.substring(0, curstr));
			}

		} else if (v == btnx) {
			finish();
		}

	}

	/**
	 * Appends the SMS keypad path to service_url and runs a new task per call, since an AsyncTask
	 * can execute only once.
	 */
	public void doRfCheck(String code) {
		try {

			String i77_url = getResources().getString(R.string.service_url);

			String i77_query = "/check/smsmsg_keypad_ok.php";

			String url = i77_url + i77_query;

			httpServiceTask = new HttpServiceTask();
			httpServiceTask.execute(url, code);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void showAlertDialog(String title, String content) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.show();

	}

	public class HttpServiceTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... value) {

			// value must hold the URL and then the typed number. The number is posted as the form
			// field numbert, UTF-8 encoded. Any failure leaves the reply as the empty default.
			String url = value[0];
			String inputStr = value[1];
			String result = "";

			try {

				HttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("numbert", inputStr));

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();
				result = EntityUtils.toString(httpEntity);
				result = result.trim();

			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;

		}

		@Override
		protected void onPostExecute(String result) {

			Log.i("result", "result : " + result);

			String auto_message = "";
			String phoneNum = "";

			// An OK reply must carry at least seven @-separated fields. Field 1 is the name, 2 the
			// SMS mode, 3 the send flag, 4 the phone number and 6 the arrival flag. For example
			// "OK@X@SMS@1@P@_@1" shows the arrival message for X and starts the SMS service.
			String[] result_str = result.trim().split("@");

			String resultcode = result_str[0].trim();

			if (resultcode.equals("OK")) {
				String inputName = result_str[1].trim();
				String sendCheck = result_str[6].trim();

				// Field 6 equal to "1" means arrival; any other value gives the departure message.
				if(sendCheck.equals("1")){
					auto_message = inputName+"님이 출석처리 되었습니다.";
				}else{
					auto_message = inputName+"님이 귀가처리 되었습니다.";
				}

				String mobileCheck = result_str[2].trim();
				String sendCheck2 = result_str[3].trim();

				// The SMS path is taken only when field 2 is exactly "SMS" and field 3 is "1";
				// otherwise only the status dialog appears.
				if(mobileCheck.equals("SMS")){
					if(sendCheck2.equals("1")){
						phoneNum =result_str[4].trim();

						// A phone field holding the literal text "null" starts no service. It also
						// replaces the arrival message with a reminder to check that member's SMS
						// setting.
						if(!phoneNum.trim().equals("null")){
							Log.i("phoneNum","phoneNum : "+phoneNum);
							// The whole trimmed reply, not just the phone number, is passed as the
							// msg extra.
							startService(new Intent(context, smsSendServiceKeypad.class).putExtra("msg", result));
						}else{
							auto_message = inputName+"님의 「출석시 SMS발송여부」를 체크해주세요.";
						}

					}
				}

			} else if (result.trim().equals("REOK")) {
				auto_message = "이미 출석체크된 회원입니다.";
			} else if (result.trim().equals("checkWait")) {
				auto_message = "출석후 10분 경과후 귀가처리됩니다.\n\n10분 경과후 이용해 주세요.";
			} else if (result.trim().equals("checkUnknown")) {
				auto_message = "출석번호를 확인 바랍니다.";
			}

			if (!auto_message.equals("")) {
				showAlertDialog("출석확인", auto_message);
			}

			// Reset to the prompt after every reply so the next entry starts fresh.
			num.setText("번호를 입력하세요");

		}

	}

}
