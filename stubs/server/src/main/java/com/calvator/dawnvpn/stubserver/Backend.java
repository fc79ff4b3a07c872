// Stand-in for the vendor's backend (which can't be had): one small server for every address the app
// calls, doing the real work on its own Store. Host names reach it through the hosts file beside this
// module (-Djdk.net.hosts.file), HTTPS through its truststore (-Djavax.net.ssl.trustStore).
package com.calvator.dawnvpn.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on 127.0.0.1:443, HTTP on 127.0.0.1:80 (same routes on both, chosen by the file name of
 * the path; config documents also by host) and the raw tcp:// login form on 127.0.0.1:8080.
 * Usable in-process: {@code Backend b = new Backend(); b.start(); b.store().addUser(..); ... b.stop();}
 */
public final class Backend {
    public static final String ADDRESS = "127.0.0.1";
    public static final int HTTPS_PORT = 443, HTTP_PORT = 80, TCP_LOGIN_PORT = 8080;
    /** Password of truststore.p12 (and of the keystore). */
    public static final String TRUSTSTORE_PASSWORD = Keys.KEYSTORE_PASSWORD;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Set<String> REPORTS = Set.of("serverping", "serverping_full_v3", "logpost", "connectstatus",
        "paylog", "morecoin", "adsreport", "adsclientreport", "googlepay", "checkwebstatus");
    /** Reports whose body is raw text, though sent as a form. */
    private static final Set<String> RAW_BODY = Set.of("serverping", "serverping_full_v3", "logpost", "connectstatus");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
        TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Store store;
    private final Keys keys;
    private final int[] ports;
    private HttpsServer https;
    private HttpServer http;
    private ServerSocket tcp;
    private ExecutorService pool;

    record Answer(Map<String, Object> body, long time) {}
    private final Map<String, Answer> recent = new HashMap<>();

    record Reply(int code, String type, byte[] body) {
        static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8)); }
        static Reply notFound() { return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8)); }
    }

    public Backend() throws IOException, GeneralSecurityException { this(new Store(), HTTPS_PORT, HTTP_PORT, TCP_LOGIN_PORT); }

    /** Ports may be 0 (any free port; see {@link #port}). */
    public Backend(Store store, int httpsPort, int httpPort, int tcpPort) throws IOException, GeneralSecurityException {
        this.store = store;
        this.keys = new Keys();
        this.ports = new int[] {httpsPort, httpPort, tcpPort};
    }

    public Store store() { return store; }

    /** The bound port: 0 = HTTPS, 1 = HTTP, 2 = tcp login. */
    public int port(int which) { return ports[which]; }

    public synchronized void start() throws IOException, GeneralSecurityException {
        InetAddress lo = InetAddress.getByName(ADDRESS);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-backend"); t.setDaemon(true); return t; });
        https = HttpsServer.create(new InetSocketAddress(lo, ports[0]), 50);
        SSLContext tls = keys.tls();
        tls.createSSLEngine(); // sets the TLS classes up now, with the security providers the JVM has at start
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        http = HttpServer.create(new InetSocketAddress(lo, ports[1]), 50);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
        tcp = new ServerSocket(ports[2], 50, lo);
        ports[0] = https.getAddress().getPort();
        ports[1] = http.getAddress().getPort();
        ports[2] = tcp.getLocalPort();
        ServerSocket listening = tcp;
        pool.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket s = listening.accept();
                    pool.execute(() -> serveTcp(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public synchronized void stop() {
        if (https != null) https.stop(0);
        if (http != null) http.stop(0);
        try { if (tcp != null) tcp.close(); } catch (IOException ignored) { }
        if (pool != null) pool.shutdownNow();
        https = null; http = null; tcp = null; pool = null;
    }

    /** Starts on the standard ports (or on the three given: https http tcp) and blocks. */
    public static void main(String[] args) throws Exception {
        Backend b = args.length == 3
            ? new Backend(new Store(), Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]))
            : new Backend();
        b.start();
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("DawnVPN backend stand-in: https " + ADDRESS + ":" + b.port(0) + ", http :" + b.port(1) + ", tcp login :" + b.port(2));
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            String file = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            String name = file.toLowerCase(Locale.ROOT);
            String endpoint = name.endsWith(".aspx") ? name.substring(0, name.length() - 5) : name;
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = form(ex.getRequestURI().getRawQuery());
            if (!RAW_BODY.contains(endpoint)) fields.putAll(form(body));
            if (REPORTS.contains(endpoint)) store.record(new Store.Report(endpoint, host, fields, body, Instant.now()));
            r = route(host, path, file, endpoint, fields);
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        ex.getResponseBody().write(r.body());
        ex.close();
    }

    private Reply route(String host, String path, String file, String endpoint, Map<String, String> f) throws Exception {
        switch (endpoint) {
            case "privateproinfo", "config-info", "config-info.txt": return configDocument(host, path);
            case "login_sampleco_v3": return Reply.text(login(f, "http", false));
            case "registernewuser_v3": return Reply.json(register(f));
            case "forgetpassword": return Reply.json(forgetPassword(f));
            case "changepassword": return Reply.json(changePassword(f));
            case "pay": return Reply.json(giftCard(f));
            case "googlepay": return Reply.json(googlePay(f));
            case "wxpay": return weChatPay(f);
            case "checkwebstatus": return Reply.json(store.webStatusUrls());
            case "morecoin": return Reply.json(ajax(false, "claim recorded, no days granted", 0));
            case "forceremotesites.txt": return Reply.text(String.join("\n", store.forceRemoteSites()) + "\n");
            default:
        }
        if (REPORTS.contains(endpoint)) return Reply.json(ajax(true, "", 0));
        if (endpoint.endsWith("_applist.txt")) {
            List<String> apps = store.appList(file.substring(0, file.length() - "_applist.txt".length()));
            return apps == null ? Reply.notFound() : Reply.text(String.join("\n", apps) + "\n");
        }
        if (path.startsWith("/download/")) {
            byte[] b = store.file(file);
            return b == null ? Reply.notFound() : new Reply(200, file.endsWith(".png") ? "image/png" : "application/octet-stream", b);
        }
        if (path.startsWith("/appdetail/")) {
            return store.appListed(file) ? Reply.text("<html><body><h1>" + file + "</h1></body></html>")
                : new Reply(404, "text/html; charset=utf-8", "<html><body>页面不存在</body></html>".getBytes(StandardCharsets.UTF_8));
        }
        return path.equals("/") ? Reply.text("DawnVPN backend stand-in: " + host + "\n") : Reply.notFound();
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, Object> ajax(Object object, String message, int status) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Object", object);
        m.put("Message", message);
        m.put("Status", status);
        return m;
    }

    // ---------------------------------------------------------------- config documents

    /** Base64 of {Content, Sign}; from api.github.com wrapped once more in a contents-API entity. */
    private Reply configDocument(String host, String path) throws GeneralSecurityException {
        Map<String, Object> config = store.config();
        String content = GSON.toJson(config), sign = keys.sign(content);
        Boolean forged = store.forgedConfig(host);
        if (forged != null) {
            config.put("ServiceEmail", "forged@" + host);
            config.put("ConfigTimeTicket", Long.toString(Long.parseLong((String) config.get("ConfigTimeTicket")) + 1));
            content = GSON.toJson(config);
            if (!forged) sign = "";
        }
        Map<String, String> doc = new LinkedHashMap<>();
        doc.put("Content", content);
        doc.put("Sign", sign);
        String file = Base64.getEncoder().encodeToString(GSON.toJson(doc).getBytes(StandardCharsets.UTF_8));
        if (!host.equals("api.github.com")) return Reply.text(file);
        // /repos/<owner>/<repo>/contents/<path>
        String[] p = path.split("/", 6);
        // A path shorter than /repos/<owner>/<repo>/contents/<path> still gets a file entity here,
        // with an empty repo or name, where the GitHub contents API answers 404.
        String repo = p.length > 3 ? p[2] + "/" + p[3] : "", name = p.length > 5 ? p[5] : "";
        byte[] bytes = file.getBytes(StandardCharsets.US_ASCII);
        String sha = gitBlobSha(bytes), api = "https://api.github.com/repos/" + repo;
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("name", name.substring(name.lastIndexOf('/') + 1));
        e.put("path", name);
        e.put("sha", sha);
        e.put("size", bytes.length);
        // The request's ref query is not read and every link names branch master, unlike the
        // GitHub contents API, which serves the given ref or else the repository's default branch.
        e.put("url", api + "/contents/" + name + "?ref=master");
        e.put("html_url", "https://github.com/" + repo + "/blob/master/" + name);
        e.put("git_url", api + "/git/blobs/" + sha);
        e.put("download_url", "https://raw.githubusercontent.com/" + repo + "/master/" + name);
        e.put("type", "file");
        e.put("content", Base64.getMimeEncoder(60, new byte[] {'\n'}).encodeToString(bytes) + "\n");
        e.put("encoding", "base64");
        e.put("_links", Map.of("self", e.get("url"), "git", e.get("git_url"), "html", e.get("html_url")));
        return Reply.json(e);
    }

    private static String gitBlobSha(byte[] b) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(("blob " + b.length + "\0").getBytes(StandardCharsets.US_ASCII));
        return HexFormat.of().formatHex(md.digest(b));
    }

    // ---------------------------------------------------------------- account endpoints

    /** The login answer: Base64 of the LoginUserInfo JSON. */
    String login(Map<String, String> f, String transport, boolean passwordUrlEncoded) {
        String email = f.getOrDefault("UserID", ""), password = f.getOrDefault("Password", "");
        if (passwordUrlEncoded) password = URLDecoder.decode(password, StandardCharsets.UTF_8);
        byte[] sessionKey = null;
        String desKey = f.getOrDefault("DesKey", "");
        if (!desKey.isEmpty()) {
            try {
                sessionKey = keys.decryptDesKey(desKey);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                return loginFailure(email, -4, "DesKey is not sealed with this server's public key");
            }
            String iv = f.getOrDefault("IV", "");
            if (!iv.isEmpty() && !Arrays.equals(Base64.getUrlDecoder().decode(iv.trim()), sessionKey))
                return loginFailure(email, -4, "IV does not match DesKey");
        }
        if (store.refused(f.getOrDefault("Country", f.get("country")))) return loginFailure(email, -3210, "region not served");
        Store.Account a = store.account(email);
        if (a == null) return loginFailure(email, -2, "user does not exist");
        if (!a.password.equals(password)) return loginFailure(email, -3, "wrong password");

        String ticket = Store.randomToken(24);
        store.addSession(new Store.Session(a.email, sessionKey == null ? "" : HexFormat.of().formatHex(sessionKey), ticket, transport, Instant.now()));
        boolean paid = a.paid();
        Map<String, Object> m = store.product();
        m.put("status", 0);
        m.put("Error", "");
        m.put("UserID", a.email);
        m.put("Password", a.password);
        m.put("UserAuthTicket", ticket);
        m.put("userAuthTicket", ticket); // the key the app's renamed LoginUserInfo field reads
        m.put("IV", a.iv);
        m.put("UDPHead", a.udpHead);
        m.put("ActiveCode", a.activeCode);
        m.put("FriendCode", a.activeCode);
        m.put("Deviceid", f.getOrDefault("deviceid", ""));
        m.put("DeviceName", f.getOrDefault("devicename", ""));
        m.put("Language", f.getOrDefault("Language", ""));
        m.put("EmailChecked", true);
        m.put("Servers", servers(paid));
        var end = a.membershipEnd.atZone(ZoneId.systemDefault());
        m.put("Ticket", DAY.format(end));
        m.put("ExpireDate", TIME.format(end));
        m.put("MemberShipExpired", TIME.format(end));
        m.put("leftsecond", Math.max(0, a.membershipEnd.getEpochSecond() - Instant.now().getEpochSecond()));
        m.put("PaidUser", paid);
        m.put("UserLevel", paid ? "10001" : "00001"); // the levels the app reads: 00001 free, 10001 paid
        m.put("membershipType", paid ? "paid" : "free");
        m.put("ShowADV", !paid);
        return Base64.getEncoder().encodeToString(GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    private static String loginFailure(String email, int status, String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("Error", error);
        m.put("UserID", email);
        m.put("UserAuthTicket", "");
        m.put("userAuthTicket", "");
        m.put("Servers", List.of());
        return Base64.getEncoder().encodeToString(GSON.toJson(m).getBytes(StandardCharsets.UTF_8));
    }

    /** The store's server list as ProxyServerInfo JSON; a server needing pay shows 0.0.0.0 to unpaid accounts. */
    private List<Map<String, Object>> servers(boolean paid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Store.VpnServer s : store.servers()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ServerID", s.id());
            m.put("ServerName", s.name());
            m.put("ServerArea", s.country());
            m.put("Country", s.country().toLowerCase(Locale.ROOT));
            m.put("ServerIPV4", s.payNeed() == 1 && !paid ? "0.0.0.0" : s.ipv4());
            m.put("ServerIPV4Status", 1);
            m.put("ServerIPV6", "");
            m.put("ServerIPV6Status", 0);
            m.put("ServerProtocol", "TLS");
            m.put("ServerTCPPort", s.port());
            m.put("ServerUDPPort", s.port());
            m.put("DomainName", s.domain());
            m.put("ServerStatus", 1);
            m.put("AccessRule", 0);
            m.put("HTTPSDBEncrypy", true);
            m.put("PacketErrorHead", "");
            m.put("PacketHead", Map.of("Confuse", Map.of("confusePoint", 0, "confuselength", 0, "confuseType", 0),
                "LengthPoint", 3, "Packet", "", "ReturnPacket", ""));
            m.put("CheckPacket", "");
            m.put("PacketreturnHeadLen", 0);
            m.put("WebDownloadUrl", "");
            m.put("ShareServer", 0);
            m.put("Pings", 0);
            m.put("PingFals", 0);
            m.put("PayNeed", s.payNeed());
            list.add(m);
        }
        return list;
    }

    /**
     * The app sends each account request to every login URL at once (HTTPS and tcp://), so one request
     * arrives several times: a repeat of the same fields within a minute gets the first one's answer.
     */
    private Map<String, Object> once(String endpoint, Map<String, String> f, List<String> keys, Supplier<Map<String, Object>> work) {
        StringBuilder id = new StringBuilder(endpoint);
        for (String k : keys) id.append('\n').append(f.getOrDefault(k, ""));
        long now = System.currentTimeMillis();
        synchronized (recent) {
            recent.values().removeIf(a -> a.time() < now - 60_000);
            return recent.computeIfAbsent(id.toString(), k -> new Answer(work.get(), now)).body();
        }
    }

    Map<String, Object> register(Map<String, String> f) {
        return once("register", f, List.of("email", "Password", "SurePassword", "deviceid", "Country", "GiftCode"), () -> {
            String email = f.getOrDefault("email", "").trim(), password = f.getOrDefault("Password", "");
            if (store.refused(f.get("Country"))) return ajax(false, "registration is closed in your region", -4003);
            if (!email.contains("@")) return ajax(false, "invalid e-mail address", -1);
            if (password.isEmpty() || !password.equals(f.get("SurePassword"))) return ajax(false, "passwords are empty or differ", -1);
            if (!store.addUser(email, password, f.getOrDefault("GiftCode", ""), f.getOrDefault("Country", "")))
                return ajax(false, "user already exists", -1);
            return ajax(true, "", 0);
        });
    }

    /** Makes a reset code and "mails" it: kept in the store's mailbox and printed. */
    Map<String, Object> forgetPassword(Map<String, String> f) {
        return once("forgetpassword", f, List.of("emailadderess"), () -> {
            String email = f.getOrDefault("emailadderess", "");
            if (store.account(email) == null) return ajax(false, "user does not exist", -2);
            System.out.println("DawnVPN backend stand-in: mail to " + email + ": your reset code is " + store.newResetCode(email));
            return ajax(true, "a reset code was mailed", 0);
        });
    }

    Map<String, Object> changePassword(Map<String, String> f) {
        return once("changepassword", f, List.of("EmailAddress", "Password", "Code"), () -> {
            String email = f.getOrDefault("EmailAddress", ""), password = f.getOrDefault("Password", "");
            if (store.account(email) == null) return ajax(false, "user does not exist", -2);
            if (password.isEmpty()) return ajax(false, "empty password", -1);
            if (!store.takeResetCode(email, f.get("Code"))) return ajax(false, "wrong or used code", -1);
            store.setPassword(email, password);
            return ajax(true, "", 0);
        });
    }

    Map<String, Object> giftCard(Map<String, String> f) {
        Store.Account a = store.account(f.getOrDefault("userid", ""));
        if (a == null) return ajax(null, "user does not exist", -2);
        Store.GiftCard card = store.redeem(f.getOrDefault("GiftCode", ""), f.getOrDefault("Password", ""));
        if (card == null) return ajax(null, "unknown, used or wrong gift card", -1);
        Instant now = Instant.now(), from = a.membershipEnd.isAfter(now) ? a.membershipEnd : now;
        store.setMembershipEnd(a.email, from.plusSeconds(card.days() * 86400L));
        return ajax(payList(now, a), "Success", 0);
    }

    /** Records the purchase (done in handle); grants nothing: a test sets membership ends itself. */
    Map<String, Object> googlePay(Map<String, String> f) {
        Store.Account a = store.account(f.getOrDefault("userid", ""));
        if (a == null) return ajax(null, "user does not exist", -2);
        return ajax(payList(Instant.now(), a), "purchase recorded", 0);
    }

    private Map<String, Object> payList(Instant payDate, Store.Account a) {
        return Map.of("PayDate", TIME.format(payDate.atZone(ZoneId.systemDefault())), "Account", a.email,
            "ExpireDate", TIME.format(store.membershipEnd(a.email).atZone(ZoneId.systemDefault())));
    }

    /** The WeChat pay page: a new order, its pay URL and a PNG QR code of it (JSON with datatype=json). */
    private Reply weChatPay(Map<String, String> f) {
        Store.Account a = store.account(f.getOrDefault("userid", ""));
        if (a == null) return Reply.notFound();
        String id = HexFormat.of().formatHex(Base64.getDecoder().decode(Store.randomToken(9)));
        String payUrl = "weixin://wxpay/bizpayurl?pr=" + id;
        store.addPayOrder(new Store.PayOrder(id, a.email, f.getOrDefault("plan", ""), payUrl, Instant.now()));
        String img = Base64.getEncoder().encodeToString(Images.qrPng(payUrl));
        if (!"json".equals(f.get("datatype")))
            return new Reply(200, "text/html; charset=utf-8", ("<html><body><img src=\"data:image/png;base64," + img + "\"><p>"
                + payUrl + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        return Reply.json(Map.of("PayUrl", payUrl, "Img", img, "Status", 0));
    }

    // ---------------------------------------------------------------- raw tcp:// form

    /** Reads "<tag>\r\ndata:<b64url JSON>" (no terminator: complete once the JSON decodes), answers, closes. */
    private void serveTcp(Socket s) {
        try (s) {
            s.setSoTimeout(250);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            long deadline = System.currentTimeMillis() + 15_000;
            String tag = null;
            JsonObject json = null;
            while (json == null && System.currentTimeMillis() < deadline) {
                int n;
                try { n = in.read(buf); } catch (SocketTimeoutException e) { continue; }
                if (n < 0) break;
                got.write(buf, 0, n);
                String text = got.toString(StandardCharsets.UTF_8);
                int nl = text.indexOf("\r\n");
                if (nl < 0 || !text.startsWith("data:", nl + 2)) continue;
                tag = text.substring(0, nl).trim();
                json = decodeJson(text.substring(nl + 7).trim());
            }
            if (json == null) return;
            Map<String, String> f = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : json.entrySet())
                f.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            String answer = switch (tag) {
                case "logv2" -> login(f, "tcp", true);
                case "exrgt" -> GSON.toJson(register(f));
                case "fgpas" -> GSON.toJson(forgetPassword(f));
                case "chgps" -> GSON.toJson(changePassword(f));
                case "paydt" -> GSON.toJson(giftCard(f));
                default -> GSON.toJson(ajax(false, "unknown request " + tag, -1));
            };
            s.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static JsonObject decodeJson(String b64) {
        if (b64.isEmpty() || b64.length() % 4 != 0) return null;
        try {
            String text = new String(Base64.getUrlDecoder().decode(b64), StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{") || !text.endsWith("}")) return null;
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
