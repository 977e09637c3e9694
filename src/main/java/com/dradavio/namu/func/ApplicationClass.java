/*
 * Process-wide state for the app: helper objects, a shared progress dialog, the selected tab and a
 * SIP SDK instance. Outgoing calls enter through placeCall, which picks a route from the stored
 * call type. Type 1 and unknown types place a SIP call through the service's SDK and open the
 * Calling screen. Types 2 and 3 show a progress dialog and send a request to the VoIP server on a
 * ServerRequestThread, which then posts to the main-looper handler so it can close the dialog and
 * dial an access number.
 */
package com.dradavio.namu.func;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dradavio.namu.R;
import com.dradavio.namu.storage.AccessListDb;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.VarcallPrefs;
import com.dradavio.namu.service.AppService;
import com.dradavio.namu.service.Calling;
import com.portsip.PortSipSdk;

public class ApplicationClass extends Application {
    public boolean pendingFlag = false;

    CommonUtils commonUtils;
    AccountPrefs accountPrefs;
    VarcallPrefs varcallPrefs;
    ProgressDialog progressDialog;

    public PortSipSdk sipSdk;
    public boolean callActive = false;

    int tabPos;

    // Handles the finished server call request; msg.obj is the requesting context
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The handler runs on the main thread, so it can close the dialog and start the
            // dialer. The call type is read again here: type 2 dials the global access number,
            // type 3 the stored one, and any other type does nothing. The dial follows whatever
            // the server returned, including the empty string fetchUrl gives on failure.
            dismissProgress();
            Context context = (Context) msg.obj;

            if (varcallPrefs == null) varcallPrefs = new VarcallPrefs();

            switch (varcallPrefs.getCallType(context)) {
                case 2:
                    dialGlobalAccess(context);
                    break;
                case 3:
                    dialAccessNumber(context);
                    break;
                default:
                    break;
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    // Init

    @Override
    public void onCreate() {
        super.onCreate();

        this.sipSdk = new PortSipSdk();
        // Must run before logMessage and any call path, because the server thread and placeSipCall
        // use commonUtils without a null check.
        initManagers();
        logMessage("Application Class onCreate()");
    }

    @Override
    public void onTerminate(){
        // Android calls onTerminate only in emulated processes, so on devices this cleanup does
        // not run.
        logMessage("Application Class onDestroy()");

        super.onTerminate();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        logMessage("Application Class onConfigurationChanged() newConfig=" +newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        logMessage("Application Class onLowMemory()");
        super.onLowMemory();
    }

    public void setTabPos(int pos) {
        tabPos = pos;
    }

    public int getTabPos() {
        Log.d(null,":::----------------------getTabPos " + tabPos);
        return tabPos;
    }

    //------------------------------------------------------------------------------------------------------------------

    public void initManagers() {
        commonUtils = new CommonUtils();
        accountPrefs = new AccountPrefs();
        varcallPrefs = new VarcallPrefs();
    }

    public void showProgress(Activity activity, String msg) {
        progressDialog = ProgressDialog.show(activity, "", msg);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * When commonUtils is null, this message is dropped and the helper is created so that later
     * messages are logged.
     */
    public void logMessage(String msg){
        if (commonUtils != null)
            commonUtils.logDebug("ApplicationClass.java", msg);
        else
            commonUtils = new CommonUtils();
    }

    public void restartCallService() {
        // The service's SDK is unregistered and its call manager deleted before the start
        // broadcast, so the service builds a fresh one instead of reusing the old registration.
        if (AppService.sipSdk != null) {
            AppService.sipSdk.unRegisterServer();
            AppService.sipSdk.DeleteCallManager();
            AppService.sipSdk = null;
        }
        Intent intent = new Intent("com.dradavio.namu.startservice");
        sendBroadcast(intent);
    }

    public void stopCallService() {
        if (AppService.sipSdk != null) {
            AppService.sipSdk.unRegisterServer();
            AppService.sipSdk.DeleteCallManager();
            AppService.sipSdk = null;
        }
        Intent intent = new Intent("com.dradavio.namu.stopservice");
        sendBroadcast(intent);
    }

    public void placeCall(Activity activity, String destNo) {
        if (varcallPrefs == null) varcallPrefs = new VarcallPrefs();

        // Types 2 and 3 take the same server path; they differ only in which number the handler
        // dials once the request returns.
        switch (varcallPrefs.getCallType(activity)) {
            case 1:
                placeSipCall(activity, destNo);
                break;
            case 2:
                requestCallViaServer(activity, destNo);
                break;
            case 3:
                requestCallViaServer(activity, destNo);
                break;
            default:
                placeSipCall(activity, destNo);
                break;
        }
    }

    public void requestCallViaServer(Activity activity, String destNo) {
        // The progress dialog is shown before the thread starts, and the handler closes it once
        // the request finishes.
        showProgress(activity, activity.getString(R.string.loading));
        new ServerRequestThread(activity, accountPrefs.getSimNo(activity), destNo).start();
    }

    /**
     * An inner class, so the thread can reach commonUtils, accountPrefs and the handler of the
     * enclosing application.
     */
    public class ServerRequestThread extends Thread {
        private Context context;
        private String source;
        private String destination;

        public ServerRequestThread(Context context, String source, String destination) {
            this.context = context;
            this.source = source;
            this.destination = destination;
        }

        @Override
        public void run() {
            // buildVoipUrl ends with '&', so the parameters append directly, giving a query like
            // ...group=NAMU&req=61&accountno=...&src=...&dest=..., with each value URL-encoded.
            String regUrl = commonUtils.buildVoipUrl(context)
                    + "req=61"
                    + "&accountno=" + commonUtils.urlEncodeUtf8(accountPrefs.getAccountNo(context))
                    + "&src=" + commonUtils.urlEncodeUtf8(source)
                    + "&dest=" + commonUtils.urlEncodeUtf8(destination);

            commonUtils.fetchUrl(regUrl);

            Message msg = new Message();
            // The context travels with the message because the handler needs it to read the call
            // type and access numbers.
            msg.obj = context;
            handler.sendMessage(msg);
        }
    }

    public void dialGlobalAccess(Context context) {
        String accessNo = new AccessListDb().getGbAccess(context);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + accessNo));
        // NEW_TASK is required because startActivity is called on the Application, not on an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void dialAccessNumber(Context context) {
        if (varcallPrefs == null) varcallPrefs = new VarcallPrefs();

        String accessNo = varcallPrefs.getAccessNo(context);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + accessNo));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void placeSipCall(Activity activity, String destNo) {
        if (accountPrefs == null) accountPrefs = new AccountPrefs();
        if (varcallPrefs == null) varcallPrefs = new VarcallPrefs();

        // An empty account number stops the call with an alert; the caller ID check below works
        // the same way.
        if (accountPrefs.getAccountNo(activity).equalsIgnoreCase("")) {
            commonUtils.showAlert(activity, getString(R.string.dialer_empty_card));
            return;
        }

        if (accountPrefs.getCid(activity).equalsIgnoreCase("")) {
            commonUtils.showAlert(activity, "발신자 번호를 먼저 설정해 주세요. 발신자번호는 설정-나무계정에서 설정이 가능합니다.");
            return;
        }

        accountPrefs.isLoggedIn(activity);

        varcallPrefs.setDest(activity, destNo);

        // The SIP target is the account number with the dialed digits appended, e.g. account 1234
        // and dest 0212345678 give 12340212345678.
        String callee = accountPrefs.getAccountNo(activity) + destNo;

        // Without the service's SDK the method logs and returns; by then the destination is
        // already stored and no screen is opened.
        if (AppService.sipSdk == null) {
            commonUtils.logDebug("Application.java", "?????????") ;
            return;
        }

        long sessionId = AppService.sipSdk.call(callee, true, false);
        commonUtils.logDebug("Application", "session Id : " + sessionId + "; callto=" + callee);

        // The session id and call flags are stored before the Calling screen opens, with connected
        // reset to false for the new call.
        varcallPrefs.setSessionId(activity, sessionId);
        varcallPrefs.setCalling(activity, true);
        varcallPrefs.setCallConnected(activity, false);

        Intent intent = new Intent(activity, Calling.class);
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
