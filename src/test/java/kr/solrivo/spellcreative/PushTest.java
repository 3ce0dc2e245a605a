/*
 * Drives the app's push handling under Robolectric and checks what each push leads to: a started
 * screen, a notification, a badge broadcast or a script call in the web view. push() hands the
 * messaging service an event whose title carries a relative page path and whose message carries
 * the text, as the first start command. The outcome depends on state the tests set beforehand:
 * push_onoff in the "tkdsetting" preferences, the static MainActivity.isActivity flag and the page
 * last finished in the web view. FireBaseMessagingService.count is read as the number of
 * notifications shown.
 */
package kr.solrivo.spellcreative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.fcm.FireBaseMessagingService;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /**
     * startCommand(0, 1) delivers the intent as start id 1 with no flags, which makes the service
     * handle it as one received message.
     */
    private void push(String title, String message) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "academy").putExtra("title", title).putExtra("message", message);
        Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    @Test
    public void pushIsDroppedShownOrOpenedByTheAppState() {
        // commit() writes the preference synchronously, so the service reads "0" here; with push
        // off the message is expected to start nothing and post no notification.
        app.getSharedPreferences("tkdsetting", 0).edit().putString("push_onoff", "0").commit();
        push("bbs/board.php?bo_table=notice", "공지");
        assertNull(nextActivity());
        assertEquals(0, shadowOf(notifications()).size());

        app.getSharedPreferences("tkdsetting", 0).edit().putString("push_onoff", "1").commit();
        push("bbs/board.php?bo_table=notice", "공지");
        // With push on and the main screen not flagged as active, the alert screen is expected to
        // start, with the message in "msg" and the page path in "url".
        Intent alim = nextActivity();
        assertEquals(AlimActivity.class.getName(), alim.getComponent().getClassName());
        assertEquals("공지", alim.getStringExtra("msg"));
        assertEquals("bbs/board.php?bo_table=notice", alim.getStringExtra("url"));

        // The static flag set to true switches the same push from opening a screen to posting a
        // notification, and count becomes 1.
        MainActivity.isActivity = true;
        push("bbs/board.php?bo_table=notice", "새 공지");
        Notification shown = shadowOf(notifications()).getNotification(0);
        assertEquals("새 공지", shadowOf(shown).getContentText());
        assertEquals(1, FireBaseMessagingService.count);
        assertNull(nextActivity());
    }

    @Test
    public void refreshPushReloadsTheChatRoomThatIsOpen() {
        open();
        // Finishing the room page with room_uid=5 marks that room as the open one, so a push for
        // the same path carrying the refresh text is expected to reload the list and post nothing.
        web(activity).getWebViewClient().onPageFinished(activity.appView, "http://localhost:8080/talk/room.php?room_uid=5");
        push("talk/room.php?room_uid=5", "대화내용새로고침");
        // Idling the main looper runs work the service posted to the UI thread before the last
        // loaded URL is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:reloadList();", web(activity).getLastLoadedUrl());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void alertScreenShowsTheMessageAndOpensTheApp() throws Exception {
        // The message is percent-encoded in EUC-KR, and the screen is expected to show it decoded.
        Intent intent = new Intent(app, AlimActivity.class).putExtra("msg", URLEncoder.encode("내일은 휴원입니다", "EUC-KR")).putExtra("url", "bbs/board.php?bo_table=notice");
        Activity alim = Robolectric.buildActivity(AlimActivity.class, intent).setup().get();
        assertEquals("내일은 휴원입니다", ((TextView) alim.findViewById(R.id.msgView)).getText().toString());
        // The shown time must match yyyy-MM-dd HH:mm, for example "2024-03-05 09:07".
        assertTrue(((TextView) alim.findViewById(R.id.msgTime)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("새로운 알림이 있습니다.", shadowOf(shadowOf(notifications()).getNotification(0)).getContentText());
        assertEquals(1, FireBaseMessagingService.count);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())));

        // the notification's tap shows the same message again, neither stored nor notified twice
        Intent tapped = shadowOf(shadowOf(notifications()).getNotification(0).contentIntent).getSavedIntent();
        Activity again = Robolectric.buildActivity(AlimActivity.class, tapped).setup().get();
        assertEquals("내일은 휴원입니다", ((TextView) again.findViewById(R.id.msgView)).getText().toString());
        // One insert statement across both openings means the message was stored only on the first
        // opening.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(1, FireBaseMessagingService.count);

        // VariableHandler.tmpActivity holds an older screen, which the view button is expected to
        // finish along with the alert, while it opens MainActivity at the stored url and clears
        // the notification.
        Activity old = Robolectric.buildActivity(Activity.class).setup().get();
        VariableHandler.tmpActivity = old;
        alim.findViewById(R.id.btn_view).performClick();
        Intent opened = shadowOf(alim).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bbs/board.php?bo_table=notice", opened.getStringExtra("url"));
        assertTrue(old.isFinishing());
        assertTrue(alim.isFinishing());
        assertEquals(0, shadowOf(notifications()).size());

        // The close button only finishes the alert and starts nothing.
        alim = Robolectric.buildActivity(AlimActivity.class, intent).setup().get();
        alim.findViewById(R.id.btn_close).performClick();
        assertTrue(alim.isFinishing());
        assertNull(shadowOf(alim).getNextStartedActivity());
    }
}
