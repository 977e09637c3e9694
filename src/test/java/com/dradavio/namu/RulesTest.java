/*
 * Pins the app's plain rules with direct calls: initial-consonant search, access list parsing,
 * phone number forms, hex and currency formatting, SMS byte counting, the update version check and
 * 070 number display. Two tests also drive screens: the dial path when the line is slow or fails,
 * and the parsing of the service notice.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.func.HangulUtils;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.setting.SettingMyacc;
import com.dradavio.namu.sms.SendSms;
import com.dradavio.namu.storage.AccessListDb;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class RulesTest extends AppTestBase {
    final CommonUtils utils = new CommonUtils();

    @Test
    public void chosungSearchMatchesInitialsSyllablesAndLatinCase() {
        // Query characters must match the name's characters in order, each as an initial or as the
        // whole syllable: ㄱㄷ starts mid-name, 길ㄷ mixes both kinds, Latin letters ignore case, and
        // a reversed or longer query fails.
        assertTrue(HangulUtils.matchChosung("홍길동", "ㅎㄱㄷ"));
        assertTrue(HangulUtils.matchChosung("홍길동", "ㄱㄷ"));
        assertTrue(HangulUtils.matchChosung("홍길동", "길ㄷ"));
        assertTrue(HangulUtils.matchChosung("Alice Kim", "kim"));
        assertFalse(HangulUtils.matchChosung("홍길동", "ㄱㅎ"));
        assertFalse(HangulUtils.matchChosung("홍", "ㅎㄱ"));
    }

    @Test
    public void accessListNeedsBothSeparatorsAndNoError() {
        AccessListDb db = new AccessListDb();
        // Entries split on | and fields on ;: a trailing | adds no entry, an entry without ; gets
        // an empty access value, and input missing either separator, an error reply such as
        // ERR:001|; or null all give null.
        assertEquals(2, db.parseAccessList(null, "A;1|B;2|").size());
        assertEquals("2", db.parseAccessList(null, "A;1|B;2").get(1).getAccess());
        assertEquals("", db.parseAccessList(null, "A|B;2").get(0).getAccess());
        assertNull(db.parseAccessList(null, "A;1"));
        assertNull(db.parseAccessList(null, "A|B"));
        assertNull(db.parseAccessList(null, "ERR:001|;"));
        assertNull(db.parseAccessList(null, null));
    }

    @Test
    public void phoneNumbersAreNormalisedToTheKoreanInternationalForm() {
        // Spaces and dashes are removed and a leading 0 becomes 82; a + prefix is dropped, and
        // null gives an empty string.
        assertEquals("821012345678", utils.normalizePhoneNumber("010 1234-5678"));
        assertEquals("821012345678", utils.normalizePhoneNumber("00101012345678"));
        assertEquals("8225551234", utils.normalizePhoneNumber("02-555-1234"));
        assertEquals("447700900123", utils.normalizePhoneNumber("+447700900123"));
        assertEquals("", utils.normalizePhoneNumber(null));
        // stripDialingPrefix trims leading space and leaves a plain domestic number as it is;
        // toInternationalNumber rewrites a leading 0 and leaves 447700 unchanged.
        assertEquals("12345", utils.stripDialingPrefix("0070012345"));
        assertEquals("0212345", utils.stripDialingPrefix(" 0212345"));
        assertEquals("821055550000", utils.toInternationalNumber("01055550000"));
        assertEquals("447700", utils.toInternationalNumber("447700"));
    }

    @Test
    public void unicodeHexAndCurrencyFormats() {
        // Each character becomes four uppercase hex digits of its UTF-16 code: A is 0041, 가 is
        // AC00 and the space is 0020.
        assertEquals("0041AC000020", utils.encodeUnicodeHex("A가 "));
        // KRW rounds to whole units, 27500.4 to 27,500; USD keeps two decimals, 1234.567 to
        // 1,234.57; both group thousands with commas.
        assertEquals("27,500", utils.formatCurrency("KRW", "27500.4"));
        assertEquals("1,234.57", utils.formatCurrency("USD", "1234.567"));
    }

    @Test
    public void smsCountsHangulAsTwoBytesAndOnlyLettersDigitsAndBracketsArePlain() {
        SendSms sms = Robolectric.buildActivity(SendSms.class).setup().get();
        // ASCII letters count one byte and Hangul two: a, b and 가 give 1 + 1 + 2 = 4.
        assertEquals(4, sms.countBytes("ab가"));
        SendSms.SmsSendThread thread = sms.new SmsSendThread("", "", "");
        // Letters, digits and brackets are plain; a space or any Hangul makes the text not plain.
        assertTrue(thread.isSimpleText("Hello(2)"));
        assertFalse(thread.isSimpleText("Hello 2"));
        assertFalse(thread.isSimpleText("안녕"));
    }

    @Test
    public void slowLineAsksBeforeDiallingAndAFailedLineRestartsTheCallService() throws Exception {
        signIn("1002");
        prefs.setCid(app, "01012345678");
        Main main = openMain();
        ((EditText) main.findViewById(R.id.et_destno)).setText("01055550000");
        // On a slow line the call button first shows a warning dialog, and the measured delay,
        // 650ms, is shown beside the pad.
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> "데이터 연결상태가 원할하지 않아 연결이 안될 수 있습니다.".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("650ms", ((TextView) main.findViewById(R.id.tv_conn_ms)).getText().toString());
        // An OK from the ping handler replaces the delay with that status.
        ListsTest.lineStatus(ListsTest.fragment(main, com.dradavio.namu.dialer.DialerFragment.class), "pingHandler", "OK");
        assertEquals("OK", ((TextView) main.findViewById(R.id.tv_conn_ms)).getText().toString());

        startCallService();
        // With the call service up and the server reporting the line unreachable, a call hides the
        // delay label and leaves the static SIP handle null.
        server.accounts.get("1002").lineStatus = "UNREACHABLE";
        main.findViewById(R.id.btn_call).performClick();
        waitFor(() -> main.findViewById(R.id.tv_conn_ms).getVisibility() == View.GONE);
        assertNull(AppService.sipSdk);
    }

    @Test
    public void noticeNeedsFlagBodyAndLinkAndDropsTheNoticePrefix() throws Exception {
        signIn("1001");
        // The notice reads flag;body;link: Y shows it, the 공지 prefix is dropped from the body, and
        // the link 인증 makes the positive button open the first caller id verification screen.
        server.notice = "Y;공지서버 점검;인증";
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("서버 점검", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tapDialog(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(com.dradavio.namu.setting.SettingMyaccCidAuth1.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        for (String[] c : new String[][]{{"Y;점검", "점검"}, {"Y;A;https://www.example.com", "A"}}) {
            ShadowAlertDialog.reset();
            server.notice = c[0];
            // NoticeThread runs on the test thread; idling the main looper then lets its dialog
            // appear before the check.
            main.new NoticeThread().run();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }

        ShadowAlertDialog.reset();
        // With flag N no dialog appears.
        server.notice = "N";
        Main quiet = Robolectric.buildActivity(Main.class).setup().get();
        quiet.new NoticeThread().run();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void updateIsRequiredOnlyForANewerServerVersion() {
        Intro intro = Robolectric.buildActivity(Intro.class).get();
        Intro.InitThread init = intro.new InitThread();
        intro.commonUtils = utils;
        // 1.1 and 2.0 require an update, while 1.0, 0.9, an empty reply and an undotted 10 do not;
        // each case's version is its assertion message, so a failure names the case.
        String[][] cases = {{"1.1", "true"}, {"2.0", "true"}, {"1.0", "false"}, {"0.9", "false"}, {"", "false"}, {"10", "false"}};
        for (String[] c : cases) {
            server.version = c[0];
            assertEquals(c[0], Boolean.parseBoolean(c[1]), init.isUpdateRequired());
        }
    }

    @Test
    public void line070NumberIsShownInDomesticForm() {
        SettingMyacc acc = Robolectric.buildActivity(SettingMyacc.class).get();
        // A number stored as 8270... is shown as 070-xxxx-xxxx; empty stays empty and other
        // numbers pass unchanged.
        assertEquals("070-1234-5678", acc.formatPhoneNumber("827012345678"));
        assertEquals("", acc.formatPhoneNumber(""));
        assertEquals("01012345678", acc.formatPhoneNumber("01012345678"));
    }
}
