package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media service's HTTP servers, on loopback, and its TURN server's UDP port:
 * <ul>
 * <li>channel info ({@link #channelUrl}): hands out the config of a channel it knows
 * ({@link #addChannel}) to a request whose checksum is the channel's token, or, for a channel
 * without one, the MD5 of "appkey.uid.curtime"; an unknown channel gets code 404, a wrong
 * checksum 401. The config names the TURN server below and a room token;</li>
 * <li>relogin config ({@link #rejoinUrl}): the TURN servers ({@link #setTurnServers}) for a
 * channel it handed out, 404 for another;</li>
 * <li>net detect ({@link #detectUrl}): the TURN server to probe;</li>
 * <li>room server ({@link #roomUrl}): command 10001 makes the given user the main area of the
 * room when the Token header is the room's token (else 401) and the user was given the channel
 * or joined the room on the IM server ({@link #addRoomUser}) (else 404);</li>
 * <li>the TURN server's UDP port echoes each datagram, for the probes of net detection.</li>
 * </ul>
 * Each request's path and parameters are kept for the test to read.
 */
public class RtcServer implements AutoCloseable {
    private final HttpServer server;

    private final DatagramSocket turn;

    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private final Map<String, Long> channelIds = new ConcurrentHashMap<>();

    private final Map<Long, String> roomTokens = new ConcurrentHashMap<>();

    private final Map<Long, Set<Long>> members = new ConcurrentHashMap<>();

    private final Map<Long, Long> mainAreas = new ConcurrentHashMap<>();

    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    private volatile JSONArray turnServers;

    public RtcServer() throws IOException {
        turn = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        turnServers = new JSONArray().put(new JSONArray().put(turnAddress()));
        Thread echo = new Thread(this::echo, "rtc-server-turn");
        echo.setDaemon(true);
        echo.start();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/nrtc/getChannelInfos.action", exchange -> handle(exchange, this::channelInfo));
        server.createContext("/nrtc/rejoin.action", exchange -> handle(exchange, this::rejoin));
        server.createContext("/nrtc/detect.action", exchange -> handle(exchange, this::detect));
        server.createContext("/v1/sdk/command/rooms", exchange -> handle(exchange, this::room));
        server.start();
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String channelUrl() {
        return base() + "/nrtc/getChannelInfos.action";
    }

    public String rejoinUrl() {
        return base() + "/nrtc/rejoin.action";
    }

    public String detectUrl() {
        return base() + "/nrtc/detect.action";
    }

    public String roomUrl() {
        return base() + "/v1/sdk/command/rooms";
    }

    /**
     * The TURN server's "host:port".
     */
    public String turnAddress() {
        return "127.0.0.1:" + turn.getLocalPort();
    }

    /**
     * A channel the server knows; a null token lets a request sign with the MD5 checksum.
     */
    public long addChannel(String name, String token) {
        if (token != null) {
            tokens.put(name, token);
        }
        return channelIds.computeIfAbsent(name, n -> 1000L + channelIds.size());
    }

    /**
     * A user who joined a room that the IM server's call service made, with the room's token.
     */
    public void addRoomUser(long channelId, String token, long uid) {
        roomTokens.put(channelId, token);
        members.computeIfAbsent(channelId, c -> ConcurrentHashMap.newKeySet()).add(uid);
    }

    /**
     * The TURN server groups the relogin config hands out from now on.
     */
    public void setTurnServers(String... addresses) {
        JSONArray group = new JSONArray();
        for (String address : addresses) {
            group.put(address);
        }
        turnServers = new JSONArray().put(group);
    }

    /**
     * The user made the main area of the channel's room, or null.
     */
    public Long mainArea(long channelId) {
        return mainAreas.get(channelId);
    }

    /**
     * Each request's parameters (query, header Token and JSON body fields), with its path under
     * "path", in arrival order.
     */
    public List<Map<String, String>> requests() {
        return requests;
    }

    private JSONObject channelInfo(Map<String, String> p) throws Exception {
        String name = p.get("channelName");
        Long cid = channelIds.get(name);
        if (cid == null) {
            return error(404, "channel not exist");
        }
        String token = tokens.get(name);
        String expected = token != null ? token : md5(p.get("appkey") + '.' + p.get("uid") + '.' + p.get("curtime"));
        if (!expected.equals(p.get("checksum"))) {
            return error(401, "checksum error");
        }
        members.computeIfAbsent(cid, c -> ConcurrentHashMap.newKeySet()).add(Long.parseLong(p.get("uid")));
        String roomToken = roomTokens.computeIfAbsent(cid, c -> "room-" + c);
        JSONObject ips = new JSONObject().put("turnaddrs", new JSONArray().put(new JSONArray().put(turnAddress())))
                .put("proxyaddrs", new JSONArray()).put("token", roomToken);
        return new JSONObject().put("code", 200).put("cid", cid).put("token", "media-" + cid).put("ips", ips)
                .put("config", new JSONObject().put("net", new JSONObject().put("p2p", false).put("record", false)));
    }

    private JSONObject rejoin(Map<String, String> p) throws Exception {
        if (!members.containsKey(Long.parseLong(p.get("channelId")))) {
            return error(404, "channel not exist");
        }
        JSONObject ips = new JSONObject().put("turnaddrs", turnServers).put("proxyaddrs", new JSONArray());
        return new JSONObject().put("code", 200).put("ips", ips);
    }

    private JSONObject detect(Map<String, String> p) throws Exception {
        return new JSONObject().put("code", 200).put("turnaddrs", new JSONArray().put(turnAddress()))
                .put("proxyaddrs", new JSONArray());
    }

    private JSONObject room(Map<String, String> p) throws Exception {
        long cid = Long.parseLong(p.get("path").substring(p.get("path").lastIndexOf('/') + 1));
        if (!"10001".equals(p.get("cmd"))) {
            return new JSONObject().put("code", 400).put("errmsg", "unknown command");
        }
        if (!String.valueOf(roomTokens.get(cid)).equals(p.get("Token"))) {
            return new JSONObject().put("code", 401).put("errmsg", "token invalid");
        }
        long uid = Long.parseLong(p.get("uid"));
        if (!members.getOrDefault(cid, Set.of()).contains(uid)) {
            return new JSONObject().put("code", 404).put("errmsg", "user not in room");
        }
        mainAreas.put(cid, uid);
        return new JSONObject().put("code", 200);
    }

    private static JSONObject error(int code, String desc) throws Exception {
        return new JSONObject().put("code", code).put("desc", desc);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private interface Service {
        JSONObject answer(Map<String, String> parameters) throws Exception;
    }

    private void handle(HttpExchange exchange, Service service) throws IOException {
        Map<String, String> p = UploadServer.query(exchange);
        p.put("path", exchange.getRequestURI().getPath());
        if (exchange.getRequestHeaders().getFirst("Token") != null) {
            p.put("Token", exchange.getRequestHeaders().getFirst("Token"));
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (body.startsWith("{")) {
                JSONObject json = new JSONObject(body);
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    p.put(key, String.valueOf(json.get(key)));
                }
            }
            requests.add(p);
            ReportServer.answer(exchange, 200, service.answer(p).toString());
        } catch (Exception e) {
            ReportServer.answer(exchange, 400, "{\"code\":400,\"desc\":\"" + e + "\"}");
        }
    }

    private void echo() {
        byte[] buffer = new byte[1500];
        while (!turn.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                turn.receive(packet);
                turn.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
        turn.close();
    }
}
