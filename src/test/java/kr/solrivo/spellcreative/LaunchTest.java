/*
 * Robolectric tests of app start-up. The splash screen fetches the push token, then either hands
 * over to the main screen or stops when offline or in airplane mode. The main screen's first POST
 * carries the token, and it requests permissions, resets the cache, clears the badge and registers
 * the script bridge. Also tested are deep links into a board post and the update prompt when the
 * service publishes a different version.
 */
package kr.solrivo.spellcreative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.fcm.FireBaseMessagingService;
import com.plugin.lib.ScriptInterface;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends AppTest {

    /**
     * Clearing the active network makes the app's connectivity check report no connection.
     */
    private void noNetwork() {
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void splashGetsTheTokenAndOpensTheMainScreen() throws Exception {
        // Starts empty, so the assertion below proves the splash filled it in.
        ScriptInterface.regId = "";
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertFalse(ScriptInterface.regId.isEmpty());
        // Waits for the splash to finish before checking which screen it started.
        await(splash::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashStopsInAirplaneModeOrWithoutNetwork() {
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("비행기 모드에서는 이용 불가능합니다.", dialogMessage());
        // In airplane mode even the negative button closes the splash.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());

        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        noNetwork();
        splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals("데이터통신이 끊어졌습니다. 어플리케이션을 종료하시겠습니까?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(splash.isFinishing());
        // Neither offline case starts the main screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mainScreenPostsTheTokenClearsTheBadgeAndRegistersTheBridge() throws Exception {
        // A pending count of 3 must be broadcast as 0 once the main screen opens.
        FireBaseMessagingService.count = 3;
        // Camera is denied, so the main screen has a permission to request.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With a stored versioncode of 0.9, the screen clears the web view cache and stores 1.0.
        app.getSharedPreferences("cache", 0).edit().putString("versioncode", "0.9").commit();
        MainActivity activity = main();
        assertEquals("http://localhost:8080/", web(activity).postedUrl);
        assertEquals("google_token=token-1", web(activity).postedData);
        assertTrue(web(activity).getJavascriptInterface("android") instanceof ScriptInterface);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        assertTrue(web(activity).wasClearCacheCalled());
        assertEquals("1.0", app.getSharedPreferences("cache", 0).getString("versioncode", ""));
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().equals("android.intent.action.BADGE_COUNT_UPDATE")).findFirst().get();
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(SplashScreen.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }

    @Test
    public void mainScreenOpensALinkedBoardPostOrStopsWithoutNetwork() {
        // The deep link loads the board page with the same two query values and skips the token
        // POST.
        ActivityController<MainActivity> linked = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("academy://open?bo_table=notice&wr_id=7"))).setup();
        MainActivity activity = linked.get();
        assertEquals("http://localhost:8080/bbs/board.php?bo_table=notice&wr_id=7", web(activity).getLastLoadedUrl());
        assertNull(web(activity).postedUrl);
        // back from the camera or a picker, the page the user went on to stays
        activity.appView.loadUrl("http://localhost:8080/bbs/board.php?bo_table=free");
        // Pausing and resuming must not reload the linked post over the page loaded since then.
        linked.pause().resume();
        assertEquals("http://localhost:8080/bbs/board.php?bo_table=free", web(activity).getLastLoadedUrl());

        noNetwork();
        activity = main();
        assertEquals("네트워크 연결 상태를 확인하세요!", dialogMessage());
        assertNull(web(activity).postedUrl);
    }

    @Test
    public void updateIsOfferedOnlyWhenThePublishedVersionDiffers() throws Exception {
        // With the server's default reply no dialog must appear; after the request arrives, the
        // sleep and idle give the check thread time to post one if it would.
        main();
        await(() -> server.raw("app_version.php") != null);
        Thread.sleep(200);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(dialogMessage());

        // A published 1.1 differs from the installed version, so the prompt appears, and its
        // confirm button opens this package's store page.
        server.reply("app_version.php", "1.1");
        MainActivity activity = main();
        await(() -> dialogMessage() != null);
        assertEquals("새 버전이 있습니다. 업데이트 하시겠습니까?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.solrivo.spellcreative", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
