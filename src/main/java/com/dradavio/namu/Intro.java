/*
 * Runs the app's launch screen. It checks for a Wi-Fi or mobile connection, asks for runtime
 * permissions one at a time, and then asks the VoIP server whether the stored account is
 * contracted. A contracted account moves on to a background InitThread. That thread creates local
 * databases, checks for a forced update, refreshes account, access-list, device and missed-call
 * data from the server, and then reports to updateHandler. From there the Play Services check and
 * push-token registration run before Main is opened, with network replies from worker threads
 * reaching the main thread through Handlers bound to the main looper. A CallStateListener
 * registered during startup ends incoming cellular calls and replies by SMS while varcallPrefs
 * reports a call in progress.
 */
package com.dradavio.namu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import com.phone.telephony.remote.CallEnder;
import com.dradavio.namu.firstset.FirstContract;
import com.dradavio.namu.firstset.SetKMCCid;
import com.dradavio.namu.func.ApplicationClass;
import com.dradavio.namu.func.CommonUtils;
import com.dradavio.namu.storage.AccessListDb;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.DevicePrefs;
import com.dradavio.namu.storage.FavoriteDb;
import com.dradavio.namu.storage.HistoryDb;
import com.dradavio.namu.storage.StationDbHelper;
import com.dradavio.namu.storage.VarcallPrefs;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that sequences startup. The service fields below stay null until initServices runs.
 * That happens only after the connectivity check passes and, on Android 6.0 and later, after every
 * requested permission is granted, so any method using them depends on that order.
 */
public class Intro extends Activity {

    /**
     * Shared helper created in initServices. The worker threads and both handlers read it, so it
     * must be set before ContractCheckThread or InitThread starts.
     */
    CommonUtils commonUtils;
    VarcallPrefs varcallPrefs;
    AccountPrefs accountPrefs;
    DevicePrefs devicePrefs;

    /**
     * Application object cast from getApplicationContext. It owns the loading progress and the
     * call service. It is null-checked in several places because the offline path never assigns
     * it.
     */
    ApplicationClass app;
    /**
     * Only dismissed and cleared in onDestroy; loading progress shown during startup goes through
     * app.showProgress instead.
     */
    ProgressDialog progressDialog;
    /**
     * Held as a field so the listener registered with TelephonyManager stays referenced by the
     * activity.
     */
    CallStateListener callListener;

    /**
     * Assigned to this activity in checkPlayServicesAndStart and null before that point.
     */
    public Context activityContext;

    // Google AppIndexing 관련 서비스를 위한 클라이언트 연결용 객체
    private GoogleApiClient googleClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Connectivity is read before super.onCreate. Either entry may be null on a device lacking
        // that radio, hence the null checks in the condition below.
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any setContentView call, which is why it sits
        // ahead of the connectivity branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Either network being connected is enough; for example, Wi-Fi off with mobile data
        // connected still takes this branch.
        if((wifiInfo != null && wifiInfo.isConnected()) || (networkInfo != null && networkInfo.isConnected())) {
            setContentView(R.layout.intro);

            // On API 23 and later the rest of startup is handed to requestPermissions, which
            // resumes it only once all six permissions are granted. Below that, permissions come
            // from install time, so startup runs directly here.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                requestPermissions();
            } else {
                // 기본 서비스 초기화
                initServices();
                // Application 초기화 작업
                initApp();

                // 수신 전화 이벤트 감지 리스너 등록
                registerCallListener();

                // 가입상태 점검
                String accountno = accountPrefs.getAccountNo(this);
                // An empty stored account number means no sign-up yet, so the contract screen
                // opens and this activity finishes without running the contract check. Otherwise
                // ContractCheckThread queries the server off the main thread.
                if (accountno.equalsIgnoreCase("")) {
                    Intent intent = new Intent(Intro.this, FirstContract.class);
                    startActivity(intent);
                    finish();
                } else {
                    ContractCheckThread checkThread = new ContractCheckThread();
                    checkThread.start();
                    commonUtils.logDebug("Intro.java", "test");
                }
            }

        } else {
            // The layout is still set so the dialog appears over the intro screen.
            setContentView(R.layout.intro);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("네트워크 연결상태를 확인해주시기 바랍니다. 앱을 재시작합니다.");
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming relaunches Intro as a new instance and finishes this one, so
                    // connectivity is tested again from the start.
                    Intent intent = new Intent(Intro.this, Intro.class);
                    startActivity(intent);
                    finish();
                }
            });
            builder.show();
        }

        // Google AppIndexing 관련 서비스를 위한 클라이언트 설정
        googleClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

    }

    /**
     * Checks permissions in a fixed order and requests only the first one missing, each with its
     * own request code: READ_CONTACTS 1, WRITE_EXTERNAL_STORAGE 2, RECORD_AUDIO 4, WRITE_CONTACTS
     * 5, READ_PHONE_STATE 6, CALL_PHONE 8. onRequestPermissionsResult calls back in after each
     * grant, so the chain advances one permission per dialog. For example, with contacts already
     * granted the first call asks only for storage with code 2. When all six are granted, the same
     * startup steps as the pre-Marshmallow path in onCreate run here.
     */
    private void requestPermissions() {
        int iReadContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (iReadContactsPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch and the plain branch make the identical request, so no
            // explanation is shown before the system dialog; the same holds for every permission
            // below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },  1);
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS },  1);
            }
        } else {
            int iwriteExternalStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(iwriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                } else {
                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
                }
            } else {
                int iRecordAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                if(iRecordAudioPermission != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 4);
                    } else {
                        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 4);
                    }
                } else {
                    int iWriteContactsPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
                    if(iWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS)) {
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_CONTACTS }, 5);
                        } else {
                            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_CONTACTS }, 5);
                        }
                    } else {
                        int iReadPhoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
                        if(iReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 6);
                            } else {
                                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, 6);
                            }
                        } else {
                            int iCallPhonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);
                            if(iCallPhonePermission != PackageManager.PERMISSION_GRANTED) {
                                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 8);
                                } else {
                                    ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, 8);
                                }
                            } else {
                                // Connectivity is checked again at this point, after the
                                // permission dialogs, rather than relying on the result seen in
                                // onCreate.
                                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                                if((wifiInfo != null && wifiInfo.isConnected()) || (networkInfo != null && networkInfo.isConnected())) {
                                    // 기본 서비스 초기화
                                    initServices();
                                    // Application 초기화 작업
                                    initApp();

                                    // 수신 전화 이벤트 감지 리스너 등록
                                    registerCallListener();

                                    // 가입상태 점검
                                    String accountno = accountPrefs.getAccountNo(this);
                                    // Same account decision as in onCreate: an empty number goes
                                    // to FirstContract, otherwise ContractCheckThread verifies the
                                    // contract.
                                    if (accountno.equalsIgnoreCase("")) {
                                        Intent intent = new Intent(Intro.this, FirstContract.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        commonUtils.logDebug("intro.java", "check11238888888888888");
                                        ContractCheckThread checkThread = new ContractCheckThread();
                                        checkThread.start();
                                    }
                                } else {
                                    // Losing the connection by this point shows the same restart
                                    // dialog as onCreate.
                                    setContentView(R.layout.intro);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setMessage("네트워크 연결상태를 확인해주시기 바랍니다. 앱을 재시작합니다.");
                                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Intro.this, Intro.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each case receives the single permission asked for by requestPermissions under that code. A
     * grant re-enters requestPermissions to ask for the next missing permission or, when none
     * remain, to continue startup. A denial, or an empty grantResults array as delivered when the
     * request is cancelled, shows a toast and closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 4:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 5:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 6:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case 8:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestPermissions();
                } else {
                    Toast.makeText(this, "권한사용을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing keeps its window from outliving the activity;
        // the field is then cleared.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
    }

    /**
     * Runs the contract query off the main thread, since fetchUrl performs a network request, and
     * passes the raw reply to loginHandler without interpreting it.
     */
    public class ContractCheckThread extends Thread {
        @Override
        public void run() {
            String accountno = accountPrefs.getAccountNo(Intro.this);
            // The query is appended directly to what buildVoipUrl returns, so that value has to
            // end where the first parameter can begin; every request in this class relies on the
            // same pattern.
            String url = commonUtils.buildVoipUrl(Intro.this) + "req=71&accountno=" + accountno + "&check=1&kind=namu_contract";

            String rst = commonUtils.fetchUrl(url);

            // Message.obtain takes a message from the shared pool; only obj is set, and
            // loginHandler reads the reply from there.
            Message	msg = Message.obtain();
            msg.obj = rst;
            loginHandler.sendMessage(msg);
        }
    }

    /**
     * Bound to the main looper so the screen switch happens on the UI thread. A reply of N in any
     * case, or an empty reply, sends the user back to FirstContract. Any other text counts as a
     * valid contract; for example, Y calls startLoading.
     */
    Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = (String)msg.obj;

            if (result.equalsIgnoreCase("N")) {
                Intent intent = new Intent(Intro.this, FirstContract.class);
                startActivity(intent);
                finish();

            } else if (result.equalsIgnoreCase("")) {
                Intent intent = new Intent(Intro.this, FirstContract.class);
                startActivity(intent);
                finish();

            } else {
                startLoading();
            }
        }
    };

    /**
     * Must run before initApp, registerCallListener and the contract check, since all of them
     * dereference these fields. The call state stored in varcallPrefs is cleared before the call
     * listener starts reading isCalling.
     */
    public void initServices() {

        // 각종 서비스 객체 생성
        commonUtils = new CommonUtils();
        varcallPrefs = new VarcallPrefs();
        varcallPrefs.clearCallState(this);
        accountPrefs = new AccountPrefs();
        devicePrefs = new DevicePrefs();

        // Application 객체 생성
        app = (ApplicationClass) getApplicationContext();
    }

    /**-------------------------------------------------------------
     * 기본 서비스 초기화작업
     ------------------------------------------------------------*/
    public void initApp() {

        // Stop is called before restart, so each pass through startup restarts the call service
        // held by the Application object.
        app.stopCallService();
        app.restartCallService();
    }

    /**-------------------------------------------------------------
     * 메인화면 진입을 위한 초기화 작업 수행
     ------------------------------------------------------------*/
    public void startLoading() {

        // 상태표시
        app.showProgress(this, getString(R.string.loading));

        // The call state is cleared again because startLoading runs later, once the contract reply
        // has arrived.
        varcallPrefs.clearCallState(this);

        // The progress shown above is dismissed by updateHandler when InitThread reports back, or
        // by openSetupScreen.
        InitThread thread = new InitThread();
        thread.start();
    }

    /**-------------------------------------------------------------
     * 단말 정보 수집관련 쓰레드
     ------------------------------------------------------------*/
    public class InitThread extends Thread {

        /**
         * Steps run strictly in sequence on this worker thread, each blocking on its own server
         * request. A forced update stops the thread with message -1 before any account data is
         * touched. Otherwise message 0 is sent after every refresh step has returned, and
         * updateHandler moves on to the Play Services check.
         */
        @Override
        public void run() {

            // 데이타베이스 생성
            createDatabases();

            // 업데이트 여부 점검
            boolean forceUpdate = isUpdateRequired();

            // Returning here skips every refresh step, so an outdated app does not update its
            // stored account, access-list or device data.
            if (forceUpdate == true) {
                updateHandler.sendEmptyMessage(-1);
                return;
            }

            // 계정 가입 여부 확인
            boolean hasPrefs = hasAccount();
            if (hasPrefs == false) {
                // With no stored account number, the loading progress is dismissed and SetKMCCid
                // opens while this activity finishes.
                openSetupScreen();
            }

            // 계정정보를 읽어서 새로 저장
            fetchAccount();

            // 접근 목록을 읽어서 새로 저장
            fetchAccessList();

            // 단말정보 저장 및 변경 시 서버 전송
            collectDeviceInfo();

            // 부재중전화를 읽어서 새로 저장
            fetchMissedCalls();

            // Message 0 is sent even when individual refresh steps returned early on an error
            // reply; those steps simply leave their stored data unchanged.
            updateHandler.sendEmptyMessage(0);
        }

        /**
         * Requests the access list for the stored account. Any reply containing ERR keeps the
         * existing local list; anything else is passed whole to AccessListDb.syncAccessList, which
         * handles the parsing.
         */
        public void fetchAccessList() {

            String accountno = accountPrefs.getAccountNo(Intro.this);
            String url = commonUtils.buildVoipUrl(Intro.this) + "req=62&accountno=" + accountno;

            String rst = commonUtils.fetchUrl(url);

            if (rst.contains("ERR")) {
                return;
            } else {
                saveAccessList(rst);
            }
        }

        public void saveAccessList(String rst) {

            AccessListDb db = new AccessListDb();
            db.syncAccessList(Intro.this, rst);
        }

        /**
         * Parses the missed-call reply as records separated by a vertical bar and fields separated
         * by semicolons. A reply that is null, contains FAIL or ERR, or lacks either separator is
         * ignored, and the stored missed-call count is not changed. This includes a reply holding
         * a single record with no bar.
         */
        public void fetchMissedCalls() {

            String accountno = accountPrefs.getAccountNo(Intro.this);
            String url = commonUtils.buildVoipUrl(Intro.this) + "req=34&accountno=" + accountno;

            String rst = commonUtils.fetchUrl(url);
            commonUtils.logDebug("Intro", "rst=" + rst);

            if (rst == null) {
                return;
            }
            if (rst.contains("FAIL")) {
                return;
            }
            if (rst.contains("ERR")) {
                return;
            }
            if (rst.contains(";") == false) {
                return;
            }
            if (rst.contains("|") == false) {
                return;
            }

            // Example: a;t1;b|c;t2;d splits into two records of three fields each, so two call-log
            // entries are saved and the count becomes 2. A trailing bar adds no record, because
            // split drops trailing empty strings.
            String[] missedCalls = rst.split("[|]");
            // The count is the number of records, including any skipped below for not having
            // exactly three fields.
            int count = missedCalls.length;

            for (int i = 0; i < missedCalls.length; i++) {

                commonUtils.logDebug("intro", "rst2=" + missedCalls[i]);
                String[] missedCallFields = missedCalls[i].split(";");
                commonUtils.logDebug("intro", "rst3 size=" + missedCallFields.length);

                // Only records with exactly three fields are saved. srcno and dstno go to
                // saveCallLogDetailed with type c, while logtime is read but not passed on.
                if (missedCallFields.length == 3) {
                    String srcno = missedCallFields[0];
                    String logtime = missedCallFields[1];
                    String dstno = missedCallFields[2];

                    commonUtils.saveCallLogDetailed(Intro.this, "c", srcno, dstno);
                }
            }

            accountPrefs.setMissCallCount(Intro.this, count);
        }

        /**
         * Reads the phone number, SIM serial, operator name, model, SDK level, IMEI, IMSI and
         * Wi-Fi MAC, then compares them with the values saved in devicePrefs. On the first
         * difference it stores all eight and sends them to the server once. When nothing differs,
         * nothing is written or sent.
         */
        public void collectDeviceInfo() {

            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            String phoneNo = "";
            String simSerial = "";
            String network = "";
            String model = "";
            String sdk = "";
            String imei = "";
            String imsi = "";

            String accountno = accountPrefs.getAccountNo(Intro.this);

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String macAddress = "";

            // Without a TelephonyManager every value, including sdk and macAddress, stays empty
            // and is still compared with the stored ones.
            if (manager != null) {
                phoneNo = manager.getLine1Number();
                if (phoneNo == null) {
                    phoneNo = "";
                }
                // Each value is normalised the same way: null becomes empty, then spaces and plus
                // signs are removed, so +12 34 becomes 1234.
                phoneNo = phoneNo.replaceAll(" ", "").replaceAll("\\+", "");

                simSerial = manager.getSimSerialNumber();
                if (simSerial == null) {
                    simSerial = "";
                }
                simSerial = simSerial.replaceAll(" ", "").replaceAll("\\+", "");


                network = manager.getNetworkOperatorName();
                if (network == null) {
                    network = "";
                }
                network = network.replaceAll(" ", "").replaceAll("\\+", "");


                model = android.os.Build.MODEL;
                if (model == null) {
                    model = "";
                }
                model = model.replaceAll(" ", "").replaceAll("\\+", "");


                imei = manager.getDeviceId();
                if (imei == null) {
                    imei = "";
                }
                imei = imei.replaceAll(" ", "").replaceAll("\\+", "");

                imsi = manager.getSubscriberId();
                if (imsi == null) {
                    imsi = "";
                }
                imsi = imsi.replaceAll(" ", "").replaceAll("\\+", "");

                macAddress = info.getMacAddress();
                if (macAddress == null) {
                    macAddress = "";
                }
                macAddress = macAddress.replaceAll(" ", "").replaceAll("\\+", "");

                commonUtils.logDebug("Intro.java", "imei = " + imei);
                commonUtils.logDebug("Intro.java", "imsi = " + imsi);
                commonUtils.logDebug("Intro.java", "macAddress = " + macAddress);

                sdk = Integer.toString(android.os.Build.VERSION.SDK_INT);

            }

            String usePhoneNo = devicePrefs.getPhoneNo(Intro.this);
            String useModel = devicePrefs.getModel(Intro.this);
            String useNetwork = devicePrefs.getNetwork(Intro.this);
            String useSdk = devicePrefs.getSdk(Intro.this);
            String useSim = devicePrefs.getSim(Intro.this);
            String useIMEI = devicePrefs.getImei(Intro.this);
            String useIMSI = devicePrefs.getImsi(Intro.this);
            String useMacAddress = devicePrefs.getMacAddress(Intro.this);

            commonUtils.logDebug("Intro.java", usePhoneNo);
            commonUtils.logDebug("Intro.java", phoneNo);
            // Fields are compared case-insensitively in a fixed order, and whichever mismatches
            // first triggers the same full rewrite and a single send. The stored getters must
            // return non-null strings, because equalsIgnoreCase is called on them.
            if (usePhoneNo.equalsIgnoreCase(phoneNo) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useModel.equalsIgnoreCase(model) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useNetwork.equalsIgnoreCase(network) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useSdk.equalsIgnoreCase(sdk) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useSim.equalsIgnoreCase(simSerial) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useIMEI.equalsIgnoreCase(imei) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useIMSI.equalsIgnoreCase(imsi) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            } else if (useMacAddress.equalsIgnoreCase(macAddress) == false) {
                devicePrefs.setPhoneNo(Intro.this, phoneNo);
                devicePrefs.setModel(Intro.this, model);
                devicePrefs.setNetwork(Intro.this, network);
                devicePrefs.setSdk(Intro.this, sdk);
                devicePrefs.setSim(Intro.this, simSerial);
                devicePrefs.setImei(Intro.this, imei);
                devicePrefs.setImsi(Intro.this, imsi);
                devicePrefs.setMacAddress(Intro.this, macAddress);

                sendDeviceInfo();
            }
        }

        /**
         * Reads the values back from devicePrefs rather than taking them as arguments, so it sends
         * what collectDeviceInfo has just stored. They are appended to the query as they are, and
         * the server reply is discarded.
         */
        public void sendDeviceInfo() {

            String accountno = accountPrefs.getAccountNo(Intro.this);

            String phoneno = devicePrefs.getPhoneNo(Intro.this);
            String simserial = devicePrefs.getSim(Intro.this);
            String network = devicePrefs.getNetwork(Intro.this);
            String model = devicePrefs.getModel(Intro.this);
            String os = devicePrefs.getSdk(Intro.this);
            String imei = devicePrefs.getImei(Intro.this);
            String imsi = devicePrefs.getImsi(Intro.this);
            String macaddr = devicePrefs.getMacAddress(Intro.this);

            String url = commonUtils.buildVoipUrl(Intro.this) + "req=12&accountno=" + accountno;
            url = url + "&phoneno=" + phoneno;
            url = url + "&simserial=" + simserial;
            url = url + "&network=" + network;
            url = url + "&model=" + model;
            url = url + "&os=" + os;
            url = url + "&imei=" + imei;
            url = url + "&imsi=" + imsi;
            url = url + "&macaddr=" + macaddr;

            commonUtils.fetchUrl(url);
        }

        /**
         * Opening each helper's writable database makes SQLiteOpenHelper run its create or upgrade
         * step now. The history, favourites, station and access-list databases therefore exist
         * before later steps such as saveAccessList use them. Each database is closed right after
         * opening, so nothing stays open.
         */
        public void createDatabases() {

            HistoryDb.HistoryDbHelper helper1 = new HistoryDb.HistoryDbHelper(Intro.this);
            SQLiteDatabase db1 = helper1.getWritableDatabase();
            helper1.close();
            db1.close();

            FavoriteDb.FavoriteDbHelper helper2 = new FavoriteDb.FavoriteDbHelper(Intro.this);
            SQLiteDatabase db2 = helper2.getWritableDatabase();
            helper2.close();
            db2.close();

            StationDbHelper.DatabaseHelper helper3 = new StationDbHelper.DatabaseHelper(Intro.this);
            SQLiteDatabase db3 = helper3.getWritableDatabase();
            helper3.close();
            db3.close();

            AccessListDb.AccessListDbHelper helper4 = new AccessListDb.AccessListDbHelper(Intro.this);
            SQLiteDatabase db4 = helper4.getWritableDatabase();
            helper4.close();
            db4.close();
        }

        /**
         * Compares the server version with the app_version string resource on the first two
         * dot-separated parts only. A null or empty reply, or one without a dot, means no update.
         * Both strings need at least two parts, with numeric first and second parts, since those
         * are parsed with Double.parseDouble.
         */
        public boolean isUpdateRequired() {

            String url = commonUtils.buildVoipUrl(Intro.this) + "req=09";
            String version = commonUtils.fetchUrl(url);

            if (version == null) {
                return false;
            }
            if (version.equalsIgnoreCase("")) {
                return false;
            }
            if (version.contains(".") == false) {
                return false;
            }

            String[] serverVer = version.split("[.]");
            String[] useVer = getString(R.string.app_version).split("[.]");
            double serverMajor = Double.parseDouble(serverVer[0]);
            double appMajor = Double.parseDouble(useVer[0]);
            double serverMinor = Double.parseDouble(serverVer[1]);
            double appMinor = Double.parseDouble(useVer[1]);

            // Example: app 2.1 against server 2.3 has equal majors and a lower minor, so an update
            // is forced. App 3.0 against server 2.9 returns false at the major check. App 2.4
            // against server 2.4.7 returns false, because the third part is never read.
            if (appMajor > serverMajor) {
                return false;
            } else if (appMajor < serverMajor) {
                return true;
            } else if (appMinor < serverMinor) {
                return true;
            }

            return false;
        }

        /**
         * A null or empty account number counts as no account.
         */
        public boolean hasAccount() {

            String accountno = accountPrefs.getAccountNo(Intro.this);

            if (accountno == null) {
                return false;
            } else if (accountno.equalsIgnoreCase("")) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Called on the worker thread. It dismisses the loading progress through app before
         * starting SetKMCCid and finishing this activity.
         */
        public void openSetupScreen() {

            if (app != null) {
                app.dismissProgress();
            }

            Intent intent = new Intent(Intro.this, SetKMCCid.class);
            startActivity(intent);
            finish();
        }

        /**
         * Refreshes the stored SIP credentials. A null reply or one containing ERR leaves the
         * stored username, password and server untouched. A reply with no semicolon clears all
         * three.
         */
        public void fetchAccount() {

            String accountno = accountPrefs.getAccountNo(Intro.this);

            String url = commonUtils.buildVoipUrl(Intro.this) + "req=00&accountno=" + accountno;
            String rstAccount = commonUtils.fetchUrl(url);

            if (rstAccount == null) {
                return;
            }
            if (rstAccount.contains("ERR")) {
                return;
            }

            String username = null;
            String password = null;
            String server = null;
            if (rstAccount.contains(";") == false) {
                username = "";
                password = "";
                server = "";
            } else {
                // The limit -1 keeps empty parts; a field the reply lacks is stored empty.
                String[] rstDetail = rstAccount.split(";", -1);
                // Example: u;p;s stores u, p and s; u;p stores an empty server; u;;s stores an
                // empty password.
                username = rstDetail[0];
                password = rstDetail[1];
                server = rstDetail.length > 2 ? rstDetail[2] : "";
            }

            accountPrefs.setUsername(Intro.this, username);
            accountPrefs.setPassword(Intro.this, password);
            accountPrefs.setSipServer(Intro.this, server);
        }
    }

    /**
     * Runs on the main thread with InitThread's outcome and first dismisses the loading progress
     * when app is set. Message -1 shows the update dialog, whose button opens the store page and
     * closes the activity. Message 0 continues with checkPlayServicesAndStart, and any other code
     * only dismisses the progress.
     */
    Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (app != null) {
                app.dismissProgress();
            }

            switch(msg.what) {
                case -1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(Intro.this);
                    builder.setMessage(getString(R.string.please_update));
                    builder.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            // The market scheme is handled by the installed app store, and the id
                            // is this app's own package name.
                            intent.setData(Uri.parse("market://details?id=com.dradavio.namu"));
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.show();
                    break;
                case 0:
                    checkPlayServicesAndStart();
                    break;
            }
        }
    };

    // inner class, call state listener
    /**-------------------------------------------------------------
     * 전화 상태 감지 클래스
     * - 통화 중 착신되면 착신 전화를 끊고 발신자에게 SMS 를 보낸다
     ------------------------------------------------------------*/
    public class CallStateListener extends PhoneStateListener {

        public CallStateListener() {
            super();
        }

        /**
         * Acts only on RINGING. If varcallPrefs reports a call in progress, the incoming cellular
         * call is ended through the getITelephony method found by reflection. The caller is then
         * sent the sms_now_calling text. Each reflection or cast failure is only logged, so the
         * SMS is sent whether or not the call was ended.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    // 전화 착신 --> 알림
                    if (varcallPrefs.isCalling(Intro.this) == true) {
                        // The telephony service is fetched inside the callback each time a call
                        // rings.
                        TelephonyManager	telephonyManager = (TelephonyManager) Intro.this.getSystemService(Context.TELEPHONY_SERVICE);
                        try {
                            // Get the getITelephony() method
                            Class classTelephony = Class.forName(telephonyManager.getClass().getName());
                            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

                            // Ignore that the method is supposed to be private
                            methodGetITelephony.setAccessible(true);

                            // Invoke getITelephony() to get the ITelephony interface
                            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

                            // End the call through the ITelephony interface
                            CallEnder callEnder = (CallEnder) telephonyInterface;
                            // The cast succeeds only if the returned object implements CallEnder;
                            // a mismatch or a null result is caught by the last catch clause
                            // below.
                            callEnder.endCall();

                        } catch (ClassNotFoundException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call ClassNotFoundException " + ex.toString());

                        } catch (NoSuchMethodException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call NoSuchMethodException " + ex.toString());

                        } catch (IllegalAccessException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call IllegalAccessException " + ex.toString());

                        } catch (IllegalArgumentException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call IllegalArgumentException " + ex.toString());

                        } catch (InvocationTargetException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call InvocationTargetException" + ex.toString());

                        } catch (RemoteException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call RemoteException " + ex.toString());

                        } catch (ClassCastException | NullPointerException ex) {
                            commonUtils.logDebug("Intro.java", "::: Call no CallEnder " + ex.toString());
                        }

                        SmsManager sms = SmsManager.getDefault();
                        // No sent or delivery intents are passed, so the outcome of the SMS is not
                        // observed.
                        sms.sendTextMessage(incomingNumber, null, getString(R.string.sms_now_calling), null, null);
                    }
                    break;
            }
        }
    }

    /**
     * Creates the listener and subscribes it to call-state changes only. The listener uses
     * varcallPrefs and commonUtils, so initServices must have run first.
     */
    public void registerCallListener() {

        TelephonyManager manager = null;

        // 전화 이벤트 감지 리스너 등록
        callListener = new CallStateListener();
        manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        manager.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**-------------------------------------------------------------
     * Google Play 서비스 확인 후 푸시 등록
     ------------------------------------------------------------*/
    public void checkPlayServicesAndStart() {

        // activityContext is set only here, once InitThread has finished and updateHandler has
        // called this method.
        activityContext = this;

        // When Play Services are unavailable, Main still opens directly, after
        // isPlayServicesAvailable may already have shown its error dialog or finished the
        // activity.
        if (isPlayServicesAvailable()) {
            startPushRegistration();
        } else {
            commonUtils.logDebug("Intro.java", "::: No valid Google Play Services APK found");
            Intent intent = new Intent(Intro.this, Main.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Returns true only for SUCCESS. A recoverable error shows the Play Services resolution
     * dialog; any other error logs and finishes the activity. Both failure cases return false.
     */
    private boolean isPlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            } else {
                commonUtils.logDebug("Intro.java", "::: This device is not supported.");
                finish();
            }
            return false;
        }

        return true;
    }

    /**
     * Progress is shown again because updateHandler dismissed it, then token registration runs on
     * a worker thread.
     */
    private void startPushRegistration() {

        if (app != null) {
            app.showProgress(this, getString(R.string.loading));
        }

        PushRegisterThread thread = new PushRegisterThread();
        thread.start();
    }

    /**
     * Starts FirebaseInstanceIdService, sends the device token, and opens Main whatever the
     * registration result. The progress is dismissed here only when registration succeeds.
     */
    public class PushRegisterThread extends Thread {

        @Override
        public void run() {

            Intent intent = new Intent(getApplicationContext(), FirebaseInstanceIdService.class);
            // Starting the service only queues a request to the system; registerDeviceToken runs
            // straight after without waiting for it.
            startService(intent);

            // 디바이스 토큰 서버 등록
            boolean registerSuccess = registerDeviceToken();
            if (registerSuccess == true) {
                if (app != null) {
                    app.dismissProgress();
                }
            }

            Intent mainIntent = new Intent(Intro.this, Main.class);
            startActivity(mainIntent);
            finish();
        }
    }

    /**
     * Sends the token loaded by FirebaseIdPrefs together with the account number. The current
     * app_version is written to the Push preferences before the reply is examined, so it is
     * recorded even when registration fails. Only a reply containing ERR returns false.
     */
    private boolean registerDeviceToken() {

        String accountno = accountPrefs.getAccountNo(Intro.this);
        String	url = commonUtils.buildVoipUrl(Intro.this) + "req=31&accountno=" + accountno;
        url = url + "&token=" + FirebaseIdPrefs.loadInstanceId(this.getApplicationContext());
        url = url + "&fcm=fcm";

        String rst = commonUtils.fetchUrl(url);

        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;
        prefs = getSharedPreferences("Push", MODE_PRIVATE);
        editor = prefs.edit();
        editor.putString("appversion", getString(R.string.app_version));
        editor.commit();

        if (rst.contains("ERR")) {
            commonUtils.logDebug("Intro.java", "Send ERR Cannot store device token, please try next time");
            return false;
        } else {
            commonUtils.logDebug("Intro.java", "Send Success Store device token");
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // googleClient is built at the end of onCreate, which runs before onStart, so it is
        // non-null here.
        googleClient.connect();
        // The view action built here matches the one ended in onStop, with the same title and
        // URIs.
        Action viewAction = Action.newAction(Action.TYPE_VIEW,
                "Intro Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.dradavio.namu/http/host/path"));
        AppIndex.AppIndexApi.start(googleClient, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(Action.TYPE_VIEW,
                "Intro Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://com.dradavio.namu/http/host/path"));
        // end is called before disconnect, mirroring the connect-then-start order in onStart.
        AppIndex.AppIndexApi.end(googleClient, viewAction);
        googleClient.disconnect();
    }

    // 뒤로가기 버튼 무시
    @Override
    public void onBackPressed() {
        // Back presses are swallowed, so the startup flow cannot be cut short with the back key.
        return;
    }

}
