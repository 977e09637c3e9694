/*
 * Drives the SMS screens through Robolectric against the server and database that AppTestBase sets
 * up. compose opens SendSms with a name and number in its intent, types the text and taps send.
 * The tests then read the toast, the server log, the account balance and the local message table.
 * Other tests carry the contact picker's result back into SendSms. They also check that SmsList
 * shows stored messages newest first, deletes them together and opens a new SendSms.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.namu.dialer.SmsList;
import com.dradavio.namu.sms.SendSms;
import com.dradavio.namu.sms.SendSmsSelect;
import com.dradavio.namu.storage.StationDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SmsTest extends AppTestBase {
    /**
     * Each call builds a fresh SendSms, so a test can send several messages in a row. The activity
     * is returned so the caller can wait for it to finish after a successful send.
     */
    SendSms compose(String name, String phone, String text) {
        SendSms sms = Robolectric.buildActivity(SendSms.class, new Intent(app, SendSms.class)
                .putExtra("name", name).putExtra("phone", phone)).setup().get();
        ((EditText) sms.findViewById(R.id.et_content)).setText(text);
        sms.findViewById(R.id.btn_send).performClick();
        return sms;
    }

    @Test
    public void sendChecksTheNumberTheTextAndItsLength() {
        signIn("1001");
        // The number is checked before the text: "hi" is present, yet the empty-number message is
        // shown.
        compose("", "", "hi");
        assertEquals(app.getString(R.string.sms_empty_number), ShadowToast.getTextOfLatestToast());
        compose("", "01055550000", "");
        assertEquals(app.getString(R.string.sms_empty_content), ShadowToast.getTextOfLatestToast());
        // These 41 Hangul characters are reported as a length of 82 against the limit of 80, so
        // the send is refused.
        compose("", "01055550000", "가나다라마바사아자차카타파하가나다라마바사아자차카타파하가나다라마바사아자차카타파");
        assertEquals("문자 길이는 (82/80)", ShadowToast.getTextOfLatestToast());
        // None of the three refused sends reached the server.
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void plainAndKoreanTextsAreSentAndStored() throws Exception {
        signIn("1001");
        SendSms plain = compose("홍길동", "010-5555-0000", "Hello");
        // Waiting for isFinishing lets the send complete before the toast and the server log are
        // read.
        waitFor(plain::isFinishing);
        assertEquals("전송 성공!", ShadowToast.getTextOfLatestToast());
        SendSms korean = compose("", "01066660000", "안녕 하세요");
        waitFor(korean::isFinishing);
        // The dashed number 010-5555-0000 reaches the server as 821055550000: the dashes are
        // dropped and the leading 0 becomes 82. Plain ASCII text goes unchanged with unionoff=0.
        assertTrue(server.log.get(0), server.log.get(0).endsWith("to 821055550000 unionoff=0 text=Hello"));
        // Text containing Hangul goes with unionoff=1 and as the hex string shown, not as the raw
        // characters.
        assertTrue(server.log.get(1), server.log.get(1).endsWith("to 821066660000 unionoff=1 text=C548B1550020D558C138C694"));
        assertEquals(24.9, server.accounts.get("1001").balance, 0.001);

        StationDbHelper.DatabaseHelper helper = new StationDbHelper.DatabaseHelper(app);
        SQLiteDatabase db = helper.getReadableDatabase();
        // loadNames lists the newest message first. A recipient sent with an empty name is stored
        // under its number.
        assertEquals("01066660000", new StationDbHelper().loadNames(db).get(0));
        assertEquals("홍길동", new StationDbHelper().loadNames(db).get(1));
        helper.close();
    }

    @Test
    public void lowBalanceIsRefused() throws Exception {
        signIn("1001");
        // With the balance cut to 0.01 the server refuses the send. The refusal arrives as a toast
        // after the request, hence the wait.
        server.accounts.get("1001").balance = 0.01;
        compose("", "01055550000", "Hello");
        waitFor(() -> "잔액이 부족합니다.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void recipientIsPickedFromTheContacts() {
        // Two rows share contact id 1, so they form one contact with two numbers, and the list
        // below holds two contacts.
        PhoneContacts contacts = PhoneContacts.install(new String[]{"1", "홍길동", "010-1234-5678"}, new String[]{"1", "홍길동", "02-555-1234"},
                new String[]{"2", "김철수", "010-9999-0000"});
        SendSms sms = Robolectric.buildActivity(SendSms.class).setup().get();
        sms.findViewById(R.id.btn_person).performClick();
        Intent pick = shadowOf(sms).getNextStartedActivityForResult().intent;
        SendSmsSelect select = Robolectric.buildActivity(SendSmsSelect.class, pick).setup().get();
        ListView list = select.getListView();
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) select.findViewById(R.id.et_search)).setText("ㅎ");
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) select.findViewById(R.id.et_search)).setText("");
        ((EditText) select.findViewById(R.id.et_search)).setText("ㅎ");
        assertEquals(1, contacts.openCursors());
        // Selecting the contact puts its second number in tv_phone_2, and btn_msg2 returns that
        // number and finishes the picker.
        shadowOf(list).performItemClick(0);
        assertEquals("02-555-1234", ((TextView) select.findViewById(R.id.tv_phone_2)).getText().toString());
        select.findViewById(R.id.btn_msg2).performClick();
        assertTrue(select.isFinishing());
        // The picker's result intent is handed to SendSms by hand, and SendSms fills the name and
        // destination fields from it.
        shadowOf(sms).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("홍길동", ((EditText) sms.findViewById(R.id.et_name)).getText().toString());
        assertEquals("02-555-1234", ((EditText) sms.findViewById(R.id.et_dest)).getText().toString());
    }

    @Test
    public void sentMessagesAreListedAndDeletedTogether() {
        StationDbHelper.DatabaseHelper helper = new StationDbHelper.DatabaseHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The first message stores a real name and the second stores the number as its name, so
        // both row formats are covered.
        new StationDbHelper().insertMessage(db, "홍길동", "01012345678", "first");
        new StationDbHelper().insertMessage(db, "01055550000", "01055550000", "second");
        helper.close();
        SmsList list = Robolectric.buildActivity(SmsList.class).setup().get();
        ListView view = list.getListView();
        assertEquals(2, view.getAdapter().getCount());
        // Rows are built straight from the adapter, and index 0 is the later insert.
        View newest = view.getAdapter().getView(0, null, new FrameLayout(list));
        assertEquals("TO : 01055550000", ((TextView) newest.findViewById(R.id.tv_dest)).getText().toString());
        View older = view.getAdapter().getView(1, null, new FrameLayout(list));
        // A row whose name differs from its number shows the name in parentheses. The newer row,
        // whose name equals its number, shows the number alone.
        assertEquals("TO : 01012345678(홍길동)", ((TextView) older.findViewById(R.id.tv_dest)).getText().toString());
        // The first option menu item deletes both stored messages at once, leaving the adapter
        // empty.
        shadowOf(list).clickMenuItem(0);
        assertEquals(0, view.getAdapter().getCount());
        // The new-message button starts SendSms.
        list.findViewById(R.id.btn_newmsg).performClick();
        assertEquals(SendSms.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
