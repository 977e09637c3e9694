/*
 * Walks the settings screens: the settings page of Main, My account and its sub-screens, caller id
 * choice and verification, call settings, joining and extending a 070 line, vouchers, payment, the
 * help web pages and language choice. Small static helpers read a label, the next started screen,
 * the latest alert or a web view's page, and tapInto follows a tap into the screen it starts. Most
 * tests act on a screen and then wait until the server's account record, the stored preferences
 * and the visible text agree.
 */
package com.dradavio.namu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dradavio.namu.service.AppService;
import com.dradavio.namu.setting.Setting070;
import com.dradavio.namu.setting.SettingCallSetting;
import com.dradavio.namu.setting.SettingCenter;
import com.dradavio.namu.setting.SettingFAQ;
import com.dradavio.namu.setting.SettingInicis;
import com.dradavio.namu.setting.SettingJoin;
import com.dradavio.namu.setting.SettingJoin2;
import com.dradavio.namu.setting.SettingJoin3;
import com.dradavio.namu.setting.SettingLang;
import com.dradavio.namu.setting.SettingMyacc;
import com.dradavio.namu.setting.SettingMyaccAccountno;
import com.dradavio.namu.setting.SettingMyaccCid;
import com.dradavio.namu.setting.SettingMyaccCidAuth;
import com.dradavio.namu.setting.SettingMyaccCidAuth1;
import com.dradavio.namu.setting.SettingMyaccCidAuth2;
import com.dradavio.namu.setting.SettingRates;
import com.dradavio.namu.setting.SettingService;
import com.dradavio.namu.setting.SettingVouchers;
import com.dradavio.namu.storage.AccessListDb;
import com.dradavio.namu.storage.VarcallPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

public class SettingsTest extends AppTestBase {
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call sees the
        // next one; with none queued the result is the text null.
        return next == null || next.getComponent() == null ? String.valueOf(next) : next.getComponent().getShortClassName();
    }

    /** Opens My account and lets its refresh end, as a user waits for it. */
    static SettingMyacc myAccount() throws Exception {
        // setup runs create, start and resume before the wait begins.
        SettingMyacc acc = Robolectric.buildActivity(SettingMyacc.class).setup().get();
        // Waits until the plan label shows 월플랜, the sign that the refresh is done.
        waitFor(() -> text(acc, R.id.tv_plan).equals("월플랜"));
        return acc;
    }

    /** Taps a view and opens the screen it starts, as Android does. */
    static <T extends Activity> T tapInto(Activity from, int id, Class<T> screen) {
        from.findViewById(id).performClick();
        // The target is asserted before it is built, so a wrong screen fails here with its name.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The new screen is built from the very intent that was started, so its extras reach it as
        // they would on a device.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    static String alert() {
        // Gives an empty string when no dialog has been shown, so waits can compare it without a
        // null check.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static String page(Activity a) {
        // Reads the address most recently loaded into the screen's web view; webLink below does
        // not count as a load.
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static boolean webLink(Activity a, String url) {
        WebView web = a.findViewById(R.id.webview);
        // Calls the screen's WebViewClient directly: true means the screen handled the address
        // itself, false lets the web view load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void settingsTabOpensEachScreenAndRefreshesTheAccount() throws Exception {
        signIn("1001");
        startCallService();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        // Waits until the balance 25.0 is stored and the account label reads set_acc_reg.
        waitFor(() -> "25.0".equals(prefs.getBalance(app)) && text(main, R.id.tv_namu_acc).equals(app.getString(R.string.set_acc_reg)));
        int[] rows = {R.id.lo_namuacc, R.id.lo_callsetting, R.id.lo_service, R.id.lo_join, R.id.lo_buycredit, R.id.lo_voucher,
                R.id.lo_rates, R.id.lo_lang, R.id.lo_center, R.id.lo_faq};
        Class<?>[] screens = {SettingMyacc.class, SettingCallSetting.class, SettingService.class, SettingJoin.class, SettingInicis.class,
                SettingVouchers.class, SettingRates.class, SettingLang.class, SettingCenter.class, SettingFAQ.class};
        // rows and screens are parallel, so row i must open screens[i]; each check takes its
        // intent off the queue, so every click is checked on its own.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void myAccountShowsTheAccountAndRechargeOffersVouchersOrPayment() throws Exception {
        signIn("1001");
        SettingMyacc acc = myAccount();
        assertEquals("1001", text(acc, R.id.tv_cardno));
        // The balance 25 appears in dollars and, as 27,500, in won with the KRW formatting that
        // RulesTest pins.
        assertEquals("25 USD", text(acc, R.id.tv_balance));
        assertEquals("(27,500 KRW)", text(acc, R.id.tv_balance_cur));
        // The 070 line stored as 827012345678 is shown in domestic form with dashes.
        assertEquals("070-1234-5678", text(acc, R.id.tv_070number));
        assertEquals("2027/06/30", text(acc, R.id.tv_expdate));
        assertEquals("01012345678", text(acc, R.id.tv_phoneno));
        acc.findViewById(R.id.btn_recharge).performClick();
        // The recharge dialog's positive button opens vouchers and its negative button the payment
        // screen.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(".setting.SettingVouchers", started(acc));
        acc.findViewById(R.id.btn_recharge).performClick();
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(".setting.SettingInicis", started(acc));
    }

    @Test
    public void accountNumberIsCheckedBeforeItIsSaved() throws Exception {
        SettingMyaccAccountno screen = Robolectric.buildActivity(SettingMyaccAccountno.class).setup().get();
        // An empty number is refused with a toast, an unknown number with a dialog, and a known
        // one is stored and closes the screen; no sign-in is needed for this screen.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.acc_empty_card), ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.et_cardno)).setText("9999");
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> alert().equals(app.getString(R.string.acc_invalid_card)));
        ((EditText) screen.findViewById(R.id.et_cardno)).setText("1002");
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(screen::isFinishing);
        assertEquals("1002", prefs.getAccountNo(app));
    }

    @Test
    public void callerIdIsChosenFromOwnOr070NumberAndSent() throws Exception {
        signIn("1001");
        prefs.setMyNo(app, "01012345678");
        prefs.setKoreaNo(app, "827012345678");
        SettingMyacc acc = myAccount();
        SettingMyaccCid cid = tapInto(acc, R.id.tv_cid, SettingMyaccCid.class);
        ((android.widget.Spinner) cid.findViewById(R.id.sp_cid)).setSelection(1);
        // Spinner item 1 is the 070 line, sent and stored as 07012345678: 82 becomes 0 and there
        // are no dashes.
        cid.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "07012345678".equals(prefs.getCid(app)));
        assertEquals("07012345678", server.accounts.get("1001").callerId);

        // With no own number stored, opening caller id goes straight on to the first verification
        // screen.
        prefs.setMyNo(app, "");
        SettingMyaccCid none = tapInto(acc, R.id.tv_cid, SettingMyaccCid.class);
        assertEquals(".setting.SettingMyaccCidAuth1", started(none));
    }

    @Test
    public void ownNumberIsVerifiedBySmsCode() throws Exception {
        signIn("1002");
        // The controller is kept so the screen can be paused and resumed below.
        ActivityController<SettingMyaccCidAuth> screen = Robolectric.buildActivity(SettingMyaccCidAuth.class).setup();
        SettingMyaccCidAuth auth = screen.get();
        ((EditText) auth.findViewById(R.id.et_myno)).setText("01044445555");
        auth.findViewById(R.id.btn_auth).performClick();
        // The code row appears once the code is requested, and a pause and resume must keep the
        // submit button shown.
        waitFor(() -> auth.findViewById(R.id.ll_auth).getVisibility() == android.view.View.VISIBLE);
        screen.pause().resume();
        assertEquals(android.view.View.VISIBLE, auth.findViewById(R.id.btn_submit).getVisibility());
        String sent = server.log.get(0);
        // The code is the last word of the server's first log entry.
        String code = sent.substring(sent.lastIndexOf(' ') + 1);
        ((EditText) auth.findViewById(R.id.et_auth)).setText(code.equals("0000") ? "1111" : "0000");
        // If the real code is 0000 the wrong one is 1111, otherwise 0000, so this first submit
        // always mismatches.
        auth.findViewById(R.id.btn_submit).performClick();
        assertEquals(app.getString(R.string.sma_different_authno), alert());
        ((EditText) auth.findViewById(R.id.et_auth)).setText(code);
        // A matching code sets the stored caller id, the server's caller id and phone, and the
        // stored own number to the same number.
        auth.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "01044445555".equals(prefs.getCid(app)));
        assertEquals("01044445555", server.accounts.get("1002").callerId);
        assertEquals("01044445555", server.accounts.get("1002").phone);
        assertEquals("01044445555", prefs.getMyNo(app));
    }

    @Test
    public void verificationPagesCloseAtTheirFinishAddressAndHandleLinks() {
        signIn("1001");
        startCallService();
        SettingMyaccCidAuth1 one = Robolectric.buildActivity(SettingMyaccCidAuth1.class).setup().get();
        // The page address carries the signed-in account number.
        assertEquals("https://verify.example/verified/index_en.php?accountno=1001", page(one));
        // Ordinary steps load inside the page, mailto opens a mail sender, tel calls through the
        // SIP stub as account 1001 plus 8225551234, and the finish address closes the screen.
        assertFalse(webLink(one, "https://verify.example/verified/step.php"));
        assertTrue(webLink(one, "mailto:help@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(one).getNextStartedActivity().getAction());
        assertTrue(webLink(one, "tel:02-555-1234"));
        assertEquals("1001" + "8225551234", AppService.sipSdk.getLastCallee());
        assertTrue(webLink(one, "http://verify.example/verified/kmc/namu_cid_finish.php?ok=1"));
        assertTrue(one.isFinishing());

        new VarcallPrefs().clearCallState(app);
        // The second verification screen differs at its finish address: it also starts Main.
        SettingMyaccCidAuth2 two = Robolectric.buildActivity(SettingMyaccCidAuth2.class).setup().get();
        assertEquals("https://verify.example/verified/index_en.php?accountno=1001", page(two));
        assertFalse(webLink(two, "https://verify.example/verified/step.php"));
        assertTrue(webLink(two, "http://verify.example/verified/kmc/namu_cid_finish.php?ok=1"));
        assertEquals(".Main", started(two));
        assertTrue(two.isFinishing());

        // Under zh both screens still load the English page.
        RuntimeEnvironment.setQualifiers("zh");
        assertEquals("https://verify.example/verified/index_en.php?accountno=1001",
                page(Robolectric.buildActivity(SettingMyaccCidAuth1.class).setup().get()));
        assertEquals("https://verify.example/verified/index_en.php?accountno=1001",
                page(Robolectric.buildActivity(SettingMyaccCidAuth2.class).setup().get()));
    }

    @Test
    public void callSettingChoosesTypeAccessNumberAndGlobalNumber() throws Exception {
        signIn("1001");
        // Two entries are synced, so the access number dialog below offers a second item.
        new AccessListDb().syncAccessList(Robolectric.buildActivity(Main.class).get(), "GB;0030012345|KR;0264001234|");
        SettingCallSetting screen = Robolectric.buildActivity(SettingCallSetting.class).setup().get();
        screen.findViewById(R.id.ll_calltype).performClick();
        // Item 2 of the call type dialog stores type 3, shows the PSTN label and sends pstn to the
        // server.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(3, new VarcallPrefs().getCallType(app));
        assertEquals(app.getString(R.string.scs_call_type_pstn), text(screen, R.id.tv_calltype));
        waitFor(() -> "pstn".equals(server.accounts.get("1001").callType));
        screen.findViewById(R.id.ll_accesslist).performClick();
        // Item 1 picks the second synced entry, 0264001234, which is both stored and shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("0264001234", new VarcallPrefs().getAccessNo(app));
        assertEquals("0264001234", text(screen, R.id.tv_acc_number));
        screen.findViewById(R.id.btn_globaldata).performClick();
        // An empty global number is refused with the acc_empty_cid dialog.
        assertEquals(app.getString(R.string.acc_empty_cid), alert());
        ((EditText) screen.findViewById(R.id.et_globaldata)).setText("447700900123");
        screen.findViewById(R.id.btn_globaldata).performClick();
        // A filled one leads to the success dialog and is saved on the server and as the stored
        // SIM number.
        waitFor(() -> "성공하였습니다.".equals(alert()));
        assertEquals("447700900123", server.accounts.get("1001").globalNumber);
        assertEquals("447700900123", prefs.getSimNo(app));
    }

    /**
     * Signs in, opens the terms screen, ticks the agreement and confirms the dialog that ticking
     * brings up.
     */
    SettingJoin tickJoinTerms(String account) {
        signIn(account);
        SettingJoin join = Robolectric.buildActivity(SettingJoin.class).setup().get();
        ((CheckBox) join.findViewById(R.id.cb_agree)).setChecked(true);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        return join;
    }

    @Test
    public void joinGoesOnOnlyWithoutA070Line() throws Exception {
        // Account 1002 has no 070 line and goes on to the second join step; 1001, which holds one,
        // gets the already-joined alert instead.
        SettingJoin join = tickJoinTerms("1002");
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        assertEquals(".setting.SettingJoin2", started(join));
        SettingJoin already = tickJoinTerms("1001");
        waitFor(() -> alert().startsWith("이미 가입된 계정입니다"));
    }

    @Test
    public void joinDetailsAreCheckedByMailedNumberCanBeReopenedThenAPlanIsChosen() throws Exception {
        signIn("1002");
        SettingJoin2 join = Robolectric.buildActivity(SettingJoin2.class).setup().get();
        ((EditText) join.findViewById(R.id.et_name)).setText("홍길동");
        ((EditText) join.findViewById(R.id.et_birth)).setText("19800101");
        ((EditText) join.findViewById(R.id.et_email)).setText("user1001@example.com");
        join.findViewById(R.id.btn_auth).performClick();
        // An email the server already has is refused with a dialog.
        waitFor(() -> alert().equals("이미 존재하는 이메일입니다."));
        ((EditText) join.findViewById(R.id.et_email)).setText("new@example.com");
        join.findViewById(R.id.btn_auth).performClick();
        waitFor(() -> !server.log.isEmpty());
        // The mailed code is the last word of the server's first log entry.
        String mailed = server.log.get(0).substring(server.log.get(0).lastIndexOf(' ') + 1);
        ((EditText) join.findViewById(R.id.et_authno)).setText("1");
        join.findViewById(R.id.btn_next).performClick();
        // A wrong code shows the mismatch dialog and keeps the first step.
        assertEquals("인증번호가 다릅니다. 다시 확인해 주세요.", alert());
        ((EditText) join.findViewById(R.id.et_authno)).setText(mailed);
        join.findViewById(R.id.btn_next).performClick();
        assertEquals(android.view.View.VISIBLE, join.findViewById(R.id.ll_2).getVisibility());
        assertTrue(join.findViewById(R.id.btn_pre).isShown());
        // Going back from the plan step keeps the entered name and email, and next goes forward
        // again without a new code.
        join.findViewById(R.id.btn_pre).performClick();
        assertTrue(join.findViewById(R.id.et_name).isShown());
        assertEquals("홍길동", text(join, R.id.et_name));
        assertEquals("new@example.com", text(join, R.id.et_email));
        join.findViewById(R.id.btn_next).performClick();
        ((CheckBox) join.findViewById(R.id.cb_pay1)).setChecked(true);
        // Ticking the first plan and going on passes plan1 to the last step and records it on the
        // server as pending.
        join.findViewById(R.id.btn_next1).performClick();
        waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        Intent next = shadowOf(join).getNextStartedActivity();
        assertEquals(SettingJoin3.class.getName(), next.getComponent().getClassName());
        assertEquals("plan1", next.getStringExtra("plan"));
        assertEquals("plan1", server.accounts.get("1002").pendingPlan);
    }

    SettingJoin3 join3(String plan) {
        // Builds the last join step with the name, plan and email extras the second step passes.
        return Robolectric.buildActivity(SettingJoin3.class, new Intent(app, SettingJoin3.class)
                .putExtra("name", "홍길동").putExtra("plan", plan).putExtra("email", "new@example.com")).setup().get();
    }

    @Test
    public void joinWithShortBalanceGoesToPaymentAndEnoughBalanceJoins() throws Exception {
        // The pending plan is set on the server as the plan step would leave it.
        signIn("1002");
        server.accounts.get("1002").pendingPlan = "plan1";
        SettingJoin3 shortOne = join3("plan1");
        // The labels fill in after the account is read; 3.5 on the server shows as 3,850, the same
        // 1,100 ratio as 25 to 27,500 on My account.
        waitFor(() -> !text(shortOne, R.id.tv_afterbal).isEmpty());
        assertEquals("3,850", text(shortOne, R.id.tv_curbal));
        // With too little balance the join button opens payment, whose text starts with the join
        // description.
        shortOne.findViewById(R.id.btn_join).performClick();
        Intent pay = shadowOf(shortOne).getNextStartedActivity();
        assertEquals(SettingInicis.class.getName(), pay.getComponent().getClassName());
        SettingInicis payment = Robolectric.buildActivity(SettingInicis.class, pay).setup().get();
        assertTrue(text(payment, R.id.tv_content).startsWith("나무070가입"));
        payment.findViewById(R.id.btn_back).performClick();
        assertTrue(payment.isFinishing());
        // Leaving payment unpaid keeps the server balance at 3.5 and the line empty.
        assertEquals(3.5, server.accounts.get("1002").balance, 0.001);
        assertEquals("", server.accounts.get("1002").line070);

        // With 20 on the account the join goes through: a new 8270 line is stored locally and on
        // the server, and the plan becomes MONTH.
        server.accounts.get("1002").balance = 20;
        SettingJoin3 enough = join3("plan1");
        waitFor(() -> !text(enough, R.id.tv_afterbal).isEmpty());
        enough.findViewById(R.id.btn_join).performClick();
        waitFor(() -> prefs.getKoreaNo(app).startsWith("8270"));
        assertEquals(server.accounts.get("1002").line070, prefs.getKoreaNo(app));
        assertEquals("MONTH", server.accounts.get("1002").plan);
    }

    @Test
    public void line070IsExtendedOrPaymentOffered() throws Exception {
        signIn("1001");
        SettingMyacc acc = myAccount();
        Setting070 screen = tapInto(acc, R.id.ll_expdate, Setting070.class);
        screen.findViewById(R.id.btn_ext).performClick();
        // Extending moves the server's expiry one year, from 2027/06/30 to 2028/06/30, and keeps
        // the stored line.
        waitFor(() -> alert().startsWith("연장 완료"));
        assertEquals("827012345678", prefs.getKoreaNo(app));
        assertEquals("2028/06/30", server.accounts.get("1001").expiry);
        android.os.Handler reply = ReflectionHelpers.getField(screen, "resultHandler");
        // A failure reply or an empty one posted to the result handler must change nothing and
        // show no dialog.
        for (String failed : new String[]{"FAIL:002", ""}) {
            ShadowAlertDialog.reset();
            reply.sendMessage(android.os.Message.obtain(reply, 0, failed));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("827012345678", prefs.getKoreaNo(app));
            assertEquals("", alert());
        }

        // With no balance the extension is refused; the dialog's negative button opens payment,
        // the balance stays 0, and the sign button opens the second join step.
        server.accounts.get("1001").balance = 0;
        Setting070 poor = tapInto(acc, R.id.ll_expdate, Setting070.class);
        poor.findViewById(R.id.btn_ext).performClick();
        waitFor(() -> alert().startsWith("잔액이 부족합니다"));
        tapDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(".setting.SettingInicis", started(poor));
        assertEquals(0, server.accounts.get("1001").balance, 0.001);
        poor.findViewById(R.id.btn_sign).performClick();
        assertEquals(".setting.SettingJoin2", started(poor));
    }

    @Test
    public void voucherIsRedeemedOnceAndRefreshesTheSipAccount() throws Exception {
        signIn("1001");
        prefs.setBalance(app, "25");
        // The username is cleared so the test can see it filled in again after the voucher.
        prefs.setUsername(app, "");
        SettingVouchers screen = Robolectric.buildActivity(SettingVouchers.class).setup().get();
        assertEquals("USD 25", text(screen, R.id.et_before_bal));
        ((EditText) screen.findViewById(R.id.et_vouchers)).setText("V1000");
        screen.findViewById(R.id.btn_ok).performClick();
        // The V1000 voucher adds 10, shown as USD 35.0, and the SIP username is filled in again as
        // namu1001.
        waitFor(() -> "USD 35.0".equals(text(screen, R.id.et_after_bal)) && "namu1001".equals(prefs.getUsername(app)));
        assertEquals(35, server.accounts.get("1001").balance, 0.001);
        ((EditText) screen.findViewById(R.id.et_vouchers)).setText("V1000");
        // The same code a second time is refused as already used, and an unknown code as invalid.
        screen.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> alert().equals(app.getString(R.string.vou_alread_voucher)));
        ((EditText) screen.findViewById(R.id.et_vouchers)).setText("NOPE");
        screen.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> alert().equals(app.getString(R.string.vou_invaild_voucher)));
    }

    @Test
    public void buyCreditAnswersUnpaid() {
        signIn("1001");
        SettingInicis payment = Robolectric.buildActivity(SettingInicis.class).setup().get();
        // Without a completed payment the screen reports it unpaid and the balance stays 25.
        assertTrue(text(payment, R.id.tv_content).contains("결제가 완료되지 않았습니다"));
        assertEquals(25, server.accounts.get("1001").balance, 0.001);
    }

    @Test
    @Config(qualifiers = "ko")
    public void webPagesFollowTheLanguageAndHandleLinks() {
        signIn("1001");
        startCallService();
        // Under ko the rates page loads the address without the _en suffix; its tel links open the
        // system dialer, unlike the help centre, whose tel links call through SIP as 1001 plus
        // 8225551234.
        SettingRates rates = Robolectric.buildActivity(SettingRates.class).setup().get();
        assertEquals("https://portal.example/mvoip/web/setting_rate.asp", page(rates));
        assertTrue(webLink(rates, "tel:02-555-1234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(rates).getNextStartedActivity().getAction());
        SettingService service = Robolectric.buildActivity(SettingService.class).setup().get();
        assertTrue(shadowOf((WebView) service.findViewById(R.id.webview)).getLastLoadedUrl().endsWith("setting_howtouse.asp"));
        assertTrue(webLink(service, "sms:0101234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(service).getNextStartedActivity().getAction());
        SettingFAQ faq = Robolectric.buildActivity(SettingFAQ.class).setup().get();
        assertTrue(webLink(faq, "mailto:help@example.com"));
        assertEquals("mailto:help@example.com", String.valueOf(shadowOf(faq).getNextStartedActivity().getData()));
        assertEquals("https://www.service-host.example/mvoip/web/setting_faq.asp", page(faq));
        SettingCenter center = Robolectric.buildActivity(SettingCenter.class).setup().get();
        assertEquals("https://www.service-host.example/mvoip/web/setting_info.asp", page(center));
        assertTrue(webLink(center, "tel:02-555-1234"));
        assertEquals("100182" + "25551234", AppService.sipSdk.getLastCallee());
        assertTrue(webLink(center, "market://details?id=com.example.app"));
        assertEquals("market://details?id=com.example.app", String.valueOf(shadowOf(center).getNextStartedActivity().getData()));

        // From here on, starting an activity that nothing resolves throws, yet each page must
        // still report its sms and mailto links as handled.
        shadowOf(app).checkActivities(true);
        for (Activity page : new Activity[]{service, faq, center}) {
            assertTrue(webLink(page, "sms:0101234"));
            assertTrue(webLink(page, "mailto:help@example.com"));
        }
        // Under fr the FAQ and the guide load their _en pages.
        RuntimeEnvironment.setQualifiers("fr");
        assertTrue(page(Robolectric.buildActivity(SettingFAQ.class).setup().get()).endsWith("setting_faq_en.asp"));
        assertTrue(page(Robolectric.buildActivity(SettingService.class).setup().get()).endsWith("setting_howtouse_en.asp"));
    }

    @Test
    public void languageChoiceRestartsMainInIt() {
        SettingLang lang = Robolectric.buildActivity(SettingLang.class).setup().get();
        // Choosing Japanese applies ja to the resources at once and ticks its radio button;
        // confirming restarts Main with CLEAR_TOP.
        lang.findViewById(R.id.ll_ja).performClick();
        assertEquals("ja", lang.getResources().getConfiguration().locale.getLanguage());
        assertTrue(((android.widget.RadioButton) lang.findViewById(R.id.rb_ja)).isChecked());
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        Intent main = shadowOf(lang).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // Puts the configuration's locale back to US English so the Japanese choice does not stay
        // on the resources.
        lang.getResources().getConfiguration().setLocale(Locale.US);
    }
}
