package standin;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM server's call and room service (service 9, part of {@link ImServer}). It
 * keeps channels (id, room name, members, who is still called), a uid per account and the call
 * records of callees that were offline, and answers from them: 9/1 call (the callee's clients get
 * 9/2, an offline callee a missed-call record), 9/3 keep calling, 9/4 answer (the caller gets 9/5,
 * the callee's other clients 9/12), 9/6 hang-up (9/7 to the others), 9/8 control (9/9 to the
 * others), 9/10 detection result, 9/11 ack of records, 9/13 create room, 9/14 join room, 9/16 uids
 * (answered by push 9/15), 9/17 a channel's RTC config. The RTC config of a channel names the
 * TURN server of {@link #setTurnServer}; a login's sync brings the account's records (9/11). The
 * room server of {@link #setRoomServer} is told of each user who joins a room.
 */
public class CallService {

    private static final class Channel {
        final long id;
        final String room;
        final String extra;
        final byte type;
        final long time = System.currentTimeMillis();
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> called = new LinkedHashSet<>();

        Channel(long id, String room, String extra, byte type) {
            this.id = id;
            this.room = room;
            this.extra = extra;
            this.type = type;
        }
    }

    private final Map<String, Long> uids = new HashMap<>();
    private final Map<Long, Channel> channels = new HashMap<>();
    private final Map<String, Channel> rooms = new HashMap<>();
    private final Map<Long, PacketBuffer> records = new LinkedHashMap<>();
    private final List<String> detectResults = new ArrayList<>();
    /** Channel ids are not given twice in a process, as the media stand-in keeps channels by id. */
    private static long lastChannelId = 100000;
    private long lastRecordId;
    private volatile String turnServer = "127.0.0.1:3478";
    private volatile RtcServer roomServer;

    /** The TURN server ("host:port") the RTC config of each channel names. */
    public void setTurnServer(String turnServer) {
        this.turnServer = turnServer;
    }

    /** The media service's room server, which is to know the rooms' tokens and users. */
    public void setRoomServer(RtcServer roomServer) {
        this.roomServer = roomServer;
    }

    /** The account's uid in every channel; given at first need. */
    public synchronized long uidOf(String account) {
        Long uid = uids.get(account);
        if (uid == null) {
            uid = 1000L + uids.size() + 1;
            uids.put(account, uid);
        }
        return uid;
    }

    /** The accounts in the room, or null for a room that does not exist. */
    public synchronized Set<String> membersOf(String room) {
        Channel channel = rooms.get(room);
        return channel == null ? null : new LinkedHashSet<>(channel.members);
    }

    /** The call records kept for the account that it has not acked. */
    public synchronized List<PacketBuffer> recordsOf(String account) {
        List<PacketBuffer> found = new ArrayList<>();
        for (PacketBuffer record : records.values()) {
            if (account.equals(record.getString(1))) {
                found.add(record);
            }
        }
        return found;
    }

    /** The detection results the clients uploaded, in turn. */
    public synchronized List<String> detectResults() {
        return new ArrayList<>(detectResults);
    }

    /** What a login's sync brings the account: its call records, when it has any. */
    synchronized List<Packet> syncPackets(String account) {
        List<Packet> packets = new ArrayList<>();
        List<PacketBuffer> mine = recordsOf(account);
        if (!mine.isEmpty()) {
            packets.add(new Packet((byte) 9, (byte) 11, (short) 0, MessageStore.list(mine)));
        }
        return packets;
    }

    synchronized void onRequest(ImServer server, ImServer.Client from, Packet request) {
        PacketReader in = new PacketReader(request.getBody());
        String account = from.getAccount();
        switch (request.getCommandId()) {
            case 1:
                call(server, from, request, in);
                break;
            case 3: {
                in.readByte();
                PacketCodec.readList(in);
                Channel channel = channels.get(in.readLong());
                Packer body = new Packer();
                PacketCodec.putList(body, channel == null ? null : new ArrayList<>(channel.called));
                from.reply(request, 200, body);
                if (channel != null) {
                    for (String callee : channel.called) {
                        ring(server, channel, callee);
                    }
                }
                break;
            }
            case 4:
                answer(server, from, request, in);
                break;
            case 6: {
                Channel channel = channels.get(in.readLong());
                from.reply(request, channel == null ? 404 : 200, null);
                if (channel != null) {
                    Packer notice = new Packer();
                    notice.put(channel.id);
                    notice.put(account);
                    notice.put(System.currentTimeMillis());
                    toOthers(server, channel, account, (byte) 7, notice);
                    end(channel);
                }
                break;
            }
            case 8: {
                Channel channel = channels.get(in.readLong());
                byte command = in.readByte();
                from.reply(request, channel == null ? 404 : 200, null);
                if (channel != null) {
                    Packer notice = new Packer();
                    notice.put(channel.id);
                    notice.put(account);
                    notice.put(command);
                    toOthers(server, channel, account, (byte) 9, notice);
                }
                break;
            }
            case 10:
                detectResults.add(in.readString());
                from.reply(request, 200, null);
                break;
            case 11: {
                int size = in.readSize();
                for (int i = 0; i < size; i++) {
                    records.remove(in.readLong());
                }
                from.reply(request, 200, MessageStore.list(new ArrayList<>()));
                break;
            }
            case 13:
                createRoom(from, request, in);
                break;
            case 14:
                joinRoom(from, request, in);
                break;
            case 16: {
                in.readString();
                Set<String> asked = new LinkedHashSet<>(PacketCodec.readList(in));
                from.reply(request, 200, null);
                Packer mapping = new Packer();
                Map<String, Long> found = new HashMap<>();
                for (Map.Entry<String, Long> entry : uids.entrySet()) {
                    if (asked.contains(String.valueOf(entry.getValue()))) {
                        found.put(entry.getKey(), entry.getValue());
                    }
                }
                putUidMap(mapping, found);
                from.send(new Packet((byte) 9, (byte) 15, (short) 0, mapping));
                break;
            }
            case 17: {
                Channel channel = channels.get(in.readLong());
                Packer body = new Packer();
                body.put(channel == null ? null : rtcConfig(channel, false));
                from.reply(request, channel == null ? 404 : 200, channel == null ? null : body);
                break;
            }
            default:
                from.reply(request, 404, null);
        }
    }

    private void call(ImServer server, ImServer.Client from, Packet request, PacketReader in) {
        byte type = in.readByte();
        List<String> callees = PacketCodec.readList(in);
        in.readString();
        in.readString();
        PacketBuffer option = PacketCodec.readBuffer(in);
        Channel channel = new Channel(++lastChannelId, null, option.getString(5), type);
        channels.put(channel.id, channel);
        channel.members.add(from.getAccount());
        channel.called.addAll(callees);
        Packer reply = new Packer();
        reply.put(channel.id);
        reply.put(channel.time);
        reply.put(uidOf(from.getAccount()));
        reply.put(callees.get(0));
        reply.put(rtcConfig(channel, false));
        reply.put("{}");
        putUidMap(reply, uidMap(channel));
        from.reply(request, 200, reply);
        for (String callee : callees) {
            if (ring(server, channel, callee) == 0) {
                keepMissedCall(channel, from.getAccount(), callee);
            }
        }
    }

    /** Tells the callee's clients of the call (9/2); returns how many there are. */
    private int ring(ImServer server, Channel channel, String callee) {
        String caller = channel.members.iterator().next();
        Packer push = new Packer();
        push.put(channel.id);
        push.put(channel.time);
        push.put(channel.type);
        push.put(caller);
        push.put(uidOf(callee));
        push.put(rtcConfig(channel, false));
        push.put("{}");
        PacketCodec.putList(push, new ArrayList<>(channel.called));
        putUidMap(push, uidMap(channel));
        push.put(false);
        return server.push(callee, new Packet((byte) 9, (byte) 2, (short) 0, push));
    }

    /** The record of a call the callee missed while offline, as a call-record attachment. */
    private void keepMissedCall(Channel channel, String caller, String callee) {
        try {
            JSONObject data = new JSONObject().put("channel", channel.id).put("time", channel.time)
                    .put("calltype", channel.type).put("duration", 0).put("multi_user", false)
                    .put("ids", new JSONArray().put(caller).put(callee)).put("from", caller);
            if (channel.extra != null) {
                data.put("ext", channel.extra);
            }
            PacketBuffer record = new PacketBuffer();
            record.put(1, callee);
            record.put(10, new JSONObject().put("id", 102).put("data", data).toString());
            record.put(12, ++lastRecordId);
            records.put(lastRecordId, record);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(ImServer server, ImServer.Client from, Packet request, PacketReader in) {
        Channel channel = channels.get(in.readLong());
        String caller = in.readString();
        byte type = in.readByte();
        boolean agreed = in.readBoolean();
        String callee = from.getAccount();
        if (channel == null || !channel.called.remove(callee)) {
            from.reply(request, 404, null);
            return;
        }
        from.reply(request, 200, null);
        if (agreed) {
            channel.members.add(callee);
        }
        Packer ack = new Packer();
        ack.put(channel.id);
        ack.put(callee);
        ack.put(type);
        ack.put(agreed);
        server.push(caller, new Packet((byte) 9, (byte) 5, (short) 0, ack));
        for (ImServer.Client other : server.clientsOf(callee)) {
            if (other != from) {
                Packer online = new Packer();
                online.put(channel.id);
                online.put(type);
                online.put(agreed);
                online.put(System.currentTimeMillis());
                online.put(from.getClientType());
                other.send(new Packet((byte) 9, (byte) 12, (short) 0, online));
            }
        }
        if (!agreed && channel.called.isEmpty() && channel.members.size() < 2) {
            end(channel);
        }
    }

    private void createRoom(ImServer.Client from, Packet request, PacketReader in) {
        String name = in.readString();
        String extra = in.readString();
        if (rooms.containsKey(name)) {
            from.reply(request, 417, null);
            return;
        }
        Channel channel = new Channel(++lastChannelId, name, extra, (byte) 0);
        channels.put(channel.id, channel);
        rooms.put(name, channel);
        Packer reply = new Packer();
        reply.put(channel.time);
        from.reply(request, 200, reply);
    }

    private void joinRoom(ImServer.Client from, Packet request, PacketReader in) {
        Channel channel = rooms.get(in.readString());
        boolean record = PacketCodec.readBuffer(in).getInteger(1) == 1;
        if (channel == null) {
            from.reply(request, 404, null);
            return;
        }
        channel.members.add(from.getAccount());
        if (roomServer != null) {
            roomServer.addRoomUser(channel.id, "room-" + channel.id, uidOf(from.getAccount()));
        }
        Packer reply = new Packer();
        reply.put(channel.id);
        reply.put(channel.time);
        reply.put(uidOf(from.getAccount()));
        reply.put(rtcConfig(channel, record));
        reply.put(channel.extra);
        putUidMap(reply, uidMap(channel));
        from.reply(request, 200, reply);
    }

    /** Sends the push to every client of the channel's other accounts: members and those called. */
    private void toOthers(ImServer server, Channel channel, String account, byte commandId, Packer body) {
        Set<String> others = new LinkedHashSet<>(channel.members);
        others.addAll(channel.called);
        others.remove(account);
        for (String other : others) {
            server.push(other, new Packet((byte) 9, commandId, (short) 0, body));
        }
    }

    private void end(Channel channel) {
        channels.remove(channel.id);
        if (channel.room != null) {
            rooms.remove(channel.room);
        }
    }

    private String rtcConfig(Channel channel, boolean record) {
        try {
            return new JSONObject().put("token", "room-" + channel.id)
                    .put("turnaddrs", new JSONArray().put(new JSONArray().put(turnServer)))
                    .put("proxyaddrs", new JSONArray())
                    .put("net", new JSONObject().put("p2p", false).put("dtunnel", false).put("record", record))
                    .put("grey", false).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The uids of the channel's members and of those it calls. */
    private Map<String, Long> uidMap(Channel channel) {
        Map<String, Long> uidMap = new HashMap<>();
        for (String account : channel.members) {
            uidMap.put(account, uidOf(account));
        }
        for (String account : channel.called) {
            uidMap.put(account, uidOf(account));
        }
        return uidMap;
    }

    private static void putUidMap(Packer packer, Map<String, Long> uidMap) {
        packer.putSize(uidMap.size());
        for (Map.Entry<String, Long> entry : uidMap.entrySet()) {
            packer.put(entry.getKey());
            packer.put(entry.getValue());
        }
    }
}
