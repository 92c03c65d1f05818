// Part of the backend stand-in (see BackendServer): stands in for the design-status websocket. A minimal RFC 6455
// server on loopback: the client subscribes with {"channel": …, "credentials": {"token": …, "hash": …}} and gets
// {"channel": …, "message": {status, step, total, encoded_id, folder_id, company_id, …}} frames for that channel,
// starting with the channel's latest status. Answers pings; closes with 1008 on unknown credentials or foreign channels.
package stubs.server;

import com.google.gson.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import static stubs.server.Store.*;

final class WsServer {
    private final ServerSocket socket;
    private final Store store;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, Set<Conn>> subscribers = new ConcurrentHashMap<>();
    private final Map<String, String> latest = new ConcurrentHashMap<>();
    private final Map<String, Long> owners = new ConcurrentHashMap<>();

    WsServer(int port, Store store) throws IOException {
        this.store = store;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::accept, "backend-stub-ws");
        t.setDaemon(true);
        t.start();
    }

    int port() { return socket.getLocalPort(); }

    /** Only this user may subscribe to the channel. */
    void own(String channel, long userId) { owners.put(channel, userId); }

    void publish(String channel, JsonObject message) {
        String text = obj("channel", channel, "message", message).toString();
        latest.put(channel, text);
        for (Conn c : subscribers.getOrDefault(channel, Set.of())) c.send(1, text.getBytes(StandardCharsets.UTF_8));
    }

    void close() {
        try { socket.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Conn c = new Conn(socket.accept());
                conns.add(c);
                Thread t = new Thread(c, "backend-stub-ws-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void onText(Conn c, String text) {
        JsonObject msg;
        try { msg = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { c.closeWith(1003, "Not JSON"); return; }
        String channel = s(msg, "channel");
        JsonObject cred = msg.has("credentials") && msg.get("credentials").isJsonObject() ? msg.getAsJsonObject("credentials") : new JsonObject();
        Store.User user;
        synchronized (store) { user = store.userByCredentials(s(cred, "token"), s(cred, "hash")); }
        Long owner = channel == null ? null : owners.get(channel);
        if (channel == null || user == null || owner != null && owner != user.id) { c.closeWith(1008, "Not allowed"); return; }
        subscribers.computeIfAbsent(channel, k -> ConcurrentHashMap.newKeySet()).add(c);
        String last = latest.get(channel);
        if (last != null) c.send(1, last.getBytes(StandardCharsets.UTF_8));
    }

    private final class Conn implements Runnable {
        private final Socket s;
        private OutputStream out;

        Conn(Socket s) { this.s = s; }

        public void run() {
            try (s) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = s.getOutputStream();
                String key = null;
                // The handshake only reads Sec-WebSocket-Key from the headers. RFC 6455 also has a
                // server check the request line, Upgrade, Connection and Sec-WebSocket-Version
                // headers; this stub ignores all of them and answers 400 only when the key is
                // missing.
                for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                    if (line.toLowerCase(Locale.ROOT).startsWith("sec-websocket-key:")) key = line.substring(18).trim();
                if (key == null) {
                    out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                synchronized (this) {
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                            + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                java.io.ByteArrayOutputStream message = new java.io.ByteArrayOutputStream();
                int messageOp = 0;
                while (true) {
                    int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                    int op = b0 & 0x0F;
                    long len = b1 & 0x7F;
                    if (len == 126) len = in.readUnsignedShort();
                    else if (len == 127) len = in.readLong();
                    if (len > 16 << 20) { closeWith(1009, "Too big"); return; }
                    byte[] mask = new byte[4];
                    // This stub accepts an unmasked client frame, because the mask then stays all
                    // zero and the payload passes through unchanged. RFC 6455 instead requires a
                    // server to close the connection when a client frame arrives unmasked.
                    if ((b1 & 0x80) != 0) in.readFully(mask);
                    byte[] data = new byte[(int) len];
                    in.readFully(data);
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                    if (op == 8) { send(8, data); return; }
                    if (op == 9) { send(10, data); continue; }
                    if (op == 10) continue;
                    if (op != 0) { messageOp = op; message.reset(); }
                    message.write(data);
                    // This stub does not validate the payload as UTF-8.
                    // ByteArrayOutputStream.toString puts replacement characters in place of
                    // malformed bytes, whereas RFC 6455 has the endpoint fail the connection with
                    // close code 1007.
                    if ((b0 & 0x80) != 0 && messageOp == 1) onText(this, message.toString(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // the client went away
            } finally {
                conns.remove(this);
                subscribers.values().forEach(set -> set.remove(this));
            }
        }

        private String readLine(DataInputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') sb.append((char) c);
            return sb.toString();
        }

        synchronized void send(int op, byte[] data) {
            try {
                out.write(0x80 | op);
                if (data.length < 126) out.write(data.length);
                else if (data.length < 65536) { out.write(126); out.write(data.length >> 8); out.write(data.length & 0xFF); }
                else { out.write(127); for (int i = 7; i >= 0; i--) out.write((int) ((long) data.length >> (8 * i)) & 0xFF); }
                out.write(data);
                out.flush();
            } catch (IOException | RuntimeException e) {
                close();
            }
        }

        void closeWith(int code, String reason) {
            byte[] r = reason.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[2 + r.length];
            data[0] = (byte) (code >> 8);
            data[1] = (byte) code;
            System.arraycopy(r, 0, data, 2, r.length);
            send(8, data);
            close();
        }

        void close() {
            try { s.close(); } catch (IOException ignored) { }
        }
    }
}
