/*
 * Runs a numeric keypad for typing an attendance number, posts that number to a server check
 * script and shows the server's reply in a dialog. Layout buttons route clicks to doCheck, which
 * edits the EditText num. Its OK branch hands the digits to doRfCheck, which starts an
 * HttpServiceTask. The task posts off the main thread, then onPostExecute turns the reply into a
 * message and puts the prompt text back in num.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class KeypadActivity extends Activity {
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
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keypad);

		num = (EditText)findViewById(R.id.num);
		btn1 = (Button)findViewById(R.id.btn1);
		btn2 = (Button)findViewById(R.id.btn2);
		btn3 = (Button)findViewById(R.id.btn3);
		btn4 = (Button)findViewById(R.id.btn4);
		btn5 = (Button)findViewById(R.id.btn5);
		btn6 = (Button)findViewById(R.id.btn6);
		btn7 = (Button)findViewById(R.id.btn7);
		btn8 = (Button)findViewById(R.id.btn8);
		btn9 = (Button)findViewById(R.id.btn9);
		btn0 = (Button)findViewById(R.id.btn0);
		btncancel = (Button)findViewById(R.id.btncancel);
		btnok = (Button)findViewById(R.id.btnok);
		btndel = (Button)findViewById(R.id.btndel);
		btnx = (Button)findViewById(R.id.btnx);
	}

	/**
	 * Click handler for every keypad button, matched by reference against the fields bound in
	 * onCreate, so onCreate must run before any click. Each click first clears the prompt text, so
	 * a digit pressed while the prompt shows replaces it: prompt then 1 gives "1".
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
			// The prompt was already cleared above, so pressing OK while it shows arrives here as
			// an empty string and brings up the input dialog instead of sending a request.
			if(!num.getText().toString().equals("")){
				doRfCheck(num.getText().toString());
			}
			else{
				num.setText("번호를 입력하세요");

                showAlertDialog("번호입력", "번호를 입력하세요");
			}

		} else if (v == btndel) {
			// Delete drops the last character: "123" becomes "12", while empty text gives curstr
			// -1 and is left unchanged.
			String curnum =num.getText().toString();
			int curstr=curnum.length();
			curstr=curstr-1;
			if(curstr>=0){
				num.setText(curnum.substring(0,curstr));
			}
		} else if (v == btnx) {
			finish();
		}

	}

	/**
	 * Appends the check path to the service_url resource and starts a new task on every call,
	 * since an AsyncTask instance can execute only once; the field keeps just the latest task.
	 */
	public void doRfCheck(String code) {

        try {

            String i77_url = getResources().getString(R.string.service_url);

            String i77_query = "/check/rfcheck_mobile_ok.php";

            String url = i77_url + i77_query;

            httpServiceTask = new HttpServiceTask();
            httpServiceTask.execute(url, code);

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

    /**
     * Modal dialog with one confirm button; because it is not cancelable, Back or an outside tap
     * cannot close it, only the button.
     */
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

    /**
     * Inner, non-static task so that onPostExecute can reach num and showAlertDialog on the main
     * thread; execute must be given the URL first and the number second.
     */
    public class HttpServiceTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... value) {
            String url = value[0];
            String inputStr = value[1];
            String result = "";

            try {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // The number is sent as the single form field numbert, URL-encoded with
                // ISO-8859-1.
                nameValuePairs.add(new BasicNameValuePair("numbert", inputStr));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.ISO_8859_1));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // The reply is kept per request, so a failed request returns an empty reply rather
                // than an earlier number's.
                result = EntityUtils.toString(httpEntity).trim();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;

        }

        @Override
        protected void onPostExecute(String result) {

            Log.d("result", result);

            String auto_message = "";

            // The reply is read as @-separated fields with the status first, so "OK@X" gives
            // resultcode "OK" and the name "X". An empty reply splits into one empty field,
            // matches no branch and shows no dialog.
            String[] result_str = result.trim().split("@");

            String resultcode = result_str[0].trim();

            if (resultcode.equals("OK")) {
                String inputName = result_str[1].trim();
                auto_message = inputName+"님이 출석처리 되었습니다.";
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

            // The prompt is restored after every reply, failures included, so the next keypress
            // starts a new number.
            num.setText("번호를 입력하세요");

        }

    }

}
