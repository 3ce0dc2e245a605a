/*
 * Retries the SMS queue kept in SmsArrayList one entry at a time. Each start with a non-empty
 * queue waits 7 seconds on a worker thread, then copies the head entry into a message for
 * handler1, which runs HttpServiceTaskSMSSend to send it through SmsManager with the entry's
 * fields in the sent PendingIntent. The sendMessage1 receiver, registered in onCreate and removed
 * in onDestroy, reads that result: success removes the entry, reports it with HttpServiceTaskSMS
 * and restarts the service for the next one, while no service restarts it to try the same entry
 * again.
 */
package kr.solrivo.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.solrivo.spellcreative.R;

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

public class smsSend extends Service {
	
	private static final String TAG = "******* smsSend " + "********";
	private HttpServiceTaskSMS httpServiceTaskSMS;
	private HttpServiceTaskSMSSend httpServiceTaskSMSSend;
	String result;
	String sendMsg;
	/**
	 * The same action string smsSendService registers for, so a sent result reaches whichever of
	 * the two services has a receiver registered at that moment.
	 */
	String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	
	Intent intent;
	static boolean flag;
	String sendPhoneNumber = "";
	String sendChildName = "";
	String sendSmshisNum = "";
	String content = "";
	Context mContext = null;

	/**
	 * Incremented per send and used as the PendingIntent request code: the first send uses 1, the
	 * second 2, so FLAG_UPDATE_CURRENT does not overwrite the extras of a send still waiting for
	 * its result.
	 */
	private int pend_times = 0;
	
    private SmsArrayList smsArrayList = new SmsArrayList();
	
	@Override
	public void onCreate() {
		mContext = this;
		flag = true;
		// 서비스가 다시 시작될 때마다가 아니라 한 번만 등록하고, 종료될 때 해제한다
		registerReceiver(sendMessage1, new IntentFilter(SENT_SMS_ACTION));
		registerReceiver(receiver1, new IntentFilter(DELIVERED_SMS_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(sendMessage1);
		unregisterReceiver(receiver1);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {

		// A non-empty queue means a retry: after a 7 s pause the head entry is resent. An empty
		// queue re-arms NOServiceFlag so smsSendService can start a new retry chain.
		if(smsArrayList.getSmsArrayList().size() > 0){
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(7000);
						// 기다리는 동안 발송 완료로 큐가 비었으면 보낼 것이 없다
						if (smsArrayList.getSmsArrayList().isEmpty()) return;
						// Always the head: an entry stays first until its send succeeds and
						// clearSmsMapItem removes it, so a failed entry is tried again on the next
						// start.
						Map<String,Object> item = smsArrayList.getSmsArrayList().get(0);
						String childName = (String)item.get("childName");
						String phoneNumber = (String)item.get("phoneNumber");
						String smshisNum = (String)item.get("SmshisNum");
						String content = (String)item.get("content");

						Message msg = handler1.obtainMessage();
						Bundle b = new Bundle();
						b.putString("ChildName",childName);
						b.putString("PhoneNumber",phoneNumber);
						b.putString("SmshisNum",smshisNum);
						b.putString("content",content);
						
						msg.setData(b);
						// Passed to handler1 rather than sending from this worker thread, so the
						// AsyncTask is started on the main thread.
						handler1.sendMessage(msg);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			};
			thread.start();	
		}else{
			smsArrayList.setNOServiceFlag();
		}
	
		super.onStart(intent, startId);
	}

	private BroadcastReceiver sendMessage1 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// getResultCode() carries the outcome SmsManager attached to the sent PendingIntent
			// built in HttpServiceTaskSMSSend.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				
				String sendChildName = intent.getStringExtra("sendChildName");
				String sendPhoneNumber = intent.getStringExtra("sendPhoneNumber");
				String smshisNum = intent.getStringExtra("sendSmshisNum");
				String smsBody = intent.getStringExtra("smsBody"); 
				SmsArrayList smslist = new SmsArrayList();
				// Drops the entry by the id carried in the intent extras, before reporting it to
				// the server and checking for more work.
				smslist.clearSmsMapItem(smshisNum);
				smslist = new SmsArrayList();
				smslist.smsMap();
				
				String changeStatus = getResources().getString(R.string.service_url) + "/check/smsmsg_update.php";
				httpServiceTaskSMS = new HttpServiceTaskSMS();
				httpServiceTaskSMS.execute(changeStatus,sendChildName, sendPhoneNumber, smshisNum);
				
				// Starting the already running service again only calls onStart, which sends the
				// next head entry 7 s later; this chains through the queue one message at a time.
				if(smslist.getSmsArrayList().size() > 0){
					Intent sIntent = new Intent(getApplicationContext(), smsSend.class);
					getApplicationContext().startService(sIntent);
				}
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				System.out.println("RESULT_ERROR_GENERIC_FAILURE");
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				
				// No service leaves the entry queued, so restarting retries that same entry after
				// the pause.
				if(smsArrayList.getSmsArrayList().size() > 0){
					Intent sIntent = new Intent(getApplicationContext(), smsSend.class);
					getApplicationContext().startService(sIntent);
				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				System.out.println("RESULT_ERROR_RADIO_OFF");
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				System.out.println("RESULT_ERROR_NULL_PDU");
				break;
			default:
				System.out.println("default");
				break;
			}
		}
	};

	private BroadcastReceiver receiver1 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("상대방 문자 받기 성공");
		}
	};
	


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void addToSmsDB(String address, String body) {
            try {
                    ContentValues values = new ContentValues(6);     
                    values.put("date", System.currentTimeMillis());     
                    values.put("read", 0);     
                    values.put("type", 1);     
                    values.put("address", address);     
                    values.put("body", body);     
                    System.out.println(" contentValues insert : "+ values.toString());     
                    getContentResolver().insert(Uri.parse("content://sms"), values);     
            } catch (Exception e) {
                    e.printStackTrace();
            }

    } 
	
	// 발송 완료된 문자 상태를 서버에 알림
	public class HttpServiceTaskSMS extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			// Params are url, name, tel and id; they are posted as UTF-8 form fields name, tel and
			// number. The trimmed response goes into the shared result field, and on an exception
			// the field's previous value is returned.
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost;
			HttpEntity resultEntity;
			try {
				
				httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs
						.add(new BasicNameValuePair("name", params[1].trim() ));
				nameValuePairs
						.add(new BasicNameValuePair("tel", params[2]));
				nameValuePairs.add(new BasicNameValuePair("number", params[3]));
				
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs,HTTP.UTF_8));

				HttpResponse response = httpClient.execute(httpPost);
				resultEntity = response.getEntity();
				result = EntityUtils.toString(resultEntity).trim();
				
			} catch (Exception e) {
				e.printStackTrace();

			}

			return result;
		}

		protected void onPostExecute(String result1) {

			

		}
	}
	
	public class HttpServiceTaskSMSSend extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {//params : 이름, 번호, 문자 아이디, 메세지 내용
			TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String num_tmp = tMgr.getLine1Number();

			// Stored in the service fields, though the sent receiver reads its values from the
			// intent extras instead.
			sendChildName = params[0].trim();
			sendPhoneNumber = params[1].trim();
			sendSmshisNum = params[2].trim();
			content = params[3].trim();
			System.out.println("Content : "+content);
			
			pend_times++;
			SmsManager smsManager = SmsManager.getDefault();
			Intent sentIntent = new Intent(SENT_SMS_ACTION);
			sentIntent.putExtra("sendChildName", sendChildName);
			sentIntent.putExtra("sendPhoneNumber", sendPhoneNumber);
			sentIntent.putExtra("sendSmshisNum", sendSmshisNum);
			sentIntent.putExtra("smsBody", content);
			PendingIntent sentPendingIntent = PendingIntent.getBroadcast(mContext,pend_times, sentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
			Intent deliveredIntent = new Intent(DELIVERED_SMS_ACTION);
			// One shared delivery PendingIntent with request code 0; its broadcast is only logged
			// by receiver1.
			PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(mContext, 0,deliveredIntent, 0);
			if (num_tmp!=null && !num_tmp.equals("")) {
				// SMS를 보낸다.
				System.out.println("Content11111 : "+content);
				smsManager.sendTextMessage(sendPhoneNumber,null, content,sentPendingIntent, deliveredPendingIntent);
			}

			return "";
		}

		protected void onPostExecute(String result1) {

		}
	}
	
	/**
	 * Created during service construction on the main thread, so handleMessage runs there and can
	 * start the AsyncTask.
	 */
	private Handler handler1 = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			Bundle b = msg.getData();
			String childName = b.getString("ChildName");
			String phoneNumber = b.getString("PhoneNumber");
			String smshisNum = b.getString("SmshisNum");
			String content = b.getString("content");
			httpServiceTaskSMSSend = new HttpServiceTaskSMSSend();
			httpServiceTaskSMSSend.execute(childName, phoneNumber, smshisNum, content);
			
		}
	};



}
