package kr.solrivo.spellcreative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.plugin.lib.HttpServiceTask;

import kr.solrivo.sms.SmsArrayList;
import kr.solrivo.sms.smsSend;
import kr.solrivo.sms.smsSendService;
import kr.solrivo.sms.smsSendServiceKeypad;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends AppTest {

    /**
     * Fields are split on "@": the test expects the name 홍길동, the number 01012345678, the message
     * text and 5 to be used, with 5 reported as "number".
     */
    private static final String REPLY = "OK@홍길동@SMS@1@01012345678@[학원] 홍길동 학생이 등원하였습니다.@1@5";

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    /**
     * A null msg leaves the extra out, as for smsSend, which takes its work from SmsArrayList
     * instead.
     */
    private <T extends Service> ServiceController<T> start(Class<T> service, String msg) {
        Intent intent = new Intent(app, service);
        if (msg != null) intent.putExtra("msg", msg);
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * Idling first lets inserts posted to the main thread run, and the count covers every insert
     * made so far in the test.
     */
    private int stored() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getContentResolver()).getInsertStatements().size();
    }

    /** Waits for the phone to take a text for the number, then gives the "sent" result as Android does. */
    private void textSent(String to, int resultCode) throws Exception {
        await(() -> sms().getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams text = sms().getLastSentTextMessageParams();
        // Clearing the recorded text makes the next await wait for a new send rather than see this
        // one again.
        sms().clearLastSentTextMessageParams();
        assertEquals(to, text.getDestinationAddress());
        assertEquals("[학원] 홍길동 학생이 등원하였습니다.", text.getText());
        // Sending the PendingIntent with a result code stands in for the radio's report, so the
        // service's receiver reads resultCode through getResultCode().
        text.getSentIntent().send(app, resultCode, null);
    }

    @Test
    public void keypadTextIsSentStoredAndReported() throws Exception {
        // The device's own line number is set before the service starts.
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01099998888");
        ServiceController<smsSendServiceKeypad> keypad = start(smsSendServiceKeypad.class, REPLY);
        textSent("01012345678", Activity.RESULT_OK);
        await(() -> server.raw("check/smsmsg_update.php") != null);
        assertEquals("name=홍길동&tel=01012345678&number=5", server.form("check/smsmsg_update.php"));
        assertEquals("[학원] 홍길동 학생이 등원하였습니다.",
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("body"));
        assertEquals(Uri.parse("content://sms"), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());

        // the next arrival reaches the running service: its text is stored once
        keypad.startCommand(0, 2);
        textSent("01012345678", Activity.RESULT_OK);
        assertEquals(2, stored());
    }

    @Test
    public void queuedTextIsToastedSentAndDroppedFromTheQueue() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01099998888");
        ServiceController<smsSendService> queued = start(smsSendService.class, REPLY);
        // The toast uses a custom layout, so its text is read from R.id.textview.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("홍길동님이 출석처리 되었습니다.", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textview)).getText());
        // The entry stays queued until the sent result comes back as RESULT_OK, and then the size
        // drops to 0.
        assertEquals(1, SmsArrayList.getSmsArrayList().size());
        textSent("01012345678", Activity.RESULT_OK);
        await(() -> server.raw("check/smsmsg_update.php") != null);
        assertEquals("name=홍길동&tel=01012345678&number=5", server.form("check/smsmsg_update.php"));
        assertEquals(0, SmsArrayList.getSmsArrayList().size());

        queued.startCommand(0, 2);
        textSent("01012345678", Activity.RESULT_OK);
        assertEquals(2, stored());
    }

    @Test
    public void withoutServiceTheQueueIsRetriedThroughSmsSend() throws Exception {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("01099998888");
        start(smsSendService.class, REPLY);
        // RESULT_ERROR_NO_SERVICE is expected to leave the entry queued and to ask for the smsSend
        // retry service.
        textSent("01012345678", SmsManager.RESULT_ERROR_NO_SERVICE);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(smsSend.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, SmsArrayList.getSmsArrayList().size());

        // Robolectric only records started services, so smsSend is started by hand to run the
        // retry.
        start(smsSend.class, null);
        textSent("01012345678", Activity.RESULT_OK);
        await(() -> SmsArrayList.getSmsArrayList().isEmpty() && server.raw("check/smsmsg_update.php") != null);
        assertEquals("name=홍길동&tel=01012345678&number=5", server.form("check/smsmsg_update.php"));
    }

    @Test
    public void smsSendListensOnceAndOutlivesAQueueEmptiedWhileItWaits() throws Exception {
        Intent sent = new Intent("SENT_SMS_ACTION");
        SmsArrayList.setSmsMap("홍길동", "01012345678", "5", "[학원] 홍길동 학생이 등원하였습니다.");
        // Background-thread exceptions are caught into crash[0], and the previous handler is
        // restored in finally so later tests are unaffected.
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            ServiceController<smsSend> retry = start(smsSend.class, null);
            // A second start must not register a second receiver, so exactly one listens for
            // SENT_SMS_ACTION.
            retry.startCommand(0, 2);
            assertEquals(1, shadowOf(app).getReceiversForIntent(sent).size());
            // The queue is emptied while the service waits; the 7.5-second sleep lets its delayed
            // work run against the empty queue, and no crash is expected.
            SmsArrayList.clearSmsMapItem("5");
            Thread.sleep(7500);
            assertNull(crash[0]);
            // Destroying the service must unregister its receiver, leaving none.
            retry.destroy();
            assertEquals(0, shadowOf(app).getReceiversForIntent(sent).size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void smsListIsStoredInSqlite() {
        // print_List_Save_Data is expected to fill smschil_dblist with child names, so the list is
        // cleared first to hold only this test's rows.
        VariableHandler.smschil_dblist.clear();
        DBManager db = new DBManager(app, "sms.db", null, 1);
        db.createTable();
        db.insert("insert into DATA_LIST_1 (childName, phoneNumber, SmshisNum) values ('홍길동', '01012345678', '5');");
        db.insert("insert into DATA_LIST_1 (childName, phoneNumber, SmshisNum) values ('김영희', '01022223333', '6');");
        db.update("update DATA_LIST_1 set phoneNumber = '01044445555' where _id = 2;");
        assertEquals("01012345678", db.select_Phone_Data(1));
        assertEquals("홍길동", db.select_Chrild_Data(1));
        assertEquals("01044445555", db.select_phone_Data(2));
        assertEquals("김영희", db.select_chrid_Data(2));
        assertEquals("6", db.select_smshis_Data(2));
        // get_count returns the row count as a String.
        assertEquals("2", db.get_count());
        assertTrue(db.print_List_Save_Data().startsWith("1 : childName = 홍길동, phoneNumber = 01012345678, SmshisNum = 5\n2 : "));
        assertEquals("[홍길동, 김영희]", VariableHandler.smschil_dblist.toString());
        db.delete("delete from DATA_LIST_1 where _id = 1;");
        assertEquals(1, db.get_index());
        // After row 1 is deleted, get_index is 1 and a select for the deleted id returns "".
        assertEquals("", db.select_Phone_Data(1));
    }

    @Test
    public void deviceRegistrationPostsItsFieldsAndReadsTheReply() throws Exception {
        server.reply("member/regist.php", "{\"result\":\"OK\"}");
        HttpServiceTask task = new HttpServiceTask();
        // Arguments after the URL go out as email, phone, macaddr, reg_id and url, in that order.
        task.execute("http://localhost:8080/member/regist.php", "kim@example.org", "01012345678", "02:00:00:00:00:00", "token-1", "index.php");
        await(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals("{\"result\":\"OK\"}", task.get());
        assertEquals("email=kim@example.org&phone=01012345678&macaddr=02:00:00:00:00:00&reg_id=token-1&url=index.php", server.form("member/regist.php"));
    }
}
