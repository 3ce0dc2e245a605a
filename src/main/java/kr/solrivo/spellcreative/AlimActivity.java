/*
 * Shows a pushed message as a full-screen alert that can appear over the lock screen, records it
 * in the device inbox and raises a notification that reopens this screen. A start with extras
 * decodes the msg extra, keeps it in VariableHandler.msgStr and stores the link from url. A start
 * without extras, as from the notification this screen posts, reuses msgStr and skips storing and
 * notifying again. The view button opens MainActivity with that link, and both buttons cancel
 * notification 0 and clear VariableHandler.AppLive, which onCreate sets.
 */
package kr.solrivo.spellcreative;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.fcm.FireBaseMessagingService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlimActivity extends Activity {

    /**
     * Link from the url extra, passed on to MainActivity by the view button; it stays empty when
     * the screen is reopened without extras.
     */
    private String loadUrl = "";
    public static final String ME1 = "Alim";

    private TextView time;
    private TextView tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        i77_lib i77_lib = new i77_lib();


        Intent i = getIntent();

        String msg = "";

        i77_lib.update_badge(this, false);

        /* 잠금화면 상태*/
        getWindow().addFlags(

                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        if(i.getExtras() != null)
        {
            if(i.getExtras().getString("msg") != null)
            {
                msg = i.getExtras().getString("msg").toString();
                try {
                    // If EUC_KR is unsupported, msg keeps the raw extra.
                    msg = URLDecoder.decode(msg,"EUC_KR");


                    Log.d("test", "msg : " + msg);

                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }

            if(i.getExtras().getString("url") != null){
                loadUrl = i.getExtras().getString("url").toString();
            }

            Log.d("test", "loadUrl : " + loadUrl);

            // Saved so that a later start without extras can show the same text.
            VariableHandler.msgStr = msg;
        }
        else
        {
            msg = VariableHandler.msgStr;
        }

        // The app name becomes the address of the stored inbox entry, and the body is prefixed
        // with [푸시알림].
        String sendPhoneNumber =  getResources().getString(R.string.app_name);
        String allPdusString = "[푸시알림]" + msg;

        // 알림을 눌러 다시 열린 경우(extras 없음)는 이미 저장하고 알린 메시지다
        if(i.getExtras() != null) {
            addToSmsDB(sendPhoneNumber,allPdusString);
        }

        // Must come before setContentView, because requesting a window feature after content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alim);

        // Shows the time this screen was created, formatted as yyyy-MM-dd HH:mm.
        Format time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String curTime = time.format(new Date());

        tv = (TextView)findViewById(R.id.msgView);
        tv.setText(msg);

        this.time = (TextView)findViewById(R.id.msgTime);
        this.time.setText(curTime);

        if(i.getExtras() != null) {
            // Only a fresh push notifies. The notification reopens this activity without extras,
            // so that reopen neither stores nor notifies again.
            sendNotification(getResources().getString(R.string.title_activity_main), "새로운 알림이 있습니다.");
        }

        VariableHandler.AppLive = true;
        addListenerOnButton();

    }

    public void addListenerOnButton() {
        ImageButton btnView = (ImageButton) findViewById(R.id.btn_view);
        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);

        btnView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VariableHandler.AppLive = false;
                // Both branches start MainActivity with the link and autoLogin "no"; when
                // VariableHandler.tmpActivity is set, that activity is also finished afterwards.
                if(VariableHandler.tmpActivity == null)
                {
                    Intent intent = new Intent(AlimActivity.this, MainActivity.class);
                    intent.putExtra("url",loadUrl);
                    intent.putExtra("autoLogin","no");
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(AlimActivity.this, MainActivity.class);
                    intent.putExtra("url",loadUrl);
                    intent.putExtra("autoLogin","no");

                    startActivity(intent);

                    VariableHandler.tmpActivity.finish();
                }
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                // Id 0 matches the id used by sendNotification, so this removes the alert for the
                // current push.
                nm.cancel(0);
                finish();
            }
        });

        btnClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                VariableHandler.AppLive = false;
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(0);
                finish();
                onBackPressed();
            }
        });
    }



    /**
     * Stores the text in the SMS provider as an unread received message (type 1) timestamped now;
     * exceptions are logged and ignored.
     */
    private void addToSmsDB(String phoneNumber,String message)
    {
        try {


            ContentValues values = new ContentValues(6);
            values.put("date", System.currentTimeMillis());
            values.put("read", 0);
            values.put("type", 1); //type= 1 은 받은 메세지함 type=2 는 보낸 메세지함
            values.put("address", phoneNumber);
            values.put("body", message);
            Log.d("test", "address : " + phoneNumber);
            Log.d("test", "body : " + message);

            System.out.println(" contentValues insert : "+values.toString());
            getContentResolver().insert(Uri.parse("content://sms"), values);



        } catch(Exception e){
            Log.d("test", e.getMessage());
            e.printStackTrace();
        }
    }

    private void sendNotification(String title, String text) {
        // The intent carries no extras, which is how onCreate tells a reopen from a new push.
        // Request code 0 and flags 0 make every call reuse one PendingIntent.
        Intent notificationIntent = new Intent(this, AlimActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Uri soundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        // The package name resource is the channel id, so every notification goes to the same
        // channel; creating a channel whose id already exists does not add a second one.
        String channelId = getResources().getString(R.string.app_package_name);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.push_icon)
                        .setTicker(text)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setContentIntent(contentIntent);


        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);



        // From Android O on, sound and vibration come from the channel, so the stored preferences
        // below apply only to older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("test", "오레오 이상 버전인데 채널이 없어서 채널 생성>>"+mNotificationManager.getNotificationChannel(channelId));

            String channelName = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH; //높은 중요도 매겨야 Heads up 알림 가능

            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);

            // 채널에 다양한 정보 설정
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mBuilder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            Uri notification = RingtoneManager
                    .getActualDefaultRingtoneUri(getApplicationContext(),
                            RingtoneManager.TYPE_NOTIFICATION);

            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(),
                    notification);
            SharedPreferences betPrefs = getSharedPreferences("tkdsetting", MODE_PRIVATE); //설정값저장

            // Both preferences default to "1", so with nothing saved the last case sets both sound
            // and vibration. A 1/0 pair gives sound only, 0/1 gives vibration only, and 0/0 sets
            // no defaults.
            if (betPrefs.getString("sound_onoff", "1").toString().equals("1")  //True is 1
                    && betPrefs.getString("vibration_onoff", "1").toString().equals("0"))
            {
                mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            }

            if (betPrefs.getString("sound_onoff", "1").toString().equals("0")
                    && betPrefs.getString("vibration_onoff", "1").toString().equals("1"))
            {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }

            if (betPrefs.getString("sound_onoff", "1").toString().equals("1")
                    && betPrefs.getString("vibration_onoff", "1").toString().equals("1"))
            {
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);
            }
        }

        // The fixed id 0 makes a new push replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(0, mBuilder.build());
        // Increments the static counter in FireBaseMessagingService once per posted notification.
        FireBaseMessagingService.count++;
    }
}
