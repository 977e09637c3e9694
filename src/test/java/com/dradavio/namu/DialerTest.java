/*
 * Drives the dial pad page of Main under Robolectric: cursor-aware digit entry, the contact lookup
 * for typed digits, recall of the last dialled number, the service codes that switch debug
 * logging, and the favourite and message buttons. Each test signs in an account, opens Main,
 * presses its buttons and then checks the number field, the labels or the next started activity.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.debug.Debug;
import com.dradavio.debug.LogReader;
import com.dradavio.namu.dialer.Favorite;
import com.dradavio.namu.dialer.SmsList;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DialerTest extends AppTestBase {
    /**
     * Reads the number field as plain text; every entry assertion in this class compares against
     * it.
     */
    String entry(Main main) {
        return ((EditText) main.findViewById(R.id.et_destno)).getText().toString();
    }

    @Test
    public void keypadEntersAtTheCursorAndShowsTheMatchingContact() throws Exception {
        PhoneContacts contacts = PhoneContacts.install(new String[]{"1", "홍길동", "010-1234-5678"}, new String[]{"2", "김철수", "010-9999-0000"});
        signIn("1001");
        Main main = openMain();
        // Opening the dialer must leave no cursor from the fake contacts provider open; the
        // provider counts every cursor it hands out.
        assertEquals(0, contacts.openCursors());
        for (int id : new int[]{R.id.btn_pad_1, R.id.btn_pad_3, R.id.btn_pad_4}) main.findViewById(id).performClick();
        ((EditText) main.findViewById(R.id.et_destno)).setSelection(1);
        // Digits go in at the cursor, not at the end: 1, 3 and 4 give 134, the cursor is set after
        // the first digit, and 2 then makes it 1234.
        main.findViewById(R.id.btn_pad_2).performClick();
        assertEquals("1234", entry(main));
        assertEquals("홍길동", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        // The matching contact's stored 010-1234-5678 is shown without dashes.
        assertEquals("01012345678", ((TextView) main.findViewById(R.id.tv_phone)).getText().toString());
        // Back deletes the digit before the cursor, which now sits after the inserted 2, so 1234
        // becomes 134; a long press then clears the whole entry.
        main.findViewById(R.id.btn_dialpad_back).performClick();
        assertEquals("134", entry(main));
        main.findViewById(R.id.btn_dialpad_back).performLongClick();
        assertEquals("", entry(main));
        assertEquals("Wi-Fi", ((TextView) main.findViewById(R.id.tv_conn)).getText().toString());
    }

    @Test
    public void emptyEntryFillsInTheLastDialledNumber() throws Exception {
        signIn("1001");
        // Stores a dialled entry in international form before Main opens, so the empty-entry press
        // below has a number to recall.
        new com.dradavio.namu.func.CommonUtils().saveCallLog(Robolectric.buildActivity(Main.class).get(), "s", "821055550000");
        Main main = openMain();
        main.findViewById(R.id.btn_call).performClick();
        // With an empty entry the call button fills in the last number in domestic form:
        // 821055550000 becomes 01055550000.
        waitFor(() -> entry(main).equals("01055550000"));
    }

    @Test
    public void serviceCodesToggleDebugModeAndTheDebugScreenShowsTheLog() throws Exception {
        signIn("1001");
        startCallService();
        Main main = openMain();
        dial(main, "**0706##");
        // The same code toggles debug mode, so this first use turns it on and the second use
        // further down turns it off.
        waitFor(() -> prefs.isDebugMode(app));
        main.findViewById(R.id.btn_pad_0).performClick();
        main.findViewById(R.id.btn_pad_1).performClick();
        // With debug on, dialling 01 starts another activity; the call screen is then built and
        // its end button pressed before the log is read.
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Robolectric.buildActivity(com.dradavio.namu.service.Calling.class).setup().get().findViewById(R.id.btn_call_end).performClick();
        dial(main, "**0707##");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null
                && Debug.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()));
        Debug debug = Robolectric.buildActivity(Debug.class).setup().get();
        ListView list = debug.findViewById(R.id.list);
        int dialled = -1, called = -1;
        // called keeps the first session id row because of the called < 0 check, while dialled is
        // overwritten and ends on the last dialler row, which must come after it.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String line = ((com.dradavio.debug.LogEntry) list.getAdapter().getItem(i)).getMessage();
            if (line.startsWith("Dialer.java : ")) dialled = i;
            if (line.startsWith("Application : session Id") && called < 0) called = i;
        }
        assertTrue(called >= 0 && dialled > called);

        dial(main, "**0706##");
        waitFor(() -> !prefs.isDebugMode(app));
        int rows = new LogReader().readLogs(app).size();
        // With debug off, logDebug must add no row, so the row count read before and after stays
        // equal.
        new com.dradavio.namu.func.CommonUtils().logDebug("Test", "not written");
        assertEquals(rows, new LogReader().readLogs(app).size());
    }

    void dial(Main main, String code) {
        ((EditText) main.findViewById(R.id.et_destno)).setText(code);
        main.findViewById(R.id.btn_call).performClick();
    }

    @Test
    public void buttonsOpenFavouritesAndMessages() throws Exception {
        signIn("1001");
        Main main = openMain();
        main.findViewById(R.id.btn_fav).performClick();
        assertEquals(Favorite.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The back button opens the message list, not a previous screen.
        main.findViewById(R.id.btn_back).performClick();
        assertEquals(SmsList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
