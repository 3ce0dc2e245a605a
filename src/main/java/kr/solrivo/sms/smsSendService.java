/*
 * Turns a server attendance reply into an on-screen message and, when the reply asks for one, a
 * text message to the listed number. onStart decodes the msg extra as EUC-KR and posts it to
 * handler1 on the main thread, which runs HttpServiceTaskSMSSend: it parses the reply, queues the
 * SMS in SmsArrayList, sends it and returns the toast text. The sendMessage receiver then handles
 * the platform's sent result, recording, reporting and dequeuing a success, and starting smsSend
 * to retry the queue after a no-service failure.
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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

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

public class smsSendService extends Service {
	private static final String TAG = "smsSendService";
	private HttpServiceTaskSMS httpServiceTaskSMS;
	private HttpServiceTaskSMSSend httpServiceTaskSMSSend;
	String result;
	String result1;
	String sendMsg;
	String SENT_SMS_ACTION = "SENT_SMS_ACTION";
	String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
	
	Intent intent;

	String sendPhoneNumber = "";
	String sendChildName = "";
	String sendSmshisNum = "";
	Context mContext = null;

	private int pend_times = 0;
	
    /**
     * Only used to reach static members, so it shares the queue and flags with smsSend.
     */
    private SmsArrayList smsArrayList = new SmsArrayList();
	
	@Override
	public void onCreate() {
		mContext = this;
		// 시작될 때마다가 아니라 한 번만 등록하고, 종료될 때 해제한다
		registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
		registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(sendMessage);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
	
		// Only an intent with a msg extra does anything; if URL decoding fails, result keeps the
		// raw extra.
		if (intent != null) { 
			String mesmsg = intent.getExtras().getString("msg");
			if(mesmsg != null){
				result = intent.getExtras().getString("msg").toString();
				try {
					result = URLDecoder.decode(result, "EUC_KR");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// The message is posted right away and the 1 s sleep comes after, so the sleep
				// does not delay the send task.
				Thread thread = new Thread() {
					@Override
					public void run() {

						Message msg1 = handler1.obtainMessage();
						Bundle b1 = new Bundle();
						b1.putString("msg", result);
						msg1.setData(b1);
						handler1.sendMessage(msg1);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				};
				thread.start();
			}
		}
		super.onStart(intent, startId);
	}
	
	

	private BroadcastReceiver sendMessage = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				
				String sendChildName = intent.getStringExtra("sendChildName");
				String sendPhoneNumber = intent.getStringExtra("sendPhoneNumber");
				String smshisNum = intent.getStringExtra("sendSmshisNum");
				String smsBody = intent.getStringExtra("smsBody"); 
				// On success the message is recorded in the system SMS store, reported to the
				// server, and then its queued entry is dropped by id.
				addToSmsDB(sendPhoneNumber, smsBody);
				String changeStatus = getResources().getString(R.string.service_url) + "/check/smsmsg_update.php";
				httpServiceTaskSMS = new HttpServiceTaskSMS();
				httpServiceTaskSMS.execute(changeStatus,sendChildName, sendPhoneNumber, smshisNum);
				SmsArrayList smslist = new SmsArrayList();
				smslist.clearSmsMapItem(smshisNum);
				
				break;
			// This failure, radio off, null PDU and other codes leave the entry queued without
			// starting a retry.
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
						
				// A retry starts only while the flag is true. Example: three queued sends all fail
				// with no service; the first flips the flag and starts smsSend one second later,
				// and the other two only fall through to break.
				if(smsArrayList.getNOServiceFlag() ){				
					
					SmsArrayList.NOServiceFlag = false;

					if(smsArrayList.getSmsArrayList().size() > 0){
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									Intent sIntent = new Intent(getApplicationContext(), smsSend.class);
									getApplicationContext().startService(sIntent);

								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								}
							}
						};
						thread.start();
					}

				}
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
					
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				
				break;
			default:
			
				break;
			}
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {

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
                    values.put("type", 2); // 보낸 메세지함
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

			// 응답은 요청마다 따로 둔다: 실패하면 이전 응답이 아닌 빈 값을 돌려주고, 공유 필드 result 를 덮지 않는다
			String result = "";
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost;
			HttpEntity resultEntity;
			try {
				
				httpPost = new HttpPost(params[0]);

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("name", params[1].trim() ));
				nameValuePairs.add(new BasicNameValuePair("tel", params[2]));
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
			System.out.println("result : " + result1);
		}
	}
	
	public class HttpServiceTaskSMSSend extends AsyncTask<String, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {//params[0] : 출석시 가져온 문자열 전체 (OK@이름@SMS@발송여부@번호@메세지 내용@출석여부@문자 아이디)

			String resultMessage="";
			
			TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String num_tmp = tMgr.getLine1Number();
			
			// Splits the decoded reply on '@'. Example: OK@A@SMS@1@N@hi@1@57 gives eight fields;
			// field 6 is 1, so the toast says A is checked in, and because field 2 is SMS and
			// field 3 is 1, hi is queued and sent to N under id 57. Any field 6 other than 1 gives
			// the going-home message.
			String str[] = params[0].trim().split("@");
			if(str[0].trim().equals("OK")){
				if(str[6].trim().equals("1")){
					resultMessage = str[1].trim() + "님이 출석처리 되었습니다.";
				}else{
					resultMessage = str[1].trim() + "님이 귀가처리 되었습니다.";
				}
				// When an OK reply asks for SMS it must have at least eight fields, since fields
				// 4, 5 and 7 are read.
				if(str[2].trim().trim().equals("SMS") && str[3].trim().trim().equals("1")){
					String phoneNum = str[4].trim();
					
					// The literal text null means no number was set; the toast then asks to check
					// the SMS setting and nothing is queued or sent.
					if(phoneNum.trim().equals("null")){
						resultMessage = str[1].trim() + "님의 「출석시 SMS발송여부」를 체크해주세요.";
					}else{
					Log.i("phoneNum","phoneNum : "+ phoneNum);
					String childName = str[1].trim();
					String smsBody = str[5].trim();
					String smshisNum = str[7].trim();
					
					// Queued before sending, so the entry exists when the sent result arrives, and
					// it stays queued if the send fails or never happens.
					smsArrayList.setSmsMap(childName, phoneNum, smshisNum, smsBody);
					
					pend_times++;
					SmsManager smsManager = SmsManager.getDefault();
					Intent sentIntent = new Intent(SENT_SMS_ACTION);
					sentIntent.putExtra("result", params[0].trim());
					sentIntent.putExtra("sendChildName", childName);
					sentIntent.putExtra("sendPhoneNumber", phoneNum);
					sentIntent.putExtra("sendSmshisNum", smshisNum);
					sentIntent.putExtra("smsBody", smsBody);
					// The request code grows per send so each pending sent broadcast keeps its own
					// extras under FLAG_UPDATE_CURRENT; all delivery intents share code 0.
					PendingIntent sentPendingIntent = PendingIntent.getBroadcast(mContext,pend_times, sentIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					Intent deliveredIntent = new Intent(DELIVERED_SMS_ACTION);
					PendingIntent deliveredPendingIntent = PendingIntent.getBroadcast(mContext, 0,deliveredIntent, 0);
					if (num_tmp!=null && !num_tmp.equals(""))
						smsManager.sendTextMessage(phoneNum,null, str[5].trim(),sentPendingIntent, deliveredPendingIntent);
					}
					
				}
			}
			else if(params[0].trim().equals("REOK")){
				resultMessage = "이미 출석체크된 회원입니다.";
			} else if(params[0].trim().equals("checkWait")){
				resultMessage = "출석후, 10분 경과후 귀가처리 됩니다.\n10분 경과후 이용해 주세요.";
			} else if(params[0].trim().equals("checkUnknown")){
				resultMessage = "출석번호를 확인 바랍니다.";
			}
			

			return resultMessage;
		}

		protected void onPostExecute(String result1) {
			// Runs on the main thread; an empty message shows no toast, otherwise a centered long
			// toast built from the toast_view layout.
			if(! result1.equals("")){
				LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    //xml 에서 설계된 toast_view의 화면을 가져옴       
			    View view =inflater.inflate(R.layout.toast_view,null);
			    //토스트에 보여줄 이미지 사용
			    ImageView toastImg = (ImageView)view.findViewById(R.id.imageview);
			    toastImg.setImageResource(R.drawable.tkdkoreaicon);
			    
			    //텍스트에 보여줄 값 넣기
			     TextView toastText= (TextView)view.findViewById(R.id.textview);
			    toastText.setText(result1);
			    //토스트 생성후 화면을 출력
			    Toast toastView = new Toast(getApplicationContext());
			    //토스트 메세지를 가운데에 위치
			    toastView.setGravity(Gravity.CENTER, 0, 0);
			    //토스트 메세지의 출력시간 지정
			    toastView.setDuration(Toast.LENGTH_LONG);
			    toastView.setView(view);
			    //토스트 메세지가 출력
			    toastView.show(); 
			}
		}
	}
	
	/**
	 * Created with the service on the main thread, so the send task is started there.
	 */
	private Handler handler1 = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			Bundle b = msg.getData();
			String str = b.getString("msg");
			httpServiceTaskSMSSend = new HttpServiceTaskSMSSend();
			httpServiceTaskSMSSend.execute(str);//parameter 값 : 출석시 가져온 데이터 문자열 전체
			
		}
	};


}
