/*
 * Stateless helpers shared across the app: phone-number cleanup toward the 82 country-code form,
 * amount formatting, VoIP server URL building and a blocking HTTP GET, debug logging into the
 * signal database, call history inserts, and simple dialogs. Several build on each other:
 * normalizePhoneNumber calls stripDialingPrefix, logDebug and the call-log savers stamp rows with
 * formatGmtDate, and fetchUrl reports through logDebug. fetchUrl blocks on the network, so callers
 * such as ApplicationClass's ServerRequestThread run it off the main thread.
 */
package com.dradavio.namu.func;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dradavio.debug.LogReader;
import com.dradavio.namu.R;
import com.dradavio.namu.dialer.DialerFragment;
import com.dradavio.namu.storage.AccountPrefs;
import com.dradavio.namu.storage.HistoryDb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

public class CommonUtils {
    // ------------------------------------------------------------------------------------------------------------------

    public String generateRandomDigits(int len) {
        // Each digit is (int)(Math.random() * 10), so 0 to 9. Leading zeros survive because the
        // result is a string, and a len of 0 or less yields an empty string.
        String msg = "";
        for (int i = 0; i < len; i++) {
            msg += Integer.toString((int) (Math.random() * 10));
        }
        return msg;
    }

    public boolean isNumeric(String s) {
        // An empty string gives false and only ASCII 0-9 pass, so "-1" and "1.5" fail; null
        // throws.
        if (s.equals(""))
            return false;

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9')
                return false;
        }

        return true;
    }

    public String encodeUnicodeHex(String targetString) {
        StringBuffer sb = new StringBuffer();
        // Each UTF-16 unit becomes four uppercase hex digits, zero-padded: "A b" gives 0041, 0020
        // and 0062, joined as 004100200062.
        for (int i = 0; i < targetString.length(); i++) {
            if (targetString.charAt(i) == ' ') {
                sb.append("0020");
            } else {
                String m = Integer.toHexString(targetString.charAt(i));
                if (m.length() == 1)
                    m = "000" + m;
                if (m.length() == 2)
                    m = "00" + m;
                if (m.length() == 3)
                    m = "0" + m;
                sb.append(m);
            }
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }

    public String removeDashes(String s) {
        return s.replaceAll("-", "");
    }

    public String toInternationalNumber(String number) {
        // A leading 0 is replaced by 82, so 01012345678 becomes 821012345678; anything else,
        // including an empty string, comes back unchanged.
        if (number.startsWith("0")) {
            String s = number.substring(1);
            s = "82" + s;
            return s;
        } else {
            return number;
        }
    }

    public String buildVoipUrl(Context context) {
        String url = "http://www.voip-server.example/mvoip/index.asp?cocode=NAMU&ver="
                + context.getString(R.string.app_version) + "&group=NAMU&";
        // The system property namu.server (scheme, host and port) points the app at another server.
        String server = System.getProperty("namu.server");
        // The override keeps everything from /mvoip/ onward and swaps in the property's scheme,
        // host and port in front of it. The URL always ends with '&', so callers can append
        // parameters.
        if (server != null)
            url = server + url.substring(url.indexOf("/mvoip/"));

        return url;
    }

    public String formatNumber(String s) {
        String str = "";
        DecimalFormat d;
        // Non-numeric input throws NumberFormatException. Grouping with up to two decimals turns
        // 1234567.891 into 1,234,567.89 in a locale that uses commas.
        double amount = Double.parseDouble(s);
        d = new DecimalFormat("###,###.##");
        str = d.format(amount);
        return str;
    }

    public String formatCurrency(String cur, String s) {
        String str = "";
        DecimalFormat d;
        double amount = Double.parseDouble(s);

        // KRW drops the fraction: 1500.7 formats as 1,501, rounded half-even.
        if (cur.equalsIgnoreCase("KRW")) {
            d = new DecimalFormat("###,###");
        } else {
            d = new DecimalFormat("###,###.##");
        }

        str = d.format(amount);
        return str;
    }

    public String fetchUrl(String url) {
        logDebug("Common.getUrl", "url=" + url);

        StringBuilder responseString = new StringBuilder();
        try {
            HttpURLConnection conn = null;
            URL neturl = new URL(url);

            // Both branches open the connection the same way; HttpsURLConnection is a subclass of
            // HttpURLConnection, so conn can hold either.
            String protocol = neturl.getProtocol().toLowerCase(Locale.getDefault());
            if (protocol.equals("https")) {
                HttpsURLConnection httpsconn = (HttpsURLConnection) neturl.openConnection();
                conn = httpsconn;
            } else {
                conn = (HttpURLConnection) neturl.openConnection();
            }

            if (conn != null) {
                // The connect step waits at most 5 seconds and each read at most 3; a timeout
                // returns an empty string.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(3000);
                conn.setUseCaches(false);

                int respCode = conn.getResponseCode();
                if (respCode != 200) {
                    logDebug("Common.getUrl", "conn.getResponseCode()=" + respCode);
                }

                // Only a 200 response is read; any other code leaves the body empty, so the method
                // returns "" just as it does on an exception. Lines are joined with no separator,
                // so a body of "a" and "b" on two lines returns "ab".
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                    String line;
                    while ((line = br.readLine()) != null) {
                        responseString.append(line);
                    }
                    br.close();
                }
                conn.disconnect();
            }
        } catch (SocketTimeoutException e) {
            logDebug("Common.getUrl", e.toString());
            return "";
        } catch (IOException e) {
            logDebug("Common.getUrl", e.toString());
            return "";
        }

        logDebug("Common  4", responseString.toString());
        return responseString.toString();
    }

    // ------------------------------------------------------------------------------------------------------------------

    public String normalizePhoneNumber(String rawNumber) {
        if (rawNumber == null)
            return "";

        if (rawNumber.equalsIgnoreCase(""))
            return "";

        // Spaces, dashes and plus signs go first, then one dialing prefix, then a leading 0
        // becomes 82: "001-1-555" ends as 1555 and "010-1234-5678" as 821012345678.
        rawNumber = rawNumber.replaceAll(" ", "");
        rawNumber = rawNumber.replaceAll("-", "");
        rawNumber = rawNumber.replaceAll("[+]", "");
        rawNumber = stripDialingPrefix(rawNumber);

        String number = "";
        if (rawNumber.startsWith("0")) {
            number = rawNumber.substring(1);
            number = "82" + number;
        } else
            number = rawNumber;

        return number;
    }

    public String formatGmtDate(String tz) {
        // Only ids of the form GMT plus an offset pass; anything with a slash, backslash or dot,
        // or not starting with GMT, returns an empty string.
        if (tz.contains("/") || tz.contains("\\") || tz.contains("."))
            return "";

        if (!tz.startsWith("GMT"))
            return "";

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeZone(TimeZone.getTimeZone(tz));

        int year = rightNow.get(Calendar.YEAR);
        int month = rightNow.get(Calendar.MONTH);
        int day = rightNow.get(Calendar.DAY_OF_MONTH);
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        int minute = rightNow.get(Calendar.MINUTE);
        int second = rightNow.get(Calendar.SECOND);

        String year_str = Integer.toString(year);
        // Calendar months count from 0, hence the +1.
        String month_str = Integer.toString(month + 1);
        String day_str = Integer.toString(day);
        String hour_str = Integer.toString(hour);
        String minute_str = Integer.toString(minute);
        String second_str = Integer.toString(second);

        // Date parts stay unpadded while time parts get two digits, giving the form yyyy/M/d
        // HH:mm:ss.
        String str = year_str + "/" + month_str + "/" + day_str + " " ;

        if (hour_str.length() == 1)
            hour_str = "0" + hour_str;
        if (minute_str.length() == 1)
            minute_str = "0" + minute_str;
        if (second_str.length() == 1)
            second_str = "0" + second_str;

        str += hour_str + ":" + minute_str + ":" + second_str;

        return str;
    }

    // ------------------------------------------------------------------------------------------------------------------

    // While debug mode is on, each line goes into the signal table that the Debug screen lists.
    public void logDebug(String location, String msg){
        Context context = DialerFragment.appContext;
        // Logging needs the static context from DialerFragment and debug mode turned on; otherwise
        // the message is dropped.
        if (context == null || !new AccountPrefs().isDebugMode(context))
            return;

        ContentValues values = new ContentValues();
        values.put("msg", location + " : " + msg);
        // Timestamps use the fixed GMT+09:00 zone, whatever zone the device uses.
        values.put("date", formatGmtDate("GMT+09:00"));
        // The app logs from many threads; one writer at a time keeps sig.db from being locked.
        synchronized (LogReader.class) {
            LogReader.SignalDbHelper helper = new LogReader.SignalDbHelper(context);
            helper.getWritableDatabase().insert("signal", null, values);
            helper.close();
        }
    }

    // Strips a leading space and known dialing prefixes
    public String stripDialingPrefix(String str) {
        // Only one leading space is removed, then at most one prefix, tested in order. So
        // 00700821012 becomes 821012, while 00701234 keeps all its digits because only 00700 is
        // listed.
        if (str.startsWith(" "))
            str = str.substring(1);

        if (str.startsWith("001"))
            str = str.substring(3);

        else if (str.startsWith("002"))
            str = str.substring(3);

        else if (str.startsWith("00700"))
            str = str.substring(5);

        else if (str.startsWith("008"))
            str = str.substring(3);

        else if (str.startsWith("00385"))
            str = str.substring(5);

        else if (str.startsWith("00365"))
            str = str.substring(5);

        else if (str.startsWith("00321"))
            str = str.substring(5);

        return str;
    }

    public String getOwnPhoneNumber(Context context) {
        String number = "";
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tMgr == null)
            return "";

        number = tMgr.getLine1Number();
        if (number == null)
            return "";

        if (number.equalsIgnoreCase(""))
            return "";

        number = number.replaceAll("-", "");
        // With "+" already removed, the "82" check is what turns +821012345678 into 01012345678.
        number = number.replaceAll("[+]", "");

        if (number.startsWith("+82")) {
            number = "0" + number.substring(3);
        }

        if (number.startsWith("82")) {
            number = "0" + number.substring(2);
        }

        return number;
    }

    public String urlEncodeUtf8(String s) {
        try {
            // Spaces become "+" and reserved characters become percent-escapes, so "a b&c" gives
            // a+b%26c. The output is ASCII, so the byte round trip leaves it unchanged. On any
            // exception, including null input, the argument comes back as given.
            String strOut = URLEncoder.encode(s, "UTF-8");
            s = new String(strOut.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {

        } catch (Exception ex) {

        }

        return s;
    }

    // ------------------------------------------------------------------------------------------------------------------

    public void saveCallLog(Activity activity, String number, String duration) {
        // Rows are stamped in GMT+09:00 and written through HistoryDb.insertHistory; the helper
        // and the database are closed after each insert.
        String strDate = formatGmtDate("GMT+09:00");
        HistoryDb historyDb = new HistoryDb();
        HistoryDb.HistoryDbHelper dbHelper = new HistoryDb.HistoryDbHelper(activity);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        historyDb.insertHistory(db, number, duration, strDate);

        dbHelper.close();
        db.close();
    }

    public void saveCallLogDetailed(Activity activity, String number, String duration, String cost) {
        String strDate = formatGmtDate("GMT+09:00");
        HistoryDb historyDb = new HistoryDb();
        HistoryDb.HistoryDbHelper dbHelper = new HistoryDb.HistoryDbHelper(activity);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        historyDb.insertHistory(db, number, duration, strDate);

        dbHelper.close();
        db.close();
    }


    // ------------------------------------------------------------------------------------------------------------------

    public void showAlert(Context context, String message) {
        // The button only closes the dialog; its label comes from R.string.submit.
        AlertDialog.Builder alert_dlg = new AlertDialog.Builder(context);
        alert_dlg.setMessage(message);
        alert_dlg.setPositiveButton(context.getString(R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alert_dlg.show();
    }

    public void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
