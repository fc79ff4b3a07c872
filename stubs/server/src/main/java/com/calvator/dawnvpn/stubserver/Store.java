// Stand-in for the vendor's backend (which can't be had): the small in-memory store behind every endpoint.
package com.calvator.dawnvpn.stubserver;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Accounts, reset codes ("mailbox"), gift cards, received reports, the VPN server list, the
 * config document and the product values of the login answer. Every method is synchronized.
 * Accounts are unpaid: a new account's membership ended before it was made; only
 * {@link #setMembershipEnd} and a gift card a test put in ({@link #putGiftCard}) change it.
 */
public class Store {
    public static final class Account {
        public final String email;
        public String password;
        public Instant membershipEnd;
        public final String activeCode, iv, udpHead, invitedBy, country;
        Account(String email, String password, String invitedBy, String country) {
            this.email = email; this.password = password; this.invitedBy = invitedBy; this.country = country;
            membershipEnd = Instant.now().minusSeconds(1);
            activeCode = randomToken(6); iv = randomToken(16); udpHead = randomToken(8);
        }
        public boolean paid() { return membershipEnd.isAfter(Instant.now()); }
    }
    /** One stand-in VPN server of the login answer's list; payNeed 1 hides its address from unpaid accounts. */
    public record VpnServer(String id, String name, String country, String ipv4, int port, String domain, int payNeed) {}
    /** One received request: endpoint name (e.g. "serverping_full_v3", "morecoin"), host, query/form fields, raw body. */
    public record Report(String endpoint, String host, Map<String, String> fields, String body, Instant time) {}
    /** One login: the session key (hex) the client sent RSA-encrypted in DesKey, the ticket it got. */
    public record Session(String email, String sessionKeyHex, String ticket, String transport, Instant time) {}
    public record GiftCard(String serial, String password, int days) {}
    public record PayOrder(String id, String email, String plan, String payUrl, Instant time) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> mailbox = new LinkedHashMap<>();
    private final Map<String, GiftCard> giftCards = new LinkedHashMap<>();
    private final Set<String> usedCards = new HashSet<>();
    private final List<Report> reports = new ArrayList<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<PayOrder> payOrders = new ArrayList<>();
    private List<VpnServer> servers = defaultServers();
    private final Map<String, Object> config = new LinkedHashMap<>();
    private final Map<String, Object> product = new LinkedHashMap<>();
    private final Map<String, List<String>> appLists = new TreeMap<>();
    private List<String> forceRemoteSites = new ArrayList<>(List.of("www.google.com", "www.youtube.com", "twitter.com"));
    private List<String> webStatusUrls = new ArrayList<>(List.of("https://www.vendor-one.example/", "https://www.vendor-two.example/", "https://www.vendor.example/"));
    private final Set<String> refusedCountries = new HashSet<>();
    private final Set<String> listedApps = new HashSet<>(List.of("com.tencent.mm", "com.eg.android.AlipayGphone"));
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private long configTicket;
    private final Map<String, Boolean> forgedConfigHosts = new LinkedHashMap<>();

    public Store() {
        String here = "https://www.vendor-one.example";
        String[] login = {here, "tcp://www.vendor-one.example:" + Backend.TCP_LOGIN_PORT};
        config.put("LoginUrl", login);
        config.put("RootWebUrl", login);
        config.put("ConfigUrl", new String[] {here + "/api/PrivateProInfo.aspx?android",
            "http://ipv6.vendor-two.example/api/PrivateProInfo.aspx?android",
            "https://api.github.com/repos/example-owner/example-repo/contents/config-info?ref=master",
            "https://raw.githubusercontent.com/example-owner/example-repo/master/config-info",
            "https://master.dl.sourceforge.net/project/example-project/config-info.txt",
            "https://gitlab.com/example-owner/example-repo/raw/master/config-info.txt?inline=false",
            "https://www2.vendor-two.example/api/PrivateProInfo.aspx?android",
            "http://ipv6_2.vendor-two.example/api/PrivateProInfo.aspx?android",
            "http://ipv6.vendor-three.example/api/PrivateProInfo.aspx?android",
            "https://www.vendor-two.example/api/PrivateProInfo.aspx?android"});
        config.put("DebugServer", "debug.vendor-four.example");
        config.put("DebugServerPort", 8225);
        config.put("ServiceEmail", "support@vendor.example");
        config.put("v", "https://t.me/example_group");
        config.put("ServiceTeleChannel", "https://t.me/+EXAMPLE_INVITE");
        config.put("ServiceTwitter", "https://twitter.com/example_account");
        config.put("ServiceYoutubeChannel", "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID");
        config.put("PayCardByAddress", "https://www.vendor.example/paycard.aspx");
        config.put("AndroidClientUrl", "https://www.vpn-downloads.example/download/dawnvpn.apk");
        config.put("AndroidClientVersion", "1.3.9.175");
        config.put("AndroidClientVersionCode", "175");
        config.put("AndroidLiteClientVersionCode", 175);
        config.put("MaxAdvPerDay", 3);
        config.put("ShowADVForce", false);
        config.put("TrainDomain", "");
        config.put("TrainServers", new String[0]);
        bumpConfigTicket();
        for (String plan : new String[] {"Week", "Month", "HalfYear", "Year"}) {
            product.put(plan + "WeiChatUrl", "https://pay.example/api/wxpay.aspx?plan=" + plan);
            for (String way : new String[] {"BankUrl", "AliPayUrl", "USDTUrl"}) product.put(plan + way, "");
        }
        answer("WeekPrice", "2.99", "MonthPrice", "9.99", "HalfYearPrice", "49.99", "YearPrice", "89.99",
            "MonthTrial", 0, "HalfYearTrial", 0, "YearTrial", 0,
            "GoogleProductID", "dawnvpn_month", "GoogleHalfYearProductID", "dawnvpn_halfyear", "GoogleYearProductID", "dawnvpn_year",
            "GooglePayStatus", 1, "BankPayStatus", 1, "ECoinPayStatus", 0, "PayGiftCard", true, "CoinPayUrl", "",
            "PayVIPUrl", "", "PayWeekUrl", "", "PayMonthUrl", "", "PayHalfYearUrl", "", "PayYearUrl", "", "SupportPayVip", false,
            "TelgramService", "https://t.me/example_support", "YoutubeService", "", "TwitterService", "", "InstramService", "",
            "FaceBookService", "", "VPNChannelCount", 1, "ByPassCountry", "CN", "MultiPathSupport", false,
            "SupportHomePage", "https://www.vendor.example/", "LoginHomePage", "https://www.vendor.example/",
            "IPV6TestDomain", "ipv6.vendor-two.example", "TestWebSite", webStatusUrls.toArray(new String[0]),
            "WhiteList", new String[0], "BlockADVDomains", new String[0], "GarbleDomains", new String[0],
            "ForcePay", false, "ForcePayTitle", "Membership required", "ForcePaySummary", "", "ForcePayUrl", "https://www.vendor.example/",
            "StopUse", false, "StopUseTitle", "", "StopUseSummary", "", "StopUseUrl", "https://www.vendor.example/",
            "renewfeealert", false, "renewtitle", "", "renewcontentline1", "", "renewcontentline2", "", "renewurl", "", "renewOperTitle", "",
            "ShowConnectSuccessWarning", false, "ConnectSuccessWarning", "", "ConnectSuccessUrl", "", "ShowWaningButton", false,
            "WaringButtonUrl", "", "ShowRateWarning", false, "ShowVip", false, "DataPack", 0, "ValidDataPacket", 0,
            "NetPacketPlan", "", "NetPacketUseage", "", "ServerSign", "", "AdvTime", 0, "AdvUserCount", 0,
            "Android_Version", "1.3.9.175", "membershipRootOrder", "");
        appLists.put("CN", new ArrayList<>(List.of("com.tencent.mm", "com.eg.android.AlipayGphone", "com.sina.weibo")));
        files.put("dawnvpn.apk", Images.placeholderApk());
        files.put("notify.png", Images.qrPng("https://www.vendor.example/"));
    }

    private void answer(Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) product.put((String) keyValues[i], keyValues[i + 1]);
    }

    static List<VpnServer> defaultServers() {
        return List.of(new VpnServer("1", "Loopback 1", "US", "127.0.0.2", 8443, "vpn1.dawnvpn.example", 1),
            new VpnServer("2", "Loopback 2", "JP", "127.0.0.3", 8443, "vpn2.dawnvpn.example", 1));
    }

    static String randomToken(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().encodeToString(b);
    }

    private static String key(String email) { return email == null ? "" : email.trim().toLowerCase(Locale.ROOT); }

    // ---- accounts ----
    /** Adds an unpaid account (membership end already past); false if the e-mail is taken. */
    public synchronized boolean addUser(String email, String password) { return addUser(email, password, "", ""); }
    synchronized boolean addUser(String email, String password, String invitedBy, String country) {
        if (accounts.containsKey(key(email))) return false;
        accounts.put(key(email), new Account(email.trim(), password, invitedBy, country));
        return true;
    }
    public synchronized Account account(String email) { return accounts.get(key(email)); }
    public synchronized void setMembershipEnd(String email, Instant end) { accounts.get(key(email)).membershipEnd = end; }
    public synchronized Instant membershipEnd(String email) { return accounts.get(key(email)).membershipEnd; }
    synchronized void setPassword(String email, String password) { accounts.get(key(email)).password = password; }

    // ---- mailbox (reset codes) ----
    synchronized String newResetCode(String email) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        mailbox.put(key(email), code);
        return code;
    }
    /** The last reset code mailed to this account, or null. */
    public synchronized String mailboxCode(String email) { return mailbox.get(key(email)); }
    synchronized boolean takeResetCode(String email, String code) {
        return code != null && !code.isEmpty() && code.trim().equals(mailbox.get(key(email))) && mailbox.remove(key(email)) != null;
    }

    // ---- gift cards ----
    public synchronized void putGiftCard(String serial, String password, int days) { giftCards.put(serial, new GiftCard(serial, password, days)); }
    /** The card if it exists, matches and is unused (then it is marked used); null otherwise. */
    synchronized GiftCard redeem(String serial, String password) {
        GiftCard c = giftCards.get(serial);
        if (c == null || !c.password().equals(password) || !usedCards.add(serial)) return null;
        return c;
    }

    // ---- reports / sessions / orders ----
    synchronized void record(Report r) { reports.add(r); }
    /** Received reports of one endpoint (null: all), oldest first. */
    public synchronized List<Report> reports(String endpoint) {
        return reports.stream().filter(r -> endpoint == null || r.endpoint().equals(endpoint)).toList();
    }
    synchronized void addSession(Session s) { sessions.add(s); }
    public synchronized List<Session> sessions() { return List.copyOf(sessions); }
    /** The login that was given this UserAuthTicket, or null (for the VPN server stand-in). */
    public synchronized Session sessionByTicket(String ticket) {
        return sessions.stream().filter(s -> s.ticket().equals(ticket)).findFirst().orElse(null);
    }
    synchronized void addPayOrder(PayOrder o) { payOrders.add(o); }
    public synchronized List<PayOrder> payOrders() { return List.copyOf(payOrders); }

    // ---- settings ----
    public synchronized List<VpnServer> servers() { return servers; }
    public synchronized void setServers(List<VpnServer> list) { servers = List.copyOf(list); }
    /** Sets one ConfigVersion key (its JSON name, e.g. "LoginUrl", "v"); the config gets a newer ConfigTimeTicket. */
    public synchronized void setConfigValue(String key, Object value) { config.put(key, value); bumpConfigTicket(); }
    public synchronized Map<String, Object> config() { return new LinkedHashMap<>(config); }
    private void bumpConfigTicket() {
        configTicket = Math.max(configTicket + 1, System.currentTimeMillis());
        config.put("ConfigTimeTicket", Long.toString(configTicket));
    }
    /**
     * From this host on, the config document is a forgery the app must refuse: signed=true is a tampered
     * one (content changed after signing: another ServiceEmail, a newer ConfigTimeTicket), false one with no Sign.
     */
    public synchronized void forgeConfig(String host, boolean signed) { forgedConfigHosts.put(host.toLowerCase(Locale.ROOT), signed); }
    /** null: the host serves the genuine document; else whether its forgery carries the genuine Sign. */
    synchronized Boolean forgedConfig(String host) { return forgedConfigHosts.get(host); }
    /** Sets one product/pay key of the login answer (e.g. "MonthPrice", "GoogleProductID", "MonthWeiChatUrl"). */
    public synchronized void setProductValue(String key, Object value) { product.put(key, value); }
    synchronized Map<String, Object> product() { return new LinkedHashMap<>(product); }
    public synchronized void setAppList(String country, List<String> packages) { appLists.put(country, List.copyOf(packages)); }
    synchronized List<String> appList(String country) { return appLists.get(country); }
    public synchronized void setForceRemoteSites(List<String> domains) { forceRemoteSites = List.copyOf(domains); }
    synchronized List<String> forceRemoteSites() { return forceRemoteSites; }
    public synchronized void setWebStatusUrls(List<String> urls) { webStatusUrls = List.copyOf(urls); }
    synchronized List<String> webStatusUrls() { return webStatusUrls; }
    /** Countries (ISO code) refused at login (-3210) and registration (-4003). */
    public synchronized void refuseCountry(String country) { refusedCountries.add(country.toUpperCase(Locale.ROOT)); }
    synchronized boolean refused(String country) { return country != null && refusedCountries.contains(country.toUpperCase(Locale.ROOT)); }
    /** Packages sj.qq.com/appdetail/<pkg> answers as listed. */
    public synchronized void listApp(String pkg) { listedApps.add(pkg); }
    synchronized boolean appListed(String pkg) { return listedApps.contains(pkg); }
    /** A file served at /download/<name> on every host. */
    public synchronized void putFile(String name, byte[] content) { files.put(name, content.clone()); }
    synchronized byte[] file(String name) { return files.get(name); }
}
