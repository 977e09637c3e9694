/*
 * Covers the list screens: the history and contact pages inside Main, the contact detail screen
 * and the favourites screen. The static helpers are also used by other test classes: fragment
 * finds a pager page, lineStatus hands a status string to a screen's handler, row renders one
 * adapter row on its own and contextItem sends a context menu choice as if picked after a long
 * press. Each test first builds its data (call logs, fake provider rows or favourite database
 * rows), opens the screen, then acts on rows and checks both the list and the store behind it.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dradavio.namu.contact.ContactDetail;
import com.dradavio.namu.contact.ContactListFragment;
import com.dradavio.namu.history.HistoryFragment;
import com.dradavio.namu.dialer.Favorite;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.sms.SendSms;
import com.dradavio.namu.storage.FavoriteDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

public class ListsTest extends AppTestBase {
    /**
     * Opens Main and moves the pager to the given page; in these tests 1 is the history page and 2
     * the contacts page.
     */
    Main openTab(int tab) throws Exception {
        Main main = openMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(tab);
        waitFor(() -> true);
        return main;
    }

    static <T> T fragment(Main main, Class<T> type) {
        // Returns the first attached fragment of the type, or null when none is attached.
        for (Object f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /** The server's line status as the screen's status thread hands it on. */
    static void lineStatus(Object screen, String field, String status) {
        // The handler is read from a field by name, so renaming that field in the screen breaks
        // every test that passes the name.
        android.os.Handler handler = ReflectionHelpers.getField(screen, field);
        handler.sendMessage(android.os.Message.obtain(handler, 0, status));
        // The message carries what 0 and the status as its object; idling the main looper runs its
        // handling before this returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View row(ListView list, int position) {
        // Asks the adapter for a fresh view with no recycled view, so the row reflects the
        // adapter's current data though the list is never laid out; the FrameLayout only serves as
        // parent.
        return list.getAdapter().getView(position, null, new FrameLayout(list.getContext()));
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A long press on a row and a tap on a context menu item, as the user does it. */
    static void contextItem(Activity activity, View list, int position, int itemId) {
        // Both the position and the row id passed in the menu info are the position.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        // The proxy answers only the item id, the menu info and group 0; every other method
        // returns null.
        MenuItem item = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                (proxy, method, args) -> method.getName().equals("getItemId") ? itemId
                        : method.getName().equals("getMenuInfo") ? info : method.getName().equals("getGroupId") ? 0 : null);
        // Dispatching with the context menu feature id reaches the activity's context item
        // handling, the same path a real menu tap takes.
        activity.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, item);
    }

    @Test
    public void historyShowsNewestFirstDeletesAndCallsFromARow() throws Exception {
        signIn("1002");
        // A caller id is set before the call service starts; calls later in this test are checked
        // through the SIP stub's last callee.
        prefs.setCid(app, "01012345678");
        startCallService();
        Activity any = Robolectric.buildActivity(Main.class).get();
        CommonUtils utils = new CommonUtils();
        // Two entries are stored, the r one first; the list must show the later m one on top.
        utils.saveCallLog(any, "r", "821011112222");
        utils.saveCallLog(any, "m", "821033334444");
        Main main = openTab(1);
        ListView list = main.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        // Hands the history page an OK line status before its rows are inspected.
        lineStatus(fragment(main, HistoryFragment.class), "statusHandler", "OK");
        // Stored as 821033334444, the number is shown in domestic form.
        assertEquals("01033334444", text(row(list, 0), R.id.tv_phone));
        org.junit.Assert.assertNotNull(row(list, 0).findViewById(R.id.iv_whatkind).getBackground());
        // Item id 0 on row 0 deletes that entry, leaving only the older one.
        contextItem(main, list, 0, 0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("01011112222", text(row(list, 0), R.id.tv_phone));

        row(list, 0).findViewById(R.id.btn_call).performClick();
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // The callee is the signed-in account 1002 followed by the number in international form,
        // 821011112222.
        assertEquals("1002821011112222", AppService.sipSdk.getLastCallee());
        // The call made from the row adds an s entry alongside the remaining r entry.
        assertEquals("sr", historyKinds());
    }

    @Test
    public void contactsAreGroupedSearchedByInitialsAndOpenTheDetail() throws Exception {
        // Four phone rows belong to three contacts; contact 1 has two numbers, so the list shows
        // three rows.
        PhoneContacts contacts = PhoneContacts.install(new String[]{"1", "홍길동", "010-1234-5678"},
                new String[]{"1", "홍길동", "02-555-1234"}, new String[]{"2", "김철수", "010-9999-0000"},
                new String[]{"3", "Office 2", "02-2222-3333"});
        signIn("1001");
        Main main = openTab(2);
        ListView list = main.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) main.findViewById(R.id.et_search)).setText("ㅎㄱ");
        // Initials search: ㅎㄱ leaves only the first contact.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("홍길동", text(row(list, 0), R.id.tv_name));
        ((EditText) main.findViewById(R.id.et_search)).setText("9999");
        // Digits match phone numbers: 9999 appears only in the second contact's number.
        assertEquals("김철수", text(row(list, 0), R.id.tv_name));
        ((EditText) main.findViewById(R.id.et_search)).setText("2");
        // 2 matches the name Office 2 and both numbers of contact 1, while 010-9999-0000 has no 2,
        // so two rows remain.
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) main.findViewById(R.id.et_search)).setText("");
        // Once the searches are done, exactly one handed cursor may still be open.
        assertEquals(1, contacts.openCursors());
        fragment(main, ContactListFragment.class).onPause();
        fragment(main, ContactListFragment.class).onResume();
        // After a pause and resume, one text change must make exactly one new provider query.
        int handed = contacts.handed();
        ((EditText) main.findViewById(R.id.et_search)).setText("");
        assertEquals(handed + 1, contacts.handed());
        lineStatus(fragment(main, ContactListFragment.class), "handler", "OK");
        // Row 1 is the contact with two numbers, so its detail screen gets both in the phone
        // extra.
        list.performItemClick(row(list, 1), 1, 1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getStringArrayListExtra("phone").size());

        // Deleting row 0 removes one provider row (4 to 3) and one list row; item 1 then opens the
        // system editor and the add button the insert screen.
        contextItem(main, list, 0, 0);
        assertEquals(3, contacts.count());
        assertEquals(2, list.getAdapter().getCount());
        contextItem(main, list, 0, 1);
        assertEquals(Intent.ACTION_EDIT, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.btn_add).performClick();
        assertEquals(Intent.ACTION_INSERT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void contactDetailAddsAFavouriteOpensSmsCallsAndDeletes() throws Exception {
        // One contact with two numbers; the detail screen receives them in the phone extra in
        // domestic form without dashes.
        PhoneContacts contacts = PhoneContacts.install(new String[]{"1", "홍길동", "010-1234-5678"}, new String[]{"1", "홍길동", "02-555-1234"});
        signIn("1002");
        prefs.setCid(app, "01012345678");
        startCallService();
        ArrayList<String> phones = new ArrayList<>();
        phones.add("01012345678");
        phones.add("025551234");
        ContactDetail detail = Robolectric.buildActivity(ContactDetail.class, new Intent(app, ContactDetail.class)
                .putExtra("id", "1").putExtra("name", "홍길동").putStringArrayListExtra("phone", phones)).setup().get();
        // There is one layout per number: the second is shown and the third stays hidden.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.lo_phone2).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.lo_phone3).getVisibility());
        // Adding the second number as a favourite hides its button and stores that number in the
        // favourites database.
        detail.findViewById(R.id.btn_fav2).performClick();
        assertEquals(View.GONE, detail.findViewById(R.id.btn_fav2).getVisibility());
        FavoriteDb.FavoriteDbHelper helper = new FavoriteDb.FavoriteDbHelper(app);
        assertEquals("025551234", new FavoriteDb().loadFavorites(helper.getReadableDatabase()).get(0).getPhone());
        helper.close();
        detail.findViewById(R.id.btn_msg1).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(SendSms.class.getName(), sms.getComponent().getClassName());
        assertEquals("01012345678", sms.getStringExtra("phone"));
        detail.findViewById(R.id.btn_call1).performClick();
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        // The call goes out as the account id followed by the international form of the first
        // number.
        assertEquals("1002" + "821012345678", AppService.sipSdk.getLastCallee());
        lineStatus(detail, "handler", "OK");
        // Menu item 1 deletes the contact: both of its provider rows go and the screen finishes.
        shadowOf(detail).clickMenuItem(1);
        assertEquals(0, contacts.count());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void favouritesSortHangulFirstSearchDeleteAndCall() throws Exception {
        signIn("1001");
        startCallService();
        FavoriteDb.FavoriteDbHelper helper = new FavoriteDb.FavoriteDbHelper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Inserted in mixed order; the screen must list the Hangul names first, in their own
        // order, and the Latin name last.
        new FavoriteDb().insertFavorite(db, "Alice", "01011110000");
        new FavoriteDb().insertFavorite(db, "홍길동", "01022220000");
        new FavoriteDb().insertFavorite(db, "김철수", "01033330000");
        helper.close();
        Favorite fav = Robolectric.buildActivity(Favorite.class).setup().get();
        ListView list = fav.findViewById(R.id.listview);
        assertEquals("김철수", text(row(list, 0), R.id.tv_name));
        assertEquals("Alice", text(row(list, 2), R.id.tv_name));
        ((EditText) fav.findViewById(R.id.et_search)).setText("ㄱㅊ");
        // ㄱㅊ matches only the name whose initials begin with those two letters.
        assertEquals(1, list.getAdapter().getCount());
        ((EditText) fav.findViewById(R.id.et_search)).setText("");
        // Deleting row 0 removes the first Hangul name, so row 0 becomes the entry with
        // 01022220000, whose call goes out as 1001 plus 821022220000.
        contextItem(fav, list, 0, 0);
        assertEquals(2, list.getAdapter().getCount());
        row(list, 0).findViewById(R.id.btn_call).performClick();
        assertEquals("1001821022220000", AppService.sipSdk.getLastCallee());
        // Two more deletes at row 0 empty the list.
        contextItem(fav, list, 0, 0);
        contextItem(fav, list, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        // The helper was closed above; asking for a writable database opens it again.
        db = helper.getWritableDatabase();
        new FavoriteDb().insertFavorite(db, "Alice", "01011110000");
        String seq = String.valueOf(new FavoriteDb().loadFavorites(db).get(0).getSeq());
        assertTrue(new FavoriteDb().deleteFavorite(db, seq));
        // deleteFavorite reports whether a row went: true the first time, false once that seq is
        // gone.
        assertFalse(new FavoriteDb().deleteFavorite(db, seq));
        helper.close();
    }
}
