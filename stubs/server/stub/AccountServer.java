// Account server stand-in: the app's HTTP account server can't be had here, so this small server
// keeps accounts in memory, loaded from accounts.txt beside it, and answers each req= request of
// the app from that state. Mail and SMS it would send (auth numbers), SMS it would deliver and
// callbacks it would place are written to its console instead: it commands no telephone network.
// Start: java stubs/server/stub/AccountServer.java <port> [data file]
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Reads the data file once in the constructor: each line has the form key=field|field, and lines
 * that start with # or have no = are skipped. start binds the server to the loopback address only.
 * handle decodes the query into a map and runs answer under the instance lock, so requests coming
 * through HTTP change the shared maps one at a time. answer picks the account by accountno, or by
 * from for req 07. Req 09 needs no account, and req 05 matches on the user field instead. Unknown
 * accounts get ERR:001 and unknown req codes get ERR:999.
 */
public class AccountServer {
    public static class Account {
        public String accountNo, user, password, sipServer, callerId, phone, line070, plan, expiry, lineStatus, mail;
        public double balance;
        public int ping;
        public boolean agreed;
        public String pendingPlan = "", token = "", callType = "", globalNumber = "";
        public Map<String, String> device = new HashMap<>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<>();
    public final Map<String, Double> vouchers = new HashMap<>();
    public final List<String> usedVouchers = new ArrayList<>();
    public final Map<String, String> access = new LinkedHashMap<>();
    public final Map<String, String> rates = new HashMap<>();
    public final Map<String, String[]> plans = new HashMap<>();
    public final Map<String, List<String>> missed = new HashMap<>();
    public final List<String> log = new ArrayList<>();
    public String version = "1.0", notice = "N";
    public double smsPrice = 0.05;
    private final Random random = new Random();
    private HttpServer server;

    public AccountServer(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || !line.contains("=")) continue;
            String key = line.substring(0, line.indexOf('='));
            String[] f = line.substring(line.indexOf('=') + 1).split("\\|", -1);
            switch (key) {
                case "account":
                    Account a = new Account();
                    a.accountNo = f[0]; a.user = f[1]; a.password = f[2]; a.sipServer = f[3];
                    a.balance = Double.parseDouble(f[4]); a.callerId = f[5]; a.phone = f[6]; a.line070 = f[7];
                    a.plan = f[8]; a.expiry = f[9]; a.lineStatus = f[10]; a.ping = Integer.parseInt(f[11]);
                    a.agreed = f[12].equals("Y"); a.mail = f[13];
                    accounts.put(a.accountNo, a);
                    break;
                case "voucher": vouchers.put(f[0], Double.parseDouble(f[1])); break;
                case "access": access.put(f[0], f[1]); break;
                case "rate": rates.put(f[0], f[1]); break;
                case "plan": plans.put(f[0], new String[]{f[1], f[2]}); break;
                case "version": version = f[0]; break;
                case "sms_price": smsPrice = Double.parseDouble(f[0]); break;
                case "notice": notice = f[0]; break;
                case "missed": missed.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f[1]); break;
                default: break;
            }
        }
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        String body;
        synchronized (this) {
            body = answer(q);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void note(String line) {
        log.add(line);
        System.out.println("[account server] " + line);
    }

    private static String money(double d) {
        return String.valueOf(Math.round(d * 100) / 100.0);
    }

    private double planPriceUsd(String planId) {
        String[] plan = plans.get(planId);
        return plan == null ? 0 : Double.parseDouble(plan[1]) / Double.parseDouble(rates.get("KRW"));
    }

    public String answer(Map<String, String> q) {
        String req = q.getOrDefault("req", "");
        if (req.equals("09")) return version;
        if (req.equals("05")) {
            for (Account a : accounts.values()) {
                if (a.user.equals(q.get("accountno")))
                    return "Sip No Status: " + a.lineStatus + " (" + a.ping + " ms) Useragent namu";
            }
            return "ERR:001";
        }
        Account a = accounts.get(q.getOrDefault(req.equals("07") ? "from" : "accountno", ""));
        if (a == null) return "ERR:001";
        switch (req) {
            case "00":
                return a.user.isEmpty() ? "ERR:002" : a.user + ";" + a.password + ";" + a.sipServer;
            case "01": return "OK";
            case "03":
                if (q.containsKey("callerid") && !q.get("callerid").isEmpty()) a.callerId = q.get("callerid");
                return a.callerId;
            case "04": return money(a.balance);
            case "06": {
                String code = q.getOrDefault("vouchers", "");
                if (code.isEmpty()) return "ERR:002";
                if (!vouchers.containsKey(code)) return "ERR:003";
                if (usedVouchers.contains(code)) return "ERR:004";
                usedVouchers.add(code);
                a.balance += vouchers.get(code);
                return "SUCCESS:" + money(a.balance);
            }
            case "07": {
                if (a.balance < smsPrice) return "ERR:006";
                a.balance -= smsPrice;
                note("sms " + log.size() + " to " + q.get("to") + " unionoff=" + q.get("unionoff") + " text=" + q.get("text"));
                return "ID:" + log.size();
            }
            case "10": {
                boolean extend = !a.line070.isEmpty();
                String planId = extend ? planIdOf(a.plan) : a.pendingPlan;
                double price = planPriceUsd(planId);
                if (a.balance < price) return "FAIL:001";
                a.balance -= price;
                if (!extend) {
                    a.line070 = "8270" + (10000000 + random.nextInt(90000000));
                    a.plan = plans.containsKey(planId) ? plans.get(planId)[0] : "OUT";
                }
                a.expiry = extend && !a.expiry.isEmpty() ? (Integer.parseInt(a.expiry.substring(0, 4)) + 1) + a.expiry.substring(4) : LocalDate.now().plusYears(1).format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                a.lineStatus = "OK";
                note((extend ? "070 line extended " : "070 line joined ") + a.line070 + " for " + a.accountNo);
                return a.line070;
            }
            case "11": return a.line070.isEmpty() ? "EMPTY" : a.line070;
            case "12":
                a.device.putAll(q);
                return "OK";
            case "13": {
                String rate = rates.get(q.getOrDefault("code", ""));
                return rate == null ? "ERR:002" : rate;
            }
            case "23":
                a.pendingPlan = q.getOrDefault("plan", "");
                note("join details of " + a.accountNo + ": " + q.get("name") + " " + q.get("birth") + " " + a.pendingPlan);
                return "OK";
            case "24": return a.line070.isEmpty() ? "N" : "Y";
            case "27": return a.plan.isEmpty() ? "OUT" : a.plan;
            case "31":
                a.token = q.getOrDefault("token", "");
                return "OK";
            case "32":
                a.phone = q.getOrDefault("phonenum", "");
                return "OK";
            case "33": return a.phone;
            case "34": {
                List<String> calls = missed.remove(a.accountNo);
                if (calls == null || calls.isEmpty()) return "FAIL";
                StringBuilder sb = new StringBuilder();
                for (String c : calls) sb.append(c).append('|');
                return sb.toString();
            }
            case "36": {
                String mail = q.getOrDefault("mailto", "");
                if (mail.isEmpty()) return "ERR:001";
                for (Account other : accounts.values()) {
                    if (other != a && mail.equalsIgnoreCase(other.mail)) return "FAIL:001";
                }
                a.mail = mail;
                String auth = String.valueOf(100000 + random.nextInt(900000));
                note("mail to " + mail + ": auth number " + auth);
                return auth;
            }
            case "38":
                note("sms to " + q.get("phonenum") + ": auth number " + q.get("auth"));
                return "OK";
            case "39": return a.expiry;
            case "51": return missed.containsKey(a.accountNo) ? "MISSED" : "FAIL:001";
            case "61":
                note("callback for " + a.accountNo + " from " + q.get("src") + " to " + q.get("dest"));
                return "OK";
            case "62": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : access.entrySet()) sb.append(e.getKey()).append(';').append(e.getValue()).append('|');
                return sb.toString();
            }
            case "63":
                a.callType = q.getOrDefault("calltype", "");
                return "OK";
            case "64":
                a.globalNumber = q.getOrDefault("g_number", "");
                return "SUCCESS";
            case "70": return notice;
            case "71":
                if (!"1".equals(q.get("check"))) a.agreed = true;
                return a.agreed ? "Y" : "N";
            default: return "ERR:999";
        }
    }

    private String planIdOf(String word) {
        for (Map.Entry<String, String[]> e : plans.entrySet()) {
            if (e.getValue()[0].equals(word)) return e.getKey();
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/server/stub/accounts.txt");
        int port = new AccountServer(data).start(Integer.parseInt(args[0]));
        System.out.println("[account server] listening on http://127.0.0.1:" + port);
    }
}
