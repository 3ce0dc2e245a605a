package kr.solrivo.spellcreative;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.fcm.FireBaseMessagingService;
import com.plugin.lib.ScriptInterface;

import java.util.function.BooleanSupplier;

import kr.solrivo.sms.SmsArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/** What every test shares: the service, an installed and signed app, the process state reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPostWebView.class, ShadowPostWebView.ShadowFileChooserParams.class})
public abstract class AppTest {

    protected TestServer server;
    protected Application app;
    /** The main screen that {@link #open()} started. */
    protected MainActivity activity;

    @Before
    public void setUpApp() throws Exception {
        server = new TestServer();
        app = RuntimeEnvironment.getApplication();
        sign(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.SEND_SMS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        VariableHandler.tmpActivity = null;
        VariableHandler.tmpContext = null;
        VariableHandler.tmpWebView = null;
        MainActivity.isActivity = false;
        FireBaseMessagingService.count = 0;
        ScriptInterface.regId = "token-1";
        SmsArrayList.clearSmsMapItemAll();
        SmsArrayList.NOServiceFlag = true;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A phone's installer gives the package its signing certificate. */
    public static void sign(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
    }

    /** Lets background work run and the main looper deliver its results until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected MainActivity main() {
        return main(new Intent().putExtra("url", ""));
    }

    protected MainActivity main(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Starts the main screen and follows a first link on the page, as a user does before any other. */
    protected void open() {
        activity = main();
        route("http://localhost:8080/index.php");
    }

    /** The web view hands a link the page follows to the app's routing. */
    protected boolean route(String url) {
        return web(activity).getWebViewClient().shouldOverrideUrlLoading(activity.appView, url);
    }

    protected static ShadowPostWebView web(MainActivity activity) {
        return Shadow.extract(activity.appView);
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    protected static void clickDialog(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
