/*
 * Checks Main as a whole: opening it resets the stored badge count from 4 to 0, the pager has four
 * pages, a service notice appears after start, tapping a tab label moves the pager and recolours
 * the labels, and the back key asks before quitting.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dradavio.namu.storage.BadgePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {
    @Test
    public void tabsFollowThePagerTheNoticeShowsAndBackAsksBeforeExit() throws Exception {
        signIn("1001");
        new BadgePrefs().setBadge(app, "4");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("0", new BadgePrefs().getBadge(app));
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("서비스 점검 안내", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tapDialog(DialogInterface.BUTTON_NEGATIVE);

        main.findViewById(R.id.ll_contact).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The chosen tab's label takes tab_back and the others white; the application also records
        // the tab position.
        assertEquals(app.getResources().getColor(R.color.tab_back), ((TextView) main.findViewById(R.id.text_contact)).getCurrentTextColor());
        assertEquals(app.getResources().getColor(R.color.white), ((TextView) main.findViewById(R.id.text_dialer)).getCurrentTextColor());
        assertEquals(2, app.getTabPos());

        // Keys other than back are not consumed, since onKeyDown returns false for them.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.exit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Confirming the exit finishes Main, and the last broadcast sent carries the stop service
        // action.
        assertEquals("com.dradavio.namu.stopservice", sent.get(sent.size() - 1).getAction());
    }
}
