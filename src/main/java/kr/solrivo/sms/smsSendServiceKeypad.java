/*
 * Receives an attendance-check server reply through the "msg" extra and decodes it as EUC-KR. It
 * then hands the reply, on the main thread, to HttpServiceTaskSMSSend, which splits the
 * @-separated reply and may text the number it names. The broadcast that reports the text as sent
 * reaches the sendMessage receiver, which copies the text into the device's sent box and reports
 * the send back to the server through HttpServiceTaskSMS. The field result carries the decoded
 * reply from onStart to the handler, and pend_times grows by one per text so that each pending
 * sent-intent stays distinct. Both receivers are registered in onCreate and released in onDestroy,
 * so they live as long as the service.
 */
package kr.solrivo.sms;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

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

public class smsSendServiceKeypad extends Service {

    private static final String TAG =  "smsSendServiceKeypad";

    /**
     * Holds only the latest task; a new one is created for each reply because an AsyncTask can be
     * executed once.
     */
    private HttpServiceTaskSMSSend httpServiceTaskSMSSend;
    private HttpServiceTaskSMS httpServiceTaskSMS;
    Intent intent;
    mythread    thread;
    /**
     * Decoded server reply from the latest onStart. handler1 reads it, and so do the fallback
     * checks in HttpServiceTaskSMSSend, so each start overwrites what they see.
     */
    String result;
    String sendMsg;  // 보낼 메세지
    /**
     * These action strings are shared by the PendingIntents built when a text is sent and by the
     * IntentFilters registered in onCreate; the two must match for the status broadcasts to
     * arrive.
     */
    String SENT_SMS_ACTION    = "SENT_SMS_ACTION";
    String DELIVERED_SMS_ACTION="DELIVERED_SMS_ACTION";
    /**
     * These fields mirror the last text prepared. The sent receiver reads its own copies from the
     * broadcast extras, not these fields.
     */
    String sendPhoneNumber = "";
    String sendChildName = "";
    String sendSmshisNum = "";
    Context mContext = null;

    /**
     * Request code of each sent PendingIntent: it starts at 0 and is incremented before use, so
     * the first text gets code 1 and the second code 2, and FLAG_UPDATE_CURRENT never rewrites the
     * extras of a text still pending.
     */
    private int pend_times = 0;  //보낸횟수

    @Override
    public void onCreate() {
        mContext = this;
        // 시작될 때마다가 아니라 한 번만 등록하고, 종료될 때 해제한다
        registerReceiver(sendMessage, new IntentFilter(SENT_SMS_ACTION));
        registerReceiver(receiver, new IntentFilter(DELIVERED_SMS_ACTION));
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(sendMessage);
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            // A start without a msg extra does nothing besides the base call.
            if (intent.getExtras().getString("msg") != null)
            {
                result = intent.getExtras().getString("msg").toString();
                try {
                    // If EUC_KR is unsupported, result keeps the raw undecoded extra.
                    result = URLDecoder.decode(result,"EUC_KR");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // The worker thread only posts what 291 to handler1, so the AsyncTask is created
                // and executed on the thread that owns handler1; the one-second sleep comes after
                // the post and does not delay it.
                Thread t = new Thread()
                {
                    public void run()
                    {
                        Message msg = new Message();
                        msg.what = 291;
                        handler1.sendMessage(msg);

                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch(InterruptedException e)
                        {
                            Thread.currentThread().interrupt();
                        }
                    }
                };
                t.start();
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Created as a field initializer, so it binds to the looper of the thread that constructs the
     * service, the main thread.
     */
    private Handler handler1 = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 291 :
                {
                    // 서버 응답 문자열(@ 구분)을 처리하고 필요하면 SMS 발송
                    httpServiceTaskSMSSend = new HttpServiceTaskSMSSend();
                    // Passes the current result field as values[0] of the task.
                    httpServiceTaskSMSSend.execute(result);
                }
                default: break;
            }
        }
    };

    /**
     * Reports a confirmed send to the server: values are url, child name, recipient number and
     * history number, posted as a UTF-8 form with the keys name, tel and number. Returns the
     * trimmed response body, or an empty string if any step throws; onPostExecute ignores it.
     */
    public class HttpServiceTaskSMS extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... values) {
            // 응답은 요청마다 따로 둔다: 공유 필드 result 는 보낼 메세지라 덮으면 안 된다
            String result = "";
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost post = new HttpPost(values[0]);

                List<NameValuePair> param = new ArrayList<NameValuePair>();

                // Only values[1] is trimmed. A call with fewer than four values throws inside the
                // try and so yields the empty string.
                param.add(new BasicNameValuePair("name", values[1].trim()));
                param.add(new BasicNameValuePair("tel", values[2]));
                param.add(new BasicNameValuePair("number", values[3]));

                post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
                HttpResponse response = client.execute(post);
                HttpEntity entitys = response.getEntity();
                result = EntityUtils.toString(entitys);

                result = result.trim();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Does the same as the anonymous thread in onStart: posts what 291 to handler1, then sleeps
     * one second.
     */
    private class mythread extends Thread implements Runnable
    {
        public void run()
        {
            Message msg=new Message();
            msg.what= 291;
            handler1.sendMessage(msg);

            try
            {
                Thread.sleep(1000);
            }
            catch(InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private BroadcastReceiver sendMessage = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The result code is the one the SMS stack attaches when it fires the sent
            // PendingIntent built in HttpServiceTaskSMSSend.
            switch (getResultCode())
            {
                case Activity.RESULT_OK:
                {
                    // Reads the values from this broadcast's own extras, so each status matches
                    // the text it belongs to even when several texts are pending.
                    String sendChildName = intent.getStringExtra("sendChildName");
                    final String sendPhoneNumber = intent.getStringExtra("sendPhoneNumber");
                    String sendSmshisNum = intent.getStringExtra("sendSmshisNum");

                    String smsBody = intent.getStringExtra("smsBody");
                    // Only RESULT_OK stores the text in the sent box and reports it to the server;
                    // other codes are just printed.
                    addToSmsDB(sendPhoneNumber, smsBody);

                    // The update address is the service_url string resource followed by
                    // /check/smsmsg_update.php.
                    String url = getResources().getString(R.string.service_url) + "/check/smsmsg_update.php";
                    httpServiceTaskSMS = new HttpServiceTaskSMS();
                    httpServiceTaskSMS.execute(url, sendChildName, sendPhoneNumber, sendSmshisNum);

                    break;
                }
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                {
                    System.out.println("RESULT_ERROR_NO_SERVICE");
                    break;
                }
                default:
                {
                    System.out.println("default");
                    break;
                }
            }
        }
    };

    /**
     * Fires for the delivery PendingIntent and only prints; it reads no extras, since that intent
     * carries none.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            System.out.println("상대방 문자 받기 성공");
        }
    };

    /**
     * Http 폰번호 발송여부 체크
     */
    public class HttpServiceTaskSMSSend extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Parses a reply of the form status@name@channel@smsFlag@phone@body@kind@historyNumber and
         * returns a user message, which onPostExecute ignores. Example: "OK@A@SMS@1@P@B@1@7"
         * yields "A님이 출석처리 되었습니다." and sends B to P with history number 7; with kind 0 the message
         * says 귀가처리 instead.
         */
        protected String doInBackground(String... values) {

            String resultMsg = "";

            // The device's own number is read only when one of the three permissions is granted;
            // otherwise myTelNum stays empty and no text is sent.
            TelephonyManager systemService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            String myTelNum = "";

            // 권한이 하나라도 있을 때만 내 번호를 읽을 수 있다
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext,Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(mContext,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                myTelNum = systemService.getLine1Number();

            }

            // An OK reply must have at least seven @ separators, because index 6 is read for every
            // OK reply and index 7 whenever a text is prepared.
            String arr[] = values[0].trim().split("@");

            if (arr[0].trim().equals("OK"))
            {
                if (arr[6].trim().equals("1")) {
                    resultMsg = arr[1].trim() + "님이 출석처리 되었습니다.";
                }
                else {
                    resultMsg = arr[1].trim() + "님이 귀가처리 되었습니다.";
                }

                if (arr[2].trim().equals("SMS"))
                {
                    if (arr[3].trim().equals("1")) // arr[5] msg
                    {
                        final String phoneNum = arr[4].trim(); // 받는 사람 번호

                        // When the server sends the literal word null as the number, no text is
                        // sent and the message asks to check the SMS setting.
                        if(!phoneNum.trim().equals("null"))
                        {
                            Log.i("phoneNum", "phoneNum : " + phoneNum);

                            sendPhoneNumber = phoneNum;
                            sendChildName = arr[1].trim();
                            sendSmshisNum  = arr[7].trim();

                            // Incremented before the PendingIntent is built, so each text gets its
                            // own request code for the life of the service.
                            pend_times += 1;

                            SmsManager sms = SmsManager.getDefault();

                            Intent intent = new Intent(SENT_SMS_ACTION);

                            intent.putExtra("sendChildName",sendChildName);
                            intent.putExtra("sendPhoneNumber",sendPhoneNumber);
                            intent.putExtra("sendSmshisNum",sendSmshisNum);
                            intent.putExtra("smsBody",arr[5].trim());
                            PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, pend_times, intent, PendingIntent.FLAG_UPDATE_CURRENT);


                            Intent i = new Intent(DELIVERED_SMS_ACTION);
                            // Every delivery intent uses request code 0 and flags 0, so all texts
                            // share one PendingIntent with no extras.
                            PendingIntent deliverIntent = PendingIntent.getBroadcast(mContext,0,i,0);

                            // Without a readable own number, the extras and PendingIntents are
                            // prepared but the text is not sent, so neither receiver fires for it.
                            if(myTelNum != null && !myTelNum.equals(""))
                            {
                                sms.sendTextMessage(phoneNum, null, arr[5].trim(), sentIntent, deliverIntent);
                            }
                        }
                        else
                        {
                            resultMsg = arr[1].trim()+"님의 「출석시 SMS발송여부」를 체크해주세요.";
                        }
                    }
                }
            }
            else if(result.trim().equals("REOK"))
            {
                resultMsg = "이미 출석체크된 회원입니다.";
            }
            else if(result.trim().equals("checkWait"))
            {
                resultMsg = "출석후, 10분 경과후 귀가처리 됩니다.\n10분 경과후 이용해 주세요.";
            }
            else if(result.trim().equals("checkUnknown"))
            {
                resultMsg = "출석번호를 확인 바랍니다.";
            }
            return resultMsg;
        }

        protected void onPostExecute(String result) {
            System.out.println("HttpServiceTaskSMSSend onPostExecute");
        }
    }

    /**
     * Writes the text into the system SMS provider as a sent message (type 2, read 0) timestamped
     * now; any exception is printed and dropped.
     */
    private void addToSmsDB(String phoneNumber,String message)
    {
        try {


            ContentValues values = new ContentValues(6);
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            values.put("type", 2); //type= 1 은 받은 메세지함 type=2 는 보낸 메세지함
            values.put("address", phoneNumber);
            values.put("body", message);
            System.out.println(" contentValues insert : "+values.toString());
            getContentResolver().insert(Uri.parse("content://sms"), values);



        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

}
