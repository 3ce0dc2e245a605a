/*
 * Robolectric tests for the attendance keypads and the settings screen. They type digits, post the
 * number to the check page on the test server, and check the dialog text each server reply turns
 * into. They also check that settings switches are saved in preferences and which keys close the
 * screen. The SMS keypad case also checks that an arrival reply starts the SMS sending service
 * with the whole reply text.
 */
package kr.solrivo.spellcreative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import kr.solrivo.sms.smsSendServiceKeypad;

import org.junit.Test;
import org.robolectric.Robolectric;

public class KeypadTest extends AppTest {

    /**
     * The number field returns to this text after each OK, which the tests use as the sign that a
     * reply has been handled.
     */
    private static final String PROMPT = "번호를 입력하세요";
    /**
     * Indexed by digit value, so '7' - '0' = 7 picks btn7.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    /** Types the number, presses OK and waits for the reply; returns the dialog it shows, if any. */
    private String check(Activity keypad, String number) throws Exception {
        // Only the characters 0 to 9 are valid here; any other character indexes outside the
        // array.
        for (char digit : number.toCharArray()) keypad.findViewById(DIGITS[digit - '0']).performClick();
        TextView num = keypad.findViewById(R.id.num);
        assertEquals(number, num.getText().toString());
        keypad.findViewById(R.id.btnok).performClick();
        // Waits until the field shows the prompt again, marking the reply as processed.
        await(() -> num.getText().toString().equals(PROMPT));
        String message = dialogMessage();
        // Dismissing the dialog here keeps the next call's dialogMessage from finding this one.
        if (message != null) clickDialog(DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void settingsKeepTheSwitchesAndLetOtherKeysThrough() {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        CheckBox push = settings.findViewById(R.id.push_onoff);
        assertTrue(push.isChecked());
        push.performClick();
        ((CheckBox) settings.findViewById(R.id.vibration_onoff)).performClick();
        assertEquals("0", app.getSharedPreferences("tkdsetting", 0).getString("push_onoff", ""));
        assertEquals("0", app.getSharedPreferences("tkdsetting", 0).getString("vibration_onoff", ""));
        // A fresh screen reading the saved 0 starts unchecked, which shows the switch state
        // persists.
        assertFalse(Robolectric.buildActivity(SettingActivity.class).setup().get().<CheckBox>findViewById(R.id.push_onoff).isChecked());

        // Keys other than back return false, so the system keeps handling them and the screen
        // stays open.
        assertFalse(settings.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(settings.isFinishing());
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(settings.isFinishing());
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.push_close_btn).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void keypadPostsTheNumberAndShowsEachReply() throws Exception {
        Activity keypad = Robolectric.buildActivity(KeypadActivity.class).setup().get();
        server.reply("check/rfcheck_mobile_ok.php", "OK@홍길동");
        assertEquals("홍길동님이 출석처리 되었습니다.", check(keypad, "1234"));
        assertEquals("numbert=1234", server.form("check/rfcheck_mobile_ok.php"));
        server.reply("check/rfcheck_mobile_ok.php", "REOK");
        assertEquals("이미 출석체크된 회원입니다.", check(keypad, "1234"));
        server.reply("check/rfcheck_mobile_ok.php", "checkWait");
        assertEquals("출석후 10분 경과후 귀가처리됩니다.\n\n10분 경과후 이용해 주세요.", check(keypad, "1234"));
        server.reply("check/rfcheck_mobile_ok.php", "checkUnknown");
        assertEquals("출석번호를 확인 바랍니다.", check(keypad, "99"));

        // Typing 5 and then deleting it leaves the number empty; OK then shows the prompt as a
        // dialog instead of posting.
        keypad.findViewById(R.id.btn5).performClick();
        keypad.findViewById(R.id.btndel).performClick();
        keypad.findViewById(R.id.btnok).performClick();
        assertEquals(PROMPT, dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);

        // With the server stopped the request fails, no reply dialog appears and check returns
        // null.
        server.stop();
        assertNull(check(keypad, "1234"));
        keypad.findViewById(R.id.btnx).performClick();
        assertTrue(keypad.isFinishing());
    }

    @Test
    public void smsKeypadTellsArrivalAndDepartureAndHandsTheTextOn() throws Exception {
        Activity keypad = Robolectric.buildActivity(KeypadMobileSmsActivity.class).setup().get();
        // The test relies only on this whole @-separated string reaching the service unchanged in
        // the msg extra.
        String arrival = "OK@홍길동@SMS@1@01012345678@[학원] 홍길동 학생이 등원하였습니다.@1@5";
        server.reply("check/smsmsg_keypad_ok.php", arrival);
        assertEquals("홍길동님이 출석처리 되었습니다.", check(keypad, "1234"));
        assertEquals("numbert=1234", server.form("check/smsmsg_keypad_ok.php"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(smsSendServiceKeypad.class.getName(), service.getComponent().getClassName());
        assertEquals(arrival, service.getStringExtra("msg"));

        // This second reply is reported as a departure rather than an arrival.
        server.reply("check/smsmsg_keypad_ok.php", "OK@홍길동@APP@0@01012345678@하원@0@0");
        assertEquals("홍길동님이 귀가처리 되었습니다.", check(keypad, "1234"));
        // A phone field of null asks for the SMS-on-arrival option to be ticked, and no service
        // starts.
        server.reply("check/smsmsg_keypad_ok.php", "OK@김영희@SMS@1@null@등원@1@0");
        assertEquals("김영희님의 「출석시 SMS발송여부」를 체크해주세요.", check(keypad, "2345"));
        assertNull(shadowOf(app).getNextStartedService());

        server.stop();
        assertNull(check(keypad, "1234"));
    }
}
