package com.calvator.dawnvpn.database;

import com.google.gson.Gson;

/**
 * The connection profile the UI writes (privateprovpn.conf, shadowsocks.conf) and bg.VpnService
 * reads. IV, packetHead and UDPHead hold utils.encodeValue text. Public fields for Kotlin property
 * syntax, plus the setters LogonMemberShip calls.
 */
public class NewProfile {
    public String servers = "";
    public String domains = "";
    public boolean ipv6 = false;
    public String IV = "";
    public String password = "";
    public String byPassLocalCountry = "";
    public String packetHead = "";
    public String UDPHead = "";
    public String userAuthTicket = "";
    public String host = "";
    public String host2 = "";
    public String host3 = "";
    public String hostWebDomain = "";
    public String route = "all";
    public int remotePort = 443;
    public int fullRedirect = 0;

    public void setServers(String servers) { this.servers = servers; }
    public void setDomains(String domains) { this.domains = domains; }
    public void setIpv6(boolean ipv6) { this.ipv6 = ipv6; }
    public void setIV(String iv) { this.IV = iv; }
    public void setPassword(String password) { this.password = password; }
    public void setUserAuthTicket(String userAuthTicket) { this.userAuthTicket = userAuthTicket; }

    public String toJson() { return new Gson().toJson(this); }
}
