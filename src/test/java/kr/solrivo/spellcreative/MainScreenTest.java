/*
 * Robolectric tests of the main web screen after a first link has been followed. They cover which
 * links open other screens or system actions and which stay in the web view. Attachments are
 * downloaded to shared storage, then either opened or sent to a viewer's store page. Also covered
 * are the back key, page alert, confirm and file chooser dialogs, saving a long-pressed image, the
 * offline fallback page, and the script bridge's calls. The Google sign-in flow must post the
 * returned token to the page the request came from.
 */
package kr.solrivo.spellcreative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.plugin.lib.ScriptInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {

    @Test
    public void linksAreRoutedToTheirScreens() {
        open();
        // Each row holds a link, the expected intent action, then either the target class (when
        // the action is null) or the expected data string; null in both tail columns checks the
        // action alone.
        String[][] routes = {
                {"http://localhost:8080/setting_2.php", null, SettingActivity.class.getName()},
                {"http://localhost:8080/check/rfcheck.html", null, KeypadActivity.class.getName()},
                {"http://localhost:8080/check/rfcheck_mobile_sms.html", null, KeypadMobileSmsActivity.class.getName()},
                {"http://localhost:8080/move_setting.php", Settings.ACTION_APP_NOTIFICATION_SETTINGS, null},
                {"http://localhost:8080/startCamera.php", MediaStore.ACTION_VIDEO_CAPTURE, null},
                {"kakaolink://send?x=1", Intent.ACTION_VIEW, "market://details?id=com.kakao.talk"},
                {"tel:0212345678", Intent.ACTION_DIAL, "tel:0212345678"},
                {"sms:01012345678", Intent.ACTION_SENDTO, "smsto:01012345678"},
                {"http://example.org/page", Intent.ACTION_VIEW, "http://example.org/page"},
        };
        // Each route must start exactly one activity; nextActivity removes it, so rows never see
        // each other's intents.
        for (String[] r : routes) {
            route(r[0]);
            Intent next = nextActivity();
            assertEquals(r[0], r[1], next.getAction());
            if (r[1] == null) assertEquals(r[2], next.getComponent().getClassName());
            else if (r[2] != null) assertEquals(r[2], next.getDataString());
        }
        // Once the target package is installed, the same scheme link is opened directly instead of
        // going to the store page.
        PackageInfo kakao = new PackageInfo();
        kakao.packageName = "com.kakao.talk";
        shadowOf(app.getPackageManager()).installPackage(kakao);
        route("kakaolink://send?x=1");
        assertEquals("kakaolink://send?x=1", nextActivity().getDataString());

        // Service pages stay in the web view: route returns true, the URL is loaded and no
        // activity starts.
        assertTrue(route("http://localhost:8080/bbs/board.php?bo_table=notice"));
        assertEquals("http://localhost:8080/bbs/board.php?bo_table=notice", web(activity).getLastLoadedUrl());
        assertNull(nextActivity());
        route("http://localhost:8080/hotel.php");
        assertEquals("http://localhost:8080/hotel.php", web(activity).getLastLoadedUrl());
        assertNull(nextActivity());
        // The turn-off link asks for confirmation, and confirming closes the screen.
        assertTrue(route("http://localhost:8080/turn_off.php"));
        assertEquals("종료 하시겠습니까?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void attachmentsAreDownloadedAndOpenedInAViewer() throws Exception {
        // Clears the provider's static cache, so content URIs are built for this test's storage
        // directory.
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        server.reply("files/plan.pdf", "%PDF-1.4 plan");
        open();
        assertTrue(route("http://localhost:8080/files/plan.pdf"));
        // The download completes in the background, so the test waits until the viewer has been
        // started.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent viewer = nextActivity();
        // The file is shared through the app's provider under the download path and typed from its
        // pdf extension.
        assertEquals("content://kr.solrivo.spellcreative.fileprovider/download/plan.pdf", viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());
        assertEquals("%PDF-1.4 plan", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Download/plan.pdf").toPath())));

        // The hwp attachment shows a dialog offering to install a viewer, whose confirm button
        // opens that viewer's store page.
        server.reply("files/form.hwp", "hwp");
        route("http://localhost:8080/files/form.hwp");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("한글뷰어를 설치 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=kr.co.hancom.hancomviewer.androidmarket", nextActivity().getDataString());
    }

    @Test
    public void backKeyGoesBackOrOffersToExit() {
        open();
        ShadowPostWebView web = web(activity);
        // With history available, back on a post goes back one step, back on a board list loads
        // the site root, and back on the root offers to exit.
        web.setCanGoBack(true);
        activity.appView.loadUrl("http://localhost:8080/bbs/board.php?bo_table=notice&wr_id=3");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertEquals(1, web.getGoBackInvocations());
        activity.appView.loadUrl("http://localhost:8080/bbs/board.php?bo_table=notice");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("http://localhost:8080/", web.getLastLoadedUrl());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("종료 하시겠습니까?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // Without history, back on a post offers to exit straight away, and the screen stays open
        // until that is confirmed.
        web.setCanGoBack(false);
        activity.appView.loadUrl("http://localhost:8080/bbs/board.php?bo_table=notice&wr_id=3");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertEquals("종료 하시겠습니까?", dialogMessage());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageDialogsAndFileChooserAreAnswered() {
        open();
        boolean[] answers = new boolean[1];
        // Records the value passed when the page's alert is confirmed or cancelled.
        JsResult alert = new JsResult(r -> answers[0] = r.getResult());
        web(activity).getWebChromeClient().onJsAlert(activity.appView, "", "저장되었습니다.", alert);
        assertEquals("저장되었습니다.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answers[0]);
        JsResult confirm = new JsResult(r -> { });
        web(activity).getWebChromeClient().onJsConfirm(activity.appView, "", "삭제할까요?", confirm);
        assertEquals("삭제할까요?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels the page's confirm.
        assertTrue(shadowOf(confirm).wasCancelled());

        List<Uri[]> chosen = new ArrayList<>();
        ValueCallback<Uri[]> callback = chosen::add;
        web(activity).getWebChromeClient().onShowFileChooser(activity.appView, callback, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick must still answer the callback, with null, so the page can open the
        // chooser again.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));

        web(activity).getWebChromeClient().onShowFileChooser(activity.appView, callback, null);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // The second chooser asks for images, and the picked URI comes back as a one-element
        // array.
        assertEquals("image/*", request.intent.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen.get(1));
    }

    @Test
    public void longPressOnAnImageSavesItIntoDcim() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "DCIM").mkdirs();
        server.reply("data/photo.jpg", "jpeg bytes");
        open();
        // A long press on an image offers a download; menu item 1 saves the file into DCIM and
        // asks the media scanner to index it.
        web(activity).setHitTestResult(ShadowPostWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://localhost:8080/data/photo.jpg"));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        shadowOf(activity.appView).getOnCreateContextMenuListener().onCreateContextMenu(menu, activity.appView, null);
        assertEquals("파일을 다운 받으시겠습니까?", menu.getHeaderTitle());
        menu.performIdentifierAction(1, 0);
        await(() -> "파일 다운로드가 완료되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        assertEquals("jpeg bytes", new String(Files.readAllBytes(saved.toPath())));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(saved).equals(i.getData())));
    }

    @Test
    public void loadErrorShowsTheAlertAndTheBundledPage() throws Exception {
        open();
        // Code -2 is the web view's failed host lookup: the screen shows the connection alert and
        // the bundled status page, and declining keeps it open.
        web(activity).getWebViewClient().onReceivedError(activity.appView, -2, "fail", "http://localhost:8080/");
        assertEquals("데이터통신이 끊어졌습니다. 어플리케이션을 종료하시겠습니까?", dialogMessage());
        assertEquals("file:///android_asset/www/statusFail.html", web(activity).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("www/statusFail.html").readAllBytes(), "UTF-8").contains("서버에 연결할 수 없습니다."));
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pageReachesTheAppThroughTheBridge() {
        open();
        // The bridge is the object the screen registered under the name android.
        ScriptInterface bridge = (ScriptInterface) web(activity).getJavascriptInterface("android");
        assertEquals("token-1", bridge.getRegId());
        // Setting the save folder through the bridge changes the static value that uploads read
        // later.
        bridge.setSavedir("2026/notice");
        assertEquals("2026/notice", ScriptInterface.getSavedir());
        // setSmsPhone opens the SMS composer for the given number.
        bridge.setSmsPhone("01012345678");
        Intent sms = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:01012345678", sms.getDataString());
        // After the login details and a logout with 0, the user id stays stored and the keep-login
        // flag reads 0.
        bridge.setUserInfo("kim", "pw", "1", "1");
        bridge.setUserLogout("0");
        assertEquals("kim", app.getSharedPreferences("tkdsetting", 0).getString("userid", ""));
        assertEquals("0", app.getSharedPreferences("tkdsetting", 0).getString("keeploginflag", ""));
        // The bridge's direct calls reach the same actions as the matching links.
        bridge.move_setting();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextActivity().getAction());
        bridge.startCamera();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, nextActivity().getAction());
        bridge.endSpell();
        assertEquals("종료 하시겠습니까?", dialogMessage());
    }

    /**
     * Answers the pending sign-in request. A null id leaves the result empty; otherwise the id and
     * a token of idtok- plus the id (g1 gives idtok-g1) go into the sign-in preferences and the
     * extras.
     */
    private void signInAnswered(String id) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        Intent result = new Intent();
        if (id != null) {
            app.getSharedPreferences("google_sign_in", 0).edit().putString("id", id).putString("idToken", "idtok-" + id).commit();
            result.putExtra("id", id).putExtra("idToken", "idtok-" + id);
        }
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, result);
        // Lets the screen handle the result, including any POST, before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void googleSignInPostsToTheNamedPages() {
        open();
        ScriptInterface bridge = (ScriptInterface) web(activity).getJavascriptInterface("android");
        // An empty result posts back to the site root, while a signed-in account posts
        // sns_chk=google and its token to the Google login check page.
        bridge.googleSign();
        signInAnswered(null);
        assertEquals("http://localhost:8080/", web(activity).postedUrl);
        bridge.googleSign();
        signInAnswered("g1");
        assertEquals("http://localhost:8080/bbs/login_check_google.php", web(activity).postedUrl);
        assertEquals("sns_chk=google&google_token=idtok-g1", web(activity).postedData);
        // The login call posts the token alone.
        bridge.googleLogin();
        signInAnswered("g2");
        assertEquals("google_token=idtok-g2", web(activity).postedData);
        // The login-check link itself starts sign-in, and its result posts the account id to the
        // member confirm page.
        assertTrue(route("http://localhost:8080/bbs/googleLoginChk.php"));
        signInAnswered("g3");
        assertEquals("http://localhost:8080/bbs/member_confirm_google.php", web(activity).postedUrl);
        assertEquals("w=u&mb_id=g3", web(activity).postedData);
    }
}
