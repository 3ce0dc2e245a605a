/*
 * Hosts the web service inside one WebView and routes the pages' requests to native Android
 * features. onCreate configures the WebView and picks the first URL from a deep link, an intent
 * extra or the service root. It then installs a WebViewClient whose shouldOverrideUrlLoading
 * matches URL substrings to open settings, keypad, sign-in, camera, picker, map, dialer, download
 * or external-browser flows. Results come back through onActivityResult, which hands uploads to
 * queue activities, answers the page's file chooser and posts Google sign-in tokens to the server
 * through the WebView. Downloads run on DownloadThread and report to the UI thread through
 * mProgressHandler, while static VariableHandler fields share this activity, its context and its
 * WebView with other classes.
 */
package kr.solrivo.spellcreative;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.kakao.util.helper.Utility;
import com.plugin.lib.ScriptInterface;
import com.update.check.UpdateCheck;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import kr.solrivo.lib.upload.ImageListView;
import kr.solrivo.lib.upload.photo.UploadQueue;
import kr.solrivo.lib.upload.video.VideoUploadQueue;
import kr.solrivo.sms.SmsArrayList;

import net.daum.map.LocationService;
import net.daum.map.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

/**
 * NewApi lint is suppressed for the whole class. Several newer platform calls below, such as the
 * notification-settings intent and WebView debugging, are guarded by explicit
 * Build.VERSION.SDK_INT checks instead.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity {

    /**
     * Built in onCreate with the mydialog_main window animation, before any page starts loading.
     */
    private MyDialogMain myDialog;
    /**
     * Static, so other classes can read it without holding this activity; onCreate sets it to
     * true.
     */
    public static boolean isActivity;
    private View mainLayout;

    // upload
    public static final int SELECT_VIDEO = 1;
    /**
     * Request codes for startActivityForResult: the camera result arrives as 2 and the video
     * picker as SELECT_VIDEO (1), and onActivityResult branches on these values.
     */
    public static final int IMAGE_CAMERA = 2;

    // login
    public static final int RC_SIGN_IN = 1121;
    /**
     * All three Google codes launch the same sign-in intent. Only the code tells onActivityResult
     * which chk string, and so which server endpoint and form body, handleSignInResult uses.
     */
    public static final int RC_LOGIN_IN = 1122;
    public static final int RC_LOGIN_CHK_IN = 1123;
    /**
     * Built once in onCreate from options that request an ID token and the email; signIn,
     * google_LogIn and google_LogIn_chk all reuse this client.
     */
    private GoogleSignInClient mGoogleSignInClient;

    Context ctx = this;
    private int backKeyCount = 0;

    // 실제 URL
    private String url = "";
    /**
     * Navigation record kept by shouldOverrideUrlLoading. Every overridden URL after the first is
     * pushed, with the mall index seeded underneath when it is empty. Several branches clear it or
     * pop the URL that was just pushed.
     */
    private Stack<String> stack = new Stack<String>();
    /**
     * True only until the first overridden navigation, which is therefore the one URL never pushed
     * onto stack.
     */
    private boolean flag = true;

    // 스플래시
    private SplashScreen ss = new SplashScreen();
    // 스크립트 변수값 받는 곳
    private ScriptInterface sif = new ScriptInterface();
    /**
     * Target directory for download(). DownloadThread appends the bare file name straight to this
     * string, so the trailing slash is required.
     */
    private String root = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Download/";
    /**
     * Context-menu item ids. SAVE_IMAGE starts the background save; VIEW_IMAGE labels the cancel
     * item, whose click does nothing beyond closing the menu.
     */
    private final static int SAVE_IMAGE = 1;
    private final static int VIEW_IMAGE = 2;
    /**
     * Folder under external storage that receives images saved from the long-press menu; the saved
     * file keeps the URL's last path segment as its name.
     */
    private static final String dirName = "/DCIM/";

    // 권한 체크용
    private int read_sms = 0;
    private int camera = 1;
    private int storage = 2;

    // 뒤로가기 종료
    private long backKeyPressedTime = 0;

    // 통신 오류 알림
    public AlertDialog.Builder ad;

    private PackageManager pm;

    private SmsArrayList smsArrayList = new SmsArrayList();

    // =======위치 추적 PUSH========//
    final String FILENAME = "cache";

    /**
     * Filled in onCreate from service_url plus the position-push page path; setMapResult posts
     * coordinates to this address.
     */
    String pushUrl = "";
    /**
     * Sent unchanged as the Mode form field with every position push.
     */
    String Mode = "1";

    /**
     * Snapshot of ScriptInterface.getMoviecount(), taken when the page asks to add a video. A
     * value of 1 or more shows movieDialog instead of opening the picker.
     */
    int movieCount;
    Uri selectedVideoUri;

    /**
     * File path read from the picker's DATA column and passed to VideoUploadQueue under the extra
     * name videoName.
     */
    String videoName = null;
    /**
     * Copied from ScriptInterface's static getters when a position_push URL is intercepted, then
     * forwarded as extras to the Map activity.
     */
    String childname, childregid, parentregid;
    /**
     * A value of 1 opens the map; any other value shows the location-unavailable dialog.
     */
    int positionpush;

    /**
     * Order matters in this method: the WebView settings and clients are installed before the
     * first loadUrl or postUrl. VariableHandler is filled right after loading starts, and page
     * callbacks arrive later on the main thread, where they read those statics.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mainLayout = findViewById(R.id.main_layout);

        // Logs the Base64 signing-certificate hash computed by getKeyHash below.
        Log.d("=======getkeyHash", getKeyHash(this));

        // 전화 권한이 있어도 카메라, 저장소, 연락처 권한이 없으면 요청한다
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // 권한 요청
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                    read_sms);
        }


        // requestIdToken makes the returned account carry an ID token, which handleSignInResult
        // forwards to the server. Without it, getIdToken on the account would return null.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_oauth_key))
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        isActivity = true;
        myDialog = new MyDialogMain(this);
        myDialog.getWindow().setWindowAnimations(R.style.mydialog_main);

        new UpdateCheck(ctx).start();

        i77_lib i77_cookie = new i77_lib();
        i77_cookie.update_badge(ctx, true);

        // Last app version name stored in the cache preferences, defaulting to 1.0 on first run;
        // it is compared below with the installed version name.
        @SuppressWarnings("deprecation")
        String versionCode = super.getSharedPreferences("cache", MODE_PRIVATE).getString("versioncode", "1.0");

        appView = (WebView) findViewById(R.id.main_webview);
        WebSettings webSet = appView.getSettings();
        webSet.setLoadsImagesAutomatically(true);
        webSet.setJavaScriptCanOpenWindowsAutomatically(true);
        webSet.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSet.setSupportMultipleWindows(true);
        webSet.setGeolocationEnabled(true);
        webSet.setDomStorageEnabled(true);
        webSet.setNeedInitialFocus(false);

        // The PIBS_APP marker in this user agent is swapped by shouldOverrideUrlLoading. It
        // becomes plain PIBS_APP for kakaolink: URLs and goes back to a string ending
        // PIBS_APP/Activity for any other intercepted URL.
        webSet.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4.2; ko-kr;) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30/PIBS_APP/ACTIVITY");
        webSet.setSaveFormData(false);
        webSet.setLoadWithOverviewMode(true);
        webSet.setAllowFileAccess(true);
        webSet.setUseWideViewPort(true);
        webSet.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Pages are fetched from the network instead of the HTTP cache. Together with the
        // clearCache calls below, no earlier cached copy is reused.
        webSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // EUC-KR applies only to pages that declare no charset of their own.
        webSet.setDefaultTextEncodingName("EUC-KR");

        smsArrayList.clearSmsMapItemAll();

        // For example, with 1.0 stored and 1.1 installed, the cache is cleared and 1.1 is stored,
        // so the next start with the same version skips this block. getAppVersionName returns an
        // empty string when the lookup fails, and that empty string is then what gets stored.
        if (!versionCode.toString().equals(getAppVersionName(this))) {
            appView.clearCache(true);

            SharedPreferences pref = super.getSharedPreferences("cache", MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("versioncode", getAppVersionName(this));
            // commit writes synchronously, so the new version name is persisted before onCreate
            // continues.
            edit.commit();
        }

        pushUrl = getResources().getString(R.string.service_url) + "/board/positionpush.html";

        // This clears the cache on every start, not only after a version change.
        appView.clearCache(true);

        webSet.setJavaScriptEnabled(true);
        // Page scripts reach sif as the global object named android.
        appView.addJavascriptInterface(sif, "android");
        // A long press on the WebView then calls onCreateContextMenu, which offers to save images.
        registerForContextMenu(appView);
        appView.setHorizontalScrollBarEnabled(false);
        appView.setVerticalScrollBarEnabled(false);
        appView.setScrollbarFadingEnabled(false);
        // An initial scale of 1 percent, with wide viewport and overview mode, lets the page be
        // shown zoomed out to the screen width.
        appView.setInitialScale(1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // The checks below run in order, and a branch that returns true keeps the URL out of the
        // WebView. The settings and position_push branches do not return, so those URLs fall
        // through to the later checks and may still load.
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                System.out.println("shouldOverrideUrlLoading ====>>>>>  " + url);
                backKeyCount = 0;

                // Worked trace: first override A pushes nothing; B then gives [index, B]; C gives
                // [index, B, C].
                if (flag) {
                    flag = false;
                } else {
                    if (stack.isEmpty()) {
                        stack.add(getResources().getString(R.string.service_url).toString() + "/mall/index.php");
                    } else {
                        // A URL that contains both ?PAGE and the host in the literal resets the
                        // record to the index before being pushed. For example, [index, B, C]
                        // becomes [index, url].
                        if (url.contains("?PAGE") && url.contains("https://payapp.kr")) {
                            stack.clear();
                            stack.add(getResources().getString(R.string.service_url).toString() + "/mall/index.php");
                        }
                    }
                    stack.add(url);
                }
                // Opens SettingActivity without returning. The URL therefore continues through the
                // remaining checks and is loaded if it passes the host test at the end.
                if (url.contains("setting_2") || url.contains("setting_3")) {
                    stack.clear();
                    startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                }
                // Returning true keeps the page itself from loading; only KeypadActivity is shown.
                if (url.contains("rfcheck.html")) {
                    stack.clear();
                    startActivity(new Intent(getApplicationContext(), KeypadActivity.class));
                    return true;
                }
                // The exit confirmation goes through i77_lib with the context stored in
                // VariableHandler, which onCreate sets once the network check passes.
                if (url.contains("turn_off.php")) {
                    i77_lib.showExitDialog(
                            " 어플 종료 ",
                            "종료 하시겠습니까?",
                            VariableHandler.tmpContext);
                    return true;
                }
                // Android 8.0 added the per-app notification settings screen, opened here by
                // package name. Older versions show the in-app SettingActivity instead.
                if (url.contains("move_setting.php")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Context context = VariableHandler.tmpActivity;
                        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                        VariableHandler.tmpActivity.startActivity(intent);
                    } else {
                        VariableHandler.tmpActivity.startActivity(new Intent(VariableHandler.tmpActivity.getApplicationContext(), SettingActivity.class));
                    }
                    return true;
                }
                // Started with startActivity rather than for a result, so the recorded video never
                // reaches onActivityResult.
                if (url.contains("startCamera.php")) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    VariableHandler.tmpActivity.startActivity(intent);
                    return true;
                }
                // Each of the three sign-in URLs calls the matching starter on the activity held
                // by VariableHandler. googleLoginChk.php is tested first, and its name does not
                // contain googleLogin.php, so each URL reaches exactly one starter.
                if (url.contains("googleLoginChk.php")) {
                    ((MainActivity) VariableHandler.tmpActivity).google_LogIn_chk();
                    return true;
                }
                if (url.contains("googleSign.php")) {
                    ((MainActivity) VariableHandler.tmpActivity).signIn();
                    return true;
                }
                if (url.contains("googleLogin.php")) {
                    ((MainActivity) VariableHandler.tmpActivity).google_LogIn();
                    return true;
                }

                // The WebView steps back and the record is cleared. The link goes to the package
                // checked by isInstalledApp when it is installed; otherwise the store page for
                // that package opens.
                if (url.startsWith("kakaolink:")) {
                    webSet.setUserAgentString("PIBS_APP");
                    if (isInstalledApp()) {
                        appView.goBack();
                        stack.clear();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    } else {
                        appView.goBack();
                        stack.clear();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                        startActivity(intent);
                        return true;
                    }
                } else {

                    webSet.setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.4.2; ko-kr;) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30/PIBS_APP/Activity");
                    if (url.contains("rfcheck_mobile_sms.html")) {
                        // pop removes the URL pushed at the top of this method, so an intercepted
                        // action page is not kept in the record; the same applies to the next
                        // three branches.
                        stack.pop();
                        startActivity(new Intent(getApplicationContext(), KeypadMobileSmsActivity.class));
                        return true;
                    }
                    if (url.contains("photo_write_blank")) {
                        stack.pop();
                        Intent intent = new Intent(getApplicationContext(),
                                ImageListView.class);
                        startActivity(intent);
                        return true;
                    }
                    // Answered in onActivityResult under IMAGE_CAMERA, which uploads the captured
                    // photo through UploadQueue.
                    if (url.contains("photo_action_blank")) {
                        stack.pop();
                        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        startActivityForResult(i, IMAGE_CAMERA);
                        return true;
                    }
                    if (url.contains("movie_write_blank")) {
                        stack.pop();

                        // Only one video is allowed per post: a count of 1 or more explains the
                        // limit through movieDialog instead of opening the picker.
                        movieCount = ScriptInterface.getMoviecount();

                        if (movieCount >= 1) {
                            movieDialog();
                        } else {
                            final Intent intent = new Intent(Intent.ACTION_PICK);
                            intent.setType("video/*");
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            try {
                                startActivityForResult(intent, SELECT_VIDEO);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(MainActivity.this,
                                        R.string.pick_video_false,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                        return true;
                    }

                    // The flag and registration ids are read at interception time. There is no
                    // return, so the URL then goes through the tel, sms, download and host checks
                    // below.
                    if (url.contains("position_push")) {

                        positionpush = ScriptInterface.getMapPush();
                        childname = ScriptInterface.getChildName();
                        childregid = ScriptInterface.getChildRegid();
                        parentregid = ScriptInterface.getParentRegid();

                        if (positionpush == 1) {

                            stack.clear();
                            Intent i = new Intent(getApplicationContext(), Map.class);
                            i.putExtra("childname", childname);
                            i.putExtra("childRegid", childregid);
                            i.putExtra("parentRegid", parentregid);
                            startActivity(i);

                        } else {
                            stack.clear();
                            dialog();
                        }
                    }
                    // ACTION_DIAL only opens the dial pad with the number filled in; no call is
                    // placed.
                    if (url.startsWith("tel:")) {
                        stack.clear();
                        Intent it = new Intent(Intent.ACTION_DIAL,
                                Uri.parse(url));
                        startActivity(it);
                        return true;
                    }
                    // For example, sms:1234 becomes smsto:1234 with an empty body. contains is
                    // used, so sms: anywhere in the URL triggers this branch.
                    if (url.contains("sms:")) {
                        Uri smsUri = Uri.parse("smsto:" + url.replace("sms:", ""));
                        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
                        smsIntent.putExtra("sms_body", "");
                        startActivity(smsIntent);
                        return true;
                    }
                    // 첨부 파일 다운로드
                    if (url.contains(".jpg") || url.contains(".png") ||
                            url.contains(".bmp") || url.contains(".gif") ||
                            url.contains(".ppt") || url.contains(".pptx") ||
                            url.contains(".doc") || url.contains(".docx") ||
                            url.contains(".hwp") || url.contains(".pdf") ||
                            url.contains(".txt") ||
                            url.endsWith(".mp4") || url.endsWith(".avi") ||
                            url.endsWith(".3gp") || url.endsWith(".flv") ||
                            url.endsWith(".wmv")
                    ) {
                        // Documents and images match with contains, but videos only with endsWith.
                        // So a.jpg?w=1 is downloaded, while a.mp4?t=1 is not and falls through to
                        // the host check.
                        Log.i("test", url);

                        // The download runs on its own thread, so the callback returns true at
                        // once and the page stays where it is.
                        download(url, root);
                        return true;
                    }

                    if (url.contains(getResources().getString(R.string.service_url).split("http://")[1]) ||
                            url.contains("vendor-site.example") || url.contains("https://nice.checkplus.co.kr") ||
                            url.contains("accounts.google.com")) {
                        view.loadUrl(url);
                        return true;
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(url), "text/html");
                        startActivity(i);
                        return true;
                    }
                }
            }

            // Counts finished page loads; it is only printed.
            int count;

            @Override
            public void onPageFinished(WebView view, String url) {
                count++;

                System.out.println("count finish =============> " + count);
                System.out.println("url finish =============> " + url);
                // For example, .../chat.html?room_uid=42&x=1 sets nowUrl to .../chat.html and
                // room_uid to 42&x=1, since everything after room_uid= is kept. Without that
                // parameter, room_uid becomes empty.
                VariableHandler.nowUrl = url.split("\\?")[0];
                VariableHandler.room_uid = url.contains("room_uid=") ? url.split("room_uid=")[1] : "";
                if (url.contains("main.html") ||
                        url.contains("/check/") ||
                        url.contains("/board/")) {
                    System.out.println("loaded!");
                    myDialog.isShowing();
                }

                // Makes the WebView visible after every finished load, including the error page
                // loaded below.
                appView.setVisibility(WebView.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Reports the failure through i77_lib.net_error, then replaces the failed page
                // with the bundled statusFail.html asset.
                i77_lib.net_error(VariableHandler.tmpContext, 1);
                view.loadUrl("file:///android_asset/www/statusFail.html");

            }
        });

        // 터치 시 웹뷰에 포커스를 준다
        appView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gives the WebView focus on press and release if it lacks it. Returning false
                // leaves the event to the WebView's own touch handling.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        appView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                System.out.println("onJsConfirm ======================> ");
                // Returning true means the app answers the JsResult itself. The dialog is not
                // cancelable, so the page script waits until OK calls confirm or the cancel button
                // calls cancel.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림창")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                System.out.println("onJsAlert ======================> ");
                // Same pattern as onJsConfirm: a non-cancelable native dialog whose only button
                // confirms the result, so the alert always gets an answer.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림창")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // 웹뷰 파일 선택 (이미지)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
                return true;
            }
        });

        // Creates <external storage>/download/<app_name> when missing. mkdir makes only that last
        // level, so its parent folder has to exist already.
        File myDir = new File(Environment.getExternalStorageDirectory().getPath() + "/download/" + getResources().getString(R.string.app_name));
        Log.d("download", "폴더 없으면 생성, mkdir - " + Environment.getExternalStorageDirectory().getPath() + "/download/" + getResources().getString(R.string.app_name));

        if (!myDir.exists()) {
            myDir.mkdir();
            // Before 4.4 the whole storage is rescanned; on every version, a scan request for the
            // new folder follows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                System.out.println("test");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
            }
            Uri uri = Uri.fromFile(myDir);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            sendBroadcast(intent);
        }

        // Any value other than 1 from i77_lib.getWifiIpAsInt shows an exit dialog and skips
        // loading altogether, leaving the VariableHandler statics unset.
        if (i77_lib.getWifiIpAsInt(ctx) != 1) {
            i77_lib.showExitDialog(
                    "네트워크 설정",
                    "네트워크 연결 상태를 확인하세요!",
                    ctx);
        } else {
            backKeyCount = 0;
            Intent intent = getIntent();
            if (intent != null) {
                Log.d("===intent", intent.toString());
                android.net.Uri uri = intent.getData();
                try {
                    // A deep link carrying bo_table opens that board post. A normal launcher start
                    // has no data URI, so uri is null, this call throws and the empty catch leaves
                    // url as an empty string. Otherwise the url extra is appended to service_url.
                    if (uri.getQueryParameter("bo_table") != null) {
                        url = getResources().getString(R.string.service_url) + "bbs/board.php?bo_table=" + uri.getQueryParameter("bo_table") + "&wr_id=" + uri.getQueryParameter("wr_id");
                        appView.loadUrl(url);
                    } else {
                        url = getResources().getString(R.string.service_url) + intent.getExtras().getString("url").toString();
                    }
                } catch (Exception e) {
                }
            }

            // With no deep link or extra, the root is opened with a POST instead of a GET. For
            // example, a regId of abc sends the body google_token=abc.
            if ("".equals(url)) {
                url = getResources().getString(R.string.service_url);
                System.out.println("url++  =================>>>>>>>>>>>> " + url);
                String postData = "google_token=" + ScriptInterface.regId;
                appView.postUrl(url, EncodingUtils.getBytes(postData, "utf-8"));
            } else {
                System.out.println("url  =================>>>>>>>>>>>> " + url);

                System.out.println("url changed =================>>>>>>>>>>>> " + url);
                // The board URL set by a deep link also reaches this branch, so it is requested
                // here a second time.
                appView.loadUrl(url);
            }
            // Shared statics that the WebViewClient, setResultList, setVideoResultList and the
            // progress handler rely on; they are only filled on this network-ok path.
            VariableHandler.tmpActivity = this;
            VariableHandler.tmpContext = this;
            VariableHandler.tmpWebView = appView;
        }

        // Only built here: yes finishes the activity, and no just closes the dialog.
        ad = new AlertDialog.Builder(this);
        ad.setTitle("통신연결오류").setMessage(
                "데이터통신이 끊어졌습니다. 어플리케이션을 종료하시겠습니까?")
                .setPositiveButton("yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // 종료
                                finish();
                            }
                        }).setNegativeButton("no", null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates, so denied permissions are not handled here; the permission request in
        // onCreate used request code read_sms (0).
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Every dialog id gets the same indeterminate, cancelable loading dialog.
        ProgressDialog dialog = new ProgressDialog(this, R.style.dialog);
        dialog.setMessage("로딩중");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        return dialog;
    }

    // 이미지 다운로드 완료 알림
    final Handler mhandler = new Handler() {
        // The handler is created on the main thread while the activity is constructed, so the save
        // thread's message runs here, where a Toast can be shown. Only what == 0 is used.
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(MainActivity.this, "파일 다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // getExtra holds the image source URL for image hit types. The menu is filled only for
        // IMAGE_TYPE and SRC_IMAGE_ANCHOR_TYPE, so other long presses show no items.
        WebView.HitTestResult hr = appView.getHitTestResult();
        final String image_url = hr.getExtra(); // 이미지 URL

        MenuItem.OnMenuItemClickListener mh = new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == SAVE_IMAGE) {

                    // The download happens off the main thread, where network I/O is not allowed.
                    new Thread() { // 이미지를 DCIM 폴더에 저장한다.
                        public void run() {
                            try {
                                File dir = new File(Environment.getExternalStorageDirectory() + dirName);
                                File file = new File(dir, image_url.substring(image_url.lastIndexOf("/") + 1));
                                URL imgurl = new URL(image_url);
                                HttpURLConnection conn = (HttpURLConnection) imgurl.openConnection();
                                conn.setRequestMethod("GET");
                                conn.setDoOutput(false); // true 면 GET 이 POST 로 바뀐다
                                conn.connect();
                                InputStream is = conn.getInputStream();
                                // 읽어오기 위한 InputStream객체를 얻어온다.
                                byte[] buffer = new byte[1024];
                                FileOutputStream fos = new FileOutputStream(file);
                                int read;
                                // Copies in 1024-byte chunks until read returns -1 at end of
                                // stream.
                                while ((read = is.read(buffer)) > 0) {
                                    fos.write(buffer, 0, read);
                                }
                                fos.close();
                                is.close();
                                conn.disconnect();
                                // 4.4 부터 MEDIA_MOUNTED 는 앱이 보낼 수 없다: 저장한 파일만 갤러리에 알린다
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                // Message 0 reaches mhandler on the main thread for the completion
                                // toast. If an IOException ends the thread earlier, the empty
                                // catch skips this, and no toast appears.
                                Message.obtain(mhandler, 0).sendToTarget();

                            } catch (IOException e) {
                            }
                        }
                    }.start();

                }
                return true;
            }
        };

        if (hr.getType() == WebView.HitTestResult.IMAGE_TYPE || hr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle("파일을 다운 받으시겠습니까?");
            menu.add(0, SAVE_IMAGE, 0, "다운받기").setOnMenuItemClickListener(mh);
            menu.add(0, VIEW_IMAGE, 0, "취소").setOnMenuItemClickListener(mh);
        }
    }

    // 구글 로그인 함수들
    public void signIn() {
        // All three starters launch the same intent from mGoogleSignInClient. Only the request
        // code decides whether onActivityResult later calls handleSignInResult with sign, login or
        // loginchk.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void google_LogIn() {
        Intent google_loginInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(google_loginInIntent, RC_LOGIN_IN);
    }

    public void google_LogIn_chk() {
        Intent google_loginInIntent_chk = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(google_loginInIntent_chk, RC_LOGIN_CHK_IN);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask, final String chk) {
        try {
            // getResult throws ApiException when the sign-in failed or was cancelled. Then nothing
            // is posted, and only a log line is written.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            final String googleGetId = account.getId();
            final String google_id_token = account.getIdToken();
            // The POST runs later through the view's message queue. sign sends sns_chk=google plus
            // the ID token, and login sends only the token, both to login_check_google.php.
            // loginchk sends w=u with the account id to member_confirm_google.php, and any other
            // chk value posts nothing.
            appView.post(new Runnable() {
                String postData;
                @Override
                public void run() {
                    if(chk.equals("sign")) {
                        postData = "sns_chk=google&google_token=" + google_id_token;
                        appView.postUrl(getResources().getString(R.string.service_url) + "bbs/login_check_google.php", EncodingUtils.getBytes(postData, "utf-8"));
                    } else if(chk.equals("login")){
                        postData = "google_token=" + google_id_token;
                        appView.postUrl(getResources().getString(R.string.service_url) + "bbs/login_check_google.php", EncodingUtils.getBytes(postData, "utf-8"));

                    } else if(chk.equals("loginchk")) {
                        postData = "w=u&mb_id=" + googleGetId;
                        appView.postUrl(getResources().getString(R.string.service_url) + "bbs/member_confirm_google.php", EncodingUtils.getBytes(postData, "utf-8"));
                    }
                }
            });

        } catch (ApiException e) {
            Log.d("handleSignInResult", e.toString());
        }
    }

    private Boolean checkgglogin() {
        // Returns the account cached by the last successful Google sign-in, or null if none
        // exists; onActivityResult dispatches sign-in results only when it is present.
        GoogleSignInAccount googleLoginData = GoogleSignIn.getLastSignedInAccount(this);

        if (googleLoginData != null) {
            Log.d("=====googleLoginData is", "not null");
            return true;
        } else {
            Log.d("=====googleLoginData is", "null");
            return false;
        }
    }

    // 구글 토큰 가져오기 함수들 끝

    // 	웹뷰 업로드 용
    ValueCallback mFilePathCallback;
    // ================================

    private static final int FILECHOOSER_RESULTCODE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("resultCode=====", String.valueOf(requestCode));
        super.onActivityResult(requestCode, resultCode, data);
        Uri result = null;
        // Request code 1 is shared with SELECT_VIDEO. This branch is taken only while
        // uploadMessage holds a callback, and the callback is cleared after one answer.
        if (requestCode == FILECHOOSER_RESULTCODE && uploadMessage != null) {
            result = data == null || resultCode != RESULT_OK ? null : data.getData();
            uploadMessage.onReceiveValue(result);
            uploadMessage = null;
        } else if (requestCode == IMAGE_CAMERA) { // 새창으로 업로드 서비스를 띄워야함
            if (resultCode == RESULT_OK) {
                // ACTION_IMAGE_CAPTURE without an output URI returns only a small bitmap under the
                // data extra.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                Uri fileUri = data.getData();
                try {
                    // When the camera returned no URI, the thumbnail is inserted into MediaStore,
                    // and the returned content URI is used instead.
                    if (fileUri == null) { // 썸네일만 돌려준 카메라: 갤러리에 저장해서 그 주소로 올린다
                        fileUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null));
                    }
                    // The first row's DATA column gives the file path, which UploadQueue receives
                    // as a one-element Ids array. Any exception along the way is swallowed, and no
                    // upload starts.
                    Cursor c = managedQuery(fileUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (c != null) {
                        int image_column_index = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        c.moveToFirst();
                        String pos = c.getString(image_column_index);
                        if (pos != null) {
                            ArrayList<String> items = new ArrayList<String>();
                            items.add(pos);
                            Intent intent = new Intent(this, UploadQueue.class);
                            intent.putExtra("Ids", items.toArray(new String[items.size()]));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                }
            }
        } else if (requestCode == SELECT_VIDEO && resultCode == RESULT_OK) {

            // Assumes the picker returned a URI whose row has a DATA column; the path from that
            // column is all VideoUploadQueue receives.
            selectedVideoUri = data.getData();

            String[] filePathColumn = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA};
            Cursor cursor = managedQuery(selectedVideoUri, filePathColumn, null, null, null);
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID));
            videoName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));

            Intent intent = new Intent(this, VideoUploadQueue.class);
            intent.putExtra("videoName", videoName);
            startActivity(intent);

        }

        // Evaluated apart from the chain above; 0 is the code onShowFileChooser uses. The callback
        // is dereferenced, so a chooser request must be pending.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // From Android 5.0, parseResult turns the returned intent into the Uri array the
                // WebView expects; older versions wrap the single data URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                } else {
                    mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
                }
                mFilePathCallback = null;
            } else { // 취소해도 답해야 웹뷰가 다음 파일 선택을 연다
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
        }

        // checkgglogin must find a stored account first. When it does but the returned task
        // failed, handleSignInResult only logs the ApiException.
        if (requestCode == RC_SIGN_IN && checkgglogin()) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, "sign");
        } else if (requestCode == RC_LOGIN_IN && checkgglogin()) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, "login");
        } else if (requestCode == RC_LOGIN_CHK_IN && checkgglogin()) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task, "loginchk");
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    // 앱 내에서 종료여부 설정을 할 수 있다.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Read before the key code is checked, so every key press logs the current URL.
        String cUrl = appView.getUrl();
        System.out.println("back key ===========> " + cUrl);
        System.out.println("back key2 ===========> " + getResources().getString(R.string.service_url).toString());

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (appView.canGoBack()) {
                if (cUrl.equals(getResources().getString(R.string.service_url).toString()) ||
                        cUrl.contains(getResources().getString(R.string.service_url).toString() + "index.php")) {
                    i77_lib.showExitDialog(
                            " 어플 종료 ",
                            "종료 하시겠습니까?",
                            ctx);

                    return true;
                } else {
                    if (cUrl.contains("bbs/board.php?bo_table=") && cUrl.contains("wr_id=")) {
                        appView.goBack();
                    } else if (cUrl.contains("bbs/board.php?bo_table=") && !cUrl.contains("wr_id=")) {
                        appView.loadUrl(getResources().getString(R.string.service_url).toString());
                    } else {
                        appView.goBack();
                    }
                    return true;
                }
            } else {
                // With no WebView history, Back never closes the activity directly; the exit
                // dialog decides.
                i77_lib.showExitDialog(
                        " 어플 종료 ",
                        "종료 하시겠습니까?",
                        ctx);
                return true;
            }
        }
        // Keys other than Back keep the default behaviour.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        // Static flag set whenever the activity leaves the foreground.
        VariableHandler.AppStop = true;
        super.onStop();
    }

    // 웹뷰 객체 만들기
    WebView appView;

    @Override
    public void onDestroy() {

        // Drops the static reference, so the destroyed activity is no longer reached through
        // VariableHandler.tmpActivity.
        VariableHandler.tmpActivity = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Without setIntent, getIntent in onResume would still return the launch intent, and a new
        // deep link delivered to this running activity would be ignored.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // A resume with no data URI makes getQueryParameter throw on null, and the empty catch
        // skips the board load.
        Intent i = getIntent();
        Uri uri = i.getData(); // URI형식으로 받아오기

        try {
            if (uri.getQueryParameter("bo_table") != null) {
                Log.d("==========", uri.getQueryParameter("bo_table"));
                String boardUrl = getResources().getString(R.string.service_url) + "bbs/board.php?bo_table=" + uri.getQueryParameter("bo_table") + "&wr_id=" + uri.getQueryParameter("wr_id");
                appView.loadUrl(boardUrl);
                i.setData(null); // 한 번만 연다: 카메라나 설정에서 돌아올 때마다 다시 열면 보던 페이지를 잃는다
            }
        } catch (
                Exception e) {
        }
        super.onResume();
    }

    //  웹뷰 업로드 업로드용
    private ValueCallback<Uri> uploadMessage = null;

    /**
     * Static, so it can be called without a reference to this activity, but it needs
     * VariableHandler.tmpWebView from onCreate. WebView calls must run on the main thread. For
     * example, a,b runs getPhotoAppListView('a,b') in the page, with the string placed between
     * single quotes as given.
     */
    public static void setResultList(String results) {
        resultList = results;
        VariableHandler.tmpWebView.loadUrl("javascript:getPhotoAppListView('" + resultList + "')");
    }

    private static String resultList;

    /**
     * Video counterpart of setResultList, with the same main-thread and tmpWebView requirements.
     * The string is passed to getMovieAppListView between single quotes.
     */
    public static void setVideoResultList(String result) {
        Log.i("video result", result);
        resultVideoList = result;
        VariableHandler.tmpWebView.loadUrl("javascript:getMovieAppListView('" + resultVideoList + "')");
    }

    private static String resultVideoList;

    // 카카오톡 설치 여부 확인
    private boolean isInstalledApp() {
        String bizPackageName = "com.kakao.talk"; //istalled를 검사할 앱의 package명
        boolean isInstalledApp = false;

        pm = getPackageManager();

        try {
            // Only whether the lookup throws matters. NameNotFoundException means the package is
            // absent, and the returned info itself is not used.
            PackageInfo pi = pm.getPackageInfo(bizPackageName, PackageManager.GET_META_DATA); // package명으로 package(application)정보 pi를 추출
            isInstalledApp = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("download", "838라인 카카오 오류");
            isInstalledApp = false; // 설치되었있지 않거나 package명이 잘못된경우 exception발생
        }

        return isInstalledApp;
    }

    private void download(String urlStr, String path) {
        // Each call starts a new DownloadThread, so two quick downloads run in parallel and share
        // the activity's max and progress dialog fields.
        new DownloadThread(urlStr, path).start();
    }

    private boolean isInstalledApplication(String packageName) {
        PackageManager mPackageManager = getPackageManager();
        boolean isInstall = true;
        try {
            // Same check as isInstalledApp for any package: true unless getApplicationInfo throws
            // NameNotFoundException.
            mPackageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("download", "1157라인 앱 정보 가져오는 부분 오류");
            e.printStackTrace();
            isInstall = false;
        }
        return isInstall;
    }

    /**
     * Inner class, so run() can use the activity's sendBroadcast, startActivity, mProgressHandler
     * and max fields directly.
     */
    public class DownloadThread extends Thread {

        private String url = "";
        private String targetPath = "";
        private String targetFileName = "";

        private int hasDownload = 0;
        private int len = -1;
        private byte[] buffer = new byte[4096];
        /**
         * Running byte total, sent as msg.obj with each progress message.
         */
        private int size = 0;
        private int rate = 0;

        public DownloadThread(String urlStr, String targetPath) {
            super();
            url = urlStr;
            this.targetPath = targetPath;
        }

        public void run() {
            String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            // 	인코딩 걸린 한글 파일인 경우를 위해
            try {
                fileName = URLDecoder.decode(fileName, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
            // Backslashes become slashes and getName keeps only the last segment. A decoded name
            // such as sub/b.txt is therefore reduced to b.txt and saved directly under targetPath.
            fileName = new File(fileName.replace('\\', '/')).getName();
            targetFileName = targetPath + fileName;

            File targetFile = new File(targetFileName);

            // An existing file with the same name is not kept: the FileOutputStream opened below
            // truncates it and writes the new content.
            if (!targetFile.exists()) {
                Log.d("download", "883라인, 파일생성, targetFileName - " + targetFileName);
                try {
                    targetFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {

                URL Imgurl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) Imgurl.openConnection();

                // max must be set before message 1 is sent, because the handler reads it for
                // setMax. A missing Content-Length gives -1.
                max = conn.getContentLength();

                InputStream is = conn.getInputStream();

                FileOutputStream fos = new FileOutputStream(targetFileName);
                int count = 0;
                mProgressHandler.sendEmptyMessage(1);
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                    size += count;
                    // One progress message per read of up to 4096 bytes, each carrying the running
                    // total in size.
                    Message.obtain(mProgressHandler, 0, size).sendToTarget();
                }
                fos.close();
                is.close();
                conn.disconnect();

                Log.i("url", targetFileName);

                File file = new File(targetFileName);
                Uri uri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                // The scan request makes the finished file visible to media apps.
                sendBroadcast(intent);

                //한글
                if (targetFileName.contains(".hwp")) {
                    // The branch order decides the viewer, since contains tests run hwp, txt, pdf,
                    // ppt, doc, video, image. So a.txt.pdf is handled as text, and .pptx and .docx
                    // already match the shorter tests.
                    if (isInstalledApplication("kr.co.hancom.hancomviewer.androidmarket")) {
                        Intent viewIntent = new Intent();
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "application/hwp");
                        } else {
                            viewIntent.setDataAndType(Uri.fromFile(file), "application/hwp");
                        }
                        startActivity(viewIntent);
                    } else {
                        // Message 4 carries the File to the main thread, which asks whether to
                        // install the viewer before opening anything.
                        Message.obtain(mProgressHandler, 4, file).sendToTarget();
                    }
                }
                //텍스트
                else if (targetFileName.contains(".txt")) {
                    if (isInstalledApplication("com.ptculi.tekview")) {
                        Intent viewIntent = new Intent();
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "text/plain");
                        } else {
                            viewIntent.setDataAndType(Uri.fromFile(file), "text/plain");
                        }
                        startActivity(viewIntent);
                    } else {
                        // Message 5 does the same for text files; answering no there leaves the
                        // file unopened.
                        Message.obtain(mProgressHandler, 5, file).sendToTarget();
                    }

                }
                //pdf
                else if (targetFileName.contains(".pdf")) {
                    // The pdf, ppt, doc, video and image branches open the file directly with
                    // ACTION_VIEW and the matching MIME type, with no installed-app check.
                    Intent viewIntent = new Intent();
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "application/pdf");
                    } else {
                        viewIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    }

                    startActivity(viewIntent);
                }
                //파워포인트
                else if (targetFileName.contains(".ppt") || targetFileName.contains(".pptx")) {
                    Intent viewIntent = new Intent();
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "application/vnd.ms-powerpoint");
                    } else {
                        viewIntent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-powerpoint");
                    }
                    startActivity(viewIntent);
                }
                // 워드 파일
                else if (targetFileName.contains(".doc") || targetFileName.contains(".docx")) {
                    Intent viewIntent = new Intent();
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "application/msword");
                    } else {
                        viewIntent.setDataAndType(Uri.fromFile(file), "application/msword");
                    }

                    startActivity(viewIntent);
                }
                // 동영상 파일
                else if (targetFileName.contains(".mp4") || targetFileName.contains(".3gp") || targetFileName.contains(".avi") || targetFileName.contains(".wmv") || targetFileName.contains(".flv")) {

                    Intent viewIntent = new Intent();
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Log.d("download", "1003라인, 기본앱에 던질 uri, getUriForFile - " + FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "video/*");
                    } else {
                        viewIntent.setDataAndType(Uri.fromFile(file), "video/*");
                    }
                    startActivity(viewIntent);
                }
                // 이미지 파일
                else if (targetFileName.contains(".jpg") || targetFileName.contains(".png") || targetFileName.contains(".bmp") || targetFileName.contains(".gif")) {
                    Intent viewIntent = new Intent();
                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    viewIntent.setAction(Intent.ACTION_VIEW);
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Log.d("download", "1020라인, 기본앱에 던질 uri, getUriForFile - " + FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file));

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "image/*");
                    } else {
                        viewIntent.setDataAndType(Uri.fromFile(file), "image/*");
                    }
                    startActivity(viewIntent);
                }

            } catch (MalformedURLException e) {
                // Malformed URLs and I/O failures only print a stack trace; the user gets no
                // message.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Written on the download thread and read by mProgressHandler on the main thread.
     */
    private int max;
    private ProgressDialog mProgressDialog;
    /**
     * Created on the main thread during construction, so the dialog and toasts run there.
     */
    final Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Message codes: 0 is a progress byte count, 1 opens the bar, 2 and 3 show toasts, and
            // 4 and 5 are install prompts carrying the File. For example, with max 10000 the
            // totals 4096 and 8192 move the bar, and 10000 dismisses it; with max -1 the first
            // update dismisses it.
            if (msg.what == 0) {
                int result = (Integer) msg.obj;
                if (result >= max)
                    mProgressDialog.dismiss();

                else
                    mProgressDialog.setProgress((Integer) msg.obj);

            } else if (msg.what == 1) {
                // The dialog is attached to VariableHandler.tmpActivity, so that field must still
                // hold a live activity while a download runs.
                mProgressDialog = new ProgressDialog(VariableHandler.tmpActivity, R.style.dialog1);
                mProgressDialog.setTitle("Loading ...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setProgress(0);
                mProgressDialog.setMax(max);
                mProgressDialog.show();
            } else if (msg.what == 2) {
                Toast.makeText(VariableHandler.tmpActivity, "이미지 다운로드가 완료되었습니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 3) {
                Toast.makeText(VariableHandler.tmpActivity, "이미 다운로드 받은 파일입니다.", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                // Yes opens the store page for the viewer package; no still tries to open the file
                // with any app registered for application/hwp.
                final File file = (File) msg.obj;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("한글뷰어를 설치 하시겠습니까?")
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://details?id=kr.co.hancom.hancomviewer.androidmarket");
                                Intent detailsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(detailsIntent);
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent viewIntent = new Intent();
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.app_package_name) + ".fileprovider", file), "application/hwp");
                                } else {
                                    viewIntent.setDataAndType(Uri.fromFile(file), "application/hwp");
                                }
                                startActivity(viewIntent);
                            }
                        }).create().show();
            } else if (msg.what == 5) {
                final File file = (File) msg.obj;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("텍뷰를 설치 하시겠습니까?")
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse("market://details?id=com.ptculi.tekview");
                                Intent detailsIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(detailsIntent);
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        }
    };

    /**
     * Shown when ScriptInterface reports that a video is already attached, in place of the video
     * picker.
     */
    protected void movieDialog() {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.tkdkoreaicon)
                .setMessage("1개 이상은 업로드가 불가능합니다. 삭제 후 업로드해주세요.")
                .setPositiveButton("확인",
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                dialog.cancel();
                            }
                        }).create().show();
    }

    // 앱의 버전 이름을 가져온다
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            // A null or empty versionName yields an empty string. A failed lookup also leaves the
            // initial empty string, so callers never receive null.
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // ============위치추적 PUSH==========//
    private static String regid = "";

    /**
     * Reads the static latitude and longitude last stored in LocationService at call time. It
     * sends them with Mode and regid to pushUrl on an AsyncTask, which keeps the network call off
     * the main thread.
     */
    public void setMapResult(String regid) {
        MainActivity.regid = regid;
        Log.i("LATLNG", Double.toString(LocationService.Lat));
        Log.i("LATLNG", Double.toString(LocationService.Lng));
        new PositionPush().execute(pushUrl, Mode, MainActivity.regid, Double.toString(LocationService.Lat), Double.toString(LocationService.Lng));
    }

    private class PositionPush extends AsyncTask<String, Void, String> {

        public String result = ""; // 요청이 실패해도 Log 에 null 을 넘기지 않는다

        @Override
        protected String doInBackground(String... params) {

            result = PushLatLng(params);
            Log.i("result", result);

            // An empty string is always returned, so onPostExecute gets nothing to act on; the
            // server reply is only logged.
            return "";
        }

        /**
         * params must hold the URL, Mode, regid, Lat and Lng in that order; they are form-encoded
         * in UTF-8 and POSTed. On any exception, result keeps its previous value.
         */
        public String PushLatLng(String[] params) {
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(params[0]);
                List<NameValuePair> list = new ArrayList<NameValuePair>();
                list.add(new BasicNameValuePair("Mode", params[1]));
                list.add(new BasicNameValuePair("regid", params[2]));
                list.add(new BasicNameValuePair("Lat", params[3]));
                list.add(new BasicNameValuePair("Lng", params[4]));
                httpPost.setEntity(new UrlEncodedFormEntity(list, "UTF-8"));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                result = EntityUtils.toString(httpResponse.getEntity());
                result = result.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
        }
    }

    protected void dialog() {
        new AlertDialog.Builder(this).setTitle("위치 추적 서비스").setIcon(R.drawable.tkdkoreaicon)
                .setMessage("위치 추적 서비스를 사용할 수 없습니다.").setPositiveButton("확인", new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    // =================================//
    // 사용자가 자동로그인을 설정한 경우
    private String autoLogin(String url) {
        // Reads the stored id, password and two flags from the tkdsetting preferences, each
        // defaulting to an empty string.
        SharedPreferences lSettings = getSharedPreferences("tkdsetting", Activity.MODE_PRIVATE);
        String userid = lSettings.getString("userid", "").toString();
        String userpw = lSettings.getString("userpw", "").toString();
        String saveuseridflag = lSettings.getString("saveuseridflag", "").toString();
        String keeploginflag = lSettings.getString("keeploginflag", "").toString();

        // Rewrites the URL if either stored value is non-empty. For example, id u, password p,
        // keep-login Y and save-id N turn /x into service_url + login_save_url +
        // ?ConfirmUId=u&ConfirmUPasswd=p&saveLogin=Y&saveID=N&gotoUrl=/x. Otherwise url is
        // returned unchanged.
        if (!userid.equals("") || !userpw.equals("")) {
            System.out.println("login ========> " + url);
            url = getString(R.string.service_url) +
                    getString(R.string.login_save_url) +
                    "?ConfirmUId=" + userid +
                    "&ConfirmUPasswd=" + userpw +
                    "&saveLogin=" + keeploginflag +
                    "&saveID=" + saveuseridflag +
                    "&gotoUrl=" + url;
        }
        return url;
    }

    public static String getKeyHash(final Context context) {
        PackageInfo packageInfo = Utility.getPackageInfo(context, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) return null;

        // The method returns inside the first iteration that hashes successfully, so only the
        // first usable signature counts. A signature whose digest cannot be created is logged, and
        // the loop moves on.
        for (Signature signature : packageInfo.signatures) {
            try {
                // SHA selects SHA-1, a 20-byte digest, so the Base64 string without line wrapping
                // is 28 characters long.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                Log.w("NoSuchAlgorithm", "Unable to get MessageDigest. signature=" + signature, e);
            }
        }
        // Reached only when no signature could be hashed.
        return null;
    }
}
