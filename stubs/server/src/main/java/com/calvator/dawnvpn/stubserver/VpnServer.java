// Stand-in for the vendor's VPN servers (which can't be had): a small working tunnel server on this
// machine, written from what the app's tunnel (VPNDataTransV2Channel, RemoteServer, TLSVPNEngeer) sends
// and expects. It relays each stream to its real target and answers DNS itself with this machine's resolver.
package com.calvator.dawnvpn.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * TLS on every address of the Store's server list, at the server's port and at 443 (the app's ping
 * probes 443), with the backend's certificate (its SANs name the servers' DomainName); UDP DNS on
 * {@link #DNS_ADDRESS}:53 for the app's direct lookups (-Ddawnvpn.dnsServer).
 *
 * <p>Each TLS record carries one frame: {@code type:u8 | sign[8] | seq:u64 | payload}. The client's first
 * frame (0x01) logs in with {"UserID","UserAuthTicket","IV"}: the ticket must be one the backend gave
 * that user; a user whose membership has ended gets 0x0e (time expired). Then per stream (its sign):
 * 0x02 opens it (ATYP ADDR PORT), 0x03 carries data, 0x01 closes it; this side answers 0x03 data, 0x01
 * when the target closes, 0x08 when the target can't be reached. A stream to port 53 is DNS over TCP.
 *
 * <p>In-process: {@code VpnServer v = new VpnServer(backend.store()); v.start(); ... v.stop();}
 */
public final class VpnServer {
    public static final int PING_PORT = 443, DNS_PORT = 53;
    public static final String DNS_ADDRESS = "127.0.0.2";
    private static final byte OPEN = 2, DATA = 3, CLOSE = 1, CONNECT_FAILED = 8, TIME_EXPIRED = 0x0e;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final SSLContext tls;
    private final List<ServerSocket> listeners = new ArrayList<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private DatagramSocket dns;
    private ExecutorService pool;

    public VpnServer(Store store) throws IOException, GeneralSecurityException {
        this.store = store;
        this.tls = new Keys().tls();
    }

    /** Listens on the addresses of the Store's server list as it is now. */
    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-vpn"); t.setDaemon(true); return t; });
        Set<InetSocketAddress> addresses = new LinkedHashSet<>();
        for (Store.VpnServer s : store.servers()) {
            addresses.add(new InetSocketAddress(s.ipv4(), s.port()));
            addresses.add(new InetSocketAddress(s.ipv4(), PING_PORT));
        }
        for (InetSocketAddress a : addresses) {
            SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
            server.setReuseAddress(true);
            server.bind(a, 50);
            listeners.add(server);
            pool.execute(() -> {
                while (!server.isClosed()) {
                    try {
                        Socket s = server.accept();
                        connections.add(s);
                        pool.execute(() -> serveTunnel(s));
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            });
        }
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(DNS_ADDRESS, DNS_PORT));
        dns = udp;
        pool.execute(() -> {
            byte[] buf = new byte[1500];
            while (!udp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    udp.receive(p);
                    byte[] answer = answerDns(ByteBuffer.wrap(p.getData(), 0, p.getLength()));
                    udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), or a malformed query (no answer)
                }
            }
        });
    }

    public synchronized void stop() {
        for (ServerSocket s : listeners) close(s);
        listeners.clear();
        for (Socket s : connections) close(s);
        if (dns != null) dns.close();
        if (pool != null) pool.shutdownNow();
        dns = null; pool = null;
    }

    /** The number of tunnel connections open now. */
    public int connectionCount() { return connections.size(); }

    /** Starts the backend and, on its store (logins are checked against its sessions), this server; blocks. */
    public static void main(String[] args) throws Exception {
        Backend b = new Backend();
        b.start();
        VpnServer v = new VpnServer(b.store());
        v.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { v.stop(); b.stop(); }));
        System.out.println("DawnVPN VPN server stand-in: " + v.listeners.stream().map(s -> s.getLocalSocketAddress().toString()).toList()
            + ", DNS udp " + DNS_ADDRESS + ":" + DNS_PORT);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- tunnel

    /** One tunnel connection: a login, then frames; one TLS record = one frame (JSSE reads a record at a time). */
    private void serveTunnel(Socket socket) {
        Map<String, Stream> streams = new ConcurrentHashMap<>();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] record = new byte[17 + 16384];
            int n = in.read(record);
            if (n < 17 || record[0] != CLOSE) return;
            JsonObject login = JsonParser.parseString(new String(record, 17, n - 17, StandardCharsets.UTF_8)).getAsJsonObject();
            Store.Session session = store.sessionByTicket(login.has("UserAuthTicket") ? login.get("UserAuthTicket").getAsString() : "");
            if (session == null || !login.has("UserID") || !session.email().equalsIgnoreCase(login.get("UserID").getAsString())) return;
            if (!store.account(session.email()).paid()) {
                send(out, TIME_EXPIRED, new byte[8], new byte[0]);
                return;
            }
            while ((n = in.read(record)) > 0) {
                if (n < 17) continue;
                byte[] sign = java.util.Arrays.copyOfRange(record, 1, 9);
                byte[] payload = java.util.Arrays.copyOfRange(record, 17, n);
                String key = HexFormat.of().formatHex(sign);
                switch (record[0]) {
                    case OPEN -> {
                        Stream stream = new Stream(out, sign, streams, key);
                        streams.put(key, stream);
                        stream.open(ByteBuffer.wrap(payload));
                    }
                    case DATA -> { Stream s = streams.get(key); if (s != null) s.fromClient(payload); }
                    case CLOSE -> { Stream s = streams.remove(key); if (s != null) s.close(false); }
                    default -> { }
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what no server takes
        } finally {
            for (Stream s : streams.values()) s.close(false);
            connections.remove(socket);
        }
    }

    private static void send(OutputStream out, byte type, byte[] sign, byte[] payload) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(17 + payload.length).put(type).put(sign).putLong(0).put(payload);
        synchronized (out) {
            out.write(frame.array());
            out.flush();
        }
    }

    /** One stream of a tunnel: a TCP connection to its target, or DNS answered here for port 53. */
    private final class Stream {
        private final OutputStream out;
        private final byte[] sign;
        private final Map<String, Stream> streams;
        private final String key;
        private final ByteArrayOutputStream dnsIn = new ByteArrayOutputStream();
        private boolean dnsStream, closed;
        private Socket target;

        Stream(OutputStream out, byte[] sign, Map<String, Stream> streams, String key) {
            this.out = out; this.sign = sign; this.streams = streams; this.key = key;
        }

        void open(ByteBuffer request) throws IOException {
            int atyp = request.get();
            InetAddress address;
            if (atyp == 3) {
                byte[] name = new byte[request.get() & 0xff];
                request.get(name);
                String host = new String(name, StandardCharsets.UTF_8);
                address = resolve(host);
            } else {
                byte[] raw = new byte[atyp == 4 ? 16 : 4];
                request.get(raw);
                address = InetAddress.getByAddress(raw);
            }
            int port = request.getShort() & 0xffff;
            if (port == DNS_PORT) {
                dnsStream = true;
                return;
            }
            Socket s = new Socket();
            try {
                if (address == null) throw new UnknownHostException();
                s.connect(new InetSocketAddress(address, port), 5000);
            } catch (IOException e) {
                s.close();
                streams.remove(key);
                send(out, CONNECT_FAILED, sign, new byte[0]);
                return;
            }
            target = s;
            pool.execute(this::toClient);
        }

        private InetAddress resolve(String host) {
            try { return InetAddress.getByName(host); } catch (UnknownHostException e) { return null; }
        }

        void fromClient(byte[] data) throws IOException {
            if (dnsStream) {
                dnsIn.write(data);
                ByteBuffer b = ByteBuffer.wrap(dnsIn.toByteArray());
                while (b.remaining() >= 2 && b.remaining() >= 2 + (b.getShort(b.position()) & 0xffff)) {
                    int len = b.getShort() & 0xffff;
                    byte[] answer = answerDns(b.slice(b.position(), len));
                    b.position(b.position() + len);
                    send(out, DATA, sign, ByteBuffer.allocate(2 + answer.length).putShort((short) answer.length).put(answer).array());
                }
                dnsIn.reset();
                dnsIn.write(b.array(), b.position(), b.remaining());
            } else if (target != null) {
                try {
                    target.getOutputStream().write(data);
                } catch (IOException e) {
                    close(true);
                }
            }
        }

        private void toClient() {
            byte[] buf = new byte[8192];
            try {
                InputStream in = target.getInputStream();
                int n;
                while ((n = in.read(buf)) > 0) send(out, DATA, sign, java.util.Arrays.copyOf(buf, n));
            } catch (IOException e) {
                // target or tunnel closed
            }
            close(true);
        }

        /** tellClient: the target ended, so the client hears a close (with 100-200 bytes of padding). */
        synchronized void close(boolean tellClient) {
            if (closed) return;
            closed = true;
            streams.remove(key);
            if (target != null) VpnServer.close(target);
            if (tellClient) {
                byte[] padding = new byte[100 + RANDOM.nextInt(101)];
                RANDOM.nextBytes(padding);
                try { send(out, CLOSE, sign, padding); } catch (IOException e) { /* tunnel gone */ }
            }
        }
    }

    // ---------------------------------------------------------------- DNS

    /** The answer to one DNS query (A/AAAA from this machine's resolver; NXDOMAIN when it knows no address). */
    static byte[] answerDns(ByteBuffer q) {
        q = q.slice();
        int id = q.getShort() & 0xffff, flags = q.getShort() & 0xffff, qdcount = q.getShort() & 0xffff;
        q.position(12);
        StringBuilder name = new StringBuilder();
        for (int len; (len = q.get() & 0xff) != 0; ) {
            byte[] label = new byte[len];
            q.get(label);
            name.append(name.length() == 0 ? "" : ".").append(new String(label, StandardCharsets.US_ASCII));
        }
        int qtype = q.getShort() & 0xffff;
        q.getShort(); // class
        int questionEnd = q.position();
        List<byte[]> addresses = new ArrayList<>();
        int rcode = 0;
        if (qdcount != 1) {
            rcode = 4; // not implemented
        } else {
            try {
                for (InetAddress a : InetAddress.getAllByName(name.toString())) {
                    if ((qtype == 1 && a instanceof Inet4Address) || (qtype == 28 && a instanceof Inet6Address)) addresses.add(a.getAddress());
                }
            } catch (UnknownHostException e) {
                rcode = 3;
            }
        }
        ByteBuffer r = ByteBuffer.allocate(questionEnd + addresses.size() * 28);
        r.putShort((short) id).putShort((short) (0x8080 | (flags & 0x0100) | rcode))
            .putShort((short) 1).putShort((short) addresses.size()).putShort((short) 0).putShort((short) 0);
        r.put(q.duplicate().position(12).limit(questionEnd));
        for (byte[] a : addresses) {
            r.putShort((short) 0xc00c).putShort((short) qtype).putShort((short) 1).putInt(60).putShort((short) a.length).put(a);
        }
        return java.util.Arrays.copyOf(r.array(), r.position());
    }

    private static void close(java.io.Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }
}
