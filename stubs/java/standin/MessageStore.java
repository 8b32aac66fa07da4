/*
 * Keeps every stored message as a tag buffer in one list, in arrival order, and answers each
 * request by scanning that list, so results come out in storage order, except that a history query
 * whose tag 5 is 0 reverses them. add stamps the sender, a server id counting up from 1 and, when
 * missing, the current time, and records the sender alone as holding the message; the ack branch
 * of onRequest then adds the acking account under the message's uuid, and undelivered and
 * syncPackets read that set. syncPackets keys sessions by type and other side, so a later message
 * of the same session replaces the earlier one as its contact entry. Comments and pins sit in
 * their own collections, keyed by or paired with the message key, and are written and read only
 * through onQuery. Each method that touches the collections is either synchronized or runs only
 * inside onRequest, so they change under the instance's lock.
 */
package standin;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the IM server's message services (part of {@link ImServer}): keeps the messages it
 * is given, in the project's message tags (0 session type, 1 receiver, 2 sender, 7 time, 11 uuid,
 * 12 server id, 24 thread root's uuid), with who has them, their comments and pins, and answers
 * from them. It gives each account its undelivered messages (4/4) and its sessions (4/23) at
 * sync. Requests: 7/1 send, 7/2 ack, 7/6 and 7/8 history, 7/11 read receipt (told to the other side
 * with 7/12), 7/17 broadcast acks, 8/3 team read acks, 23/1 thread, 23/2 by keys, 23/3 and 23/4
 * comment, 23/7 comments, 23/9 count in time pairs, 23/11 range, 23/18 pin, 23/21 pins. The acks
 * 7/2 and 7/17 get no reply.
 */
public class MessageStore {

    private final List<PacketBuffer> messages = new ArrayList<>();
    private final Map<String, Set<String>> delivered = new HashMap<>();
    private final Map<String, List<PacketBuffer>> comments = new HashMap<>();
    private final List<PacketBuffer[]> pins = new ArrayList<>();
    private final List<Long> acked = new ArrayList<>();
    private long lastServerId;

    /** Stores the message from the sender; gives it a server id, and the time now unless it has one. */
    public synchronized PacketBuffer add(String from, PacketBuffer message) {
        message.put(2, from);
        message.put(12, ++lastServerId);
        if (!message.has(7)) {
            message.put(7, System.currentTimeMillis());
        }
        messages.add(message);
        delivered.put(message.getString(11), new HashSet<>(Collections.singleton(from)));
        return message;
    }

    /** The server ids, broadcast ids and times the clients acked, in turn. */
    public synchronized List<Long> acked() {
        return new ArrayList<>(acked);
    }

    /** The messages for the account that it has not acked: one-to-one to it, team ones from others. */
    public synchronized List<PacketBuffer> undelivered(String account) {
        List<PacketBuffer> found = new ArrayList<>();
        for (PacketBuffer message : messages) {
            boolean mine = message.getInteger(0) == 0 ? account.equals(message.getString(1))
                    : !account.equals(message.getString(2));
            if (mine && !delivered.get(message.getString(11)).contains(account)) {
                found.add(message);
            }
        }
        return found;
    }

    /** What a sync brings the account: its undelivered messages (4/4) and its sessions (4/23). */
    synchronized List<Packet> syncPackets(String account) {
        List<Packet> packets = new ArrayList<>();
        List<PacketBuffer> offline = undelivered(account);
        if (!offline.isEmpty()) {
            packets.add(new Packet((byte) 4, (byte) 4, (short) 0, list(offline)));
        }
        Map<String, PacketBuffer> sessions = new HashMap<>();
        for (PacketBuffer message : messages) {
            if (account.equals(message.getString(1)) || account.equals(message.getString(2))) {
                PacketBuffer contact = copy(message);
                String other = account.equals(message.getString(2)) || message.getInteger(0) != 0
                        ? message.getString(1) : message.getString(2);
                contact.put(1, other);
                sessions.put(message.getInteger(0) + "|" + other, contact);
            }
        }
        Packer contacts = new Packer();
        contacts.put(System.currentTimeMillis());
        contacts.put(!sessions.isEmpty());
        if (!sessions.isEmpty()) {
            PacketCodec.encodeList(contacts, new ArrayList<>(sessions.values()));
        }
        packets.add(new Packet((byte) 4, (byte) 23, (short) 0, contacts));
        return packets;
    }

    /** Answers a request of the services 7, 8 and 23 from what is stored. */
    synchronized void onRequest(ImServer server, ImServer.Client from, Packet request) {
        String account = from.getAccount();
        PacketReader reader = new PacketReader(request.getBody());
        int service = request.getServiceId();
        int command = request.getCommandId();
        if (service == 7 && command == 1) {
            PacketBuffer stored = add(account, PacketCodec.readBuffer(reader));
            Packer body = new Packer();
            body.put(stored);
            from.reply(request, 200, body);
        } else if (service == 7 && (command == 2 || command == 17) || service == 8 && command == 3) {
            for (long id : readLongs(reader)) {
                acked.add(id);
                PacketBuffer last = service == 8 ? findById(id) : null;
                for (PacketBuffer message : messages) {
                    // a team read ack stands for the team's messages up to the one acked
                    if (message.getLong(12) == id || last != null && message.getLong(12) <= id
                            && last.getString(1).equals(message.getString(1))) {
                        delivered.get(message.getString(11)).add(account);
                    }
                }
            }
            // the client reads a 7/2 or 7/17 from the server as a pushed message or broadcast
            // (one buffer), so the acks of those get no reply
            if (service == 8) {
                from.reply(request, 200, null);
            }
        } else if (service == 7 && (command == 6 || command == 8)) {
            PacketBuffer query = PacketCodec.readBuffer(reader);
            List<PacketBuffer> found = new ArrayList<>();
            long end = query.getLong(3) <= 0 ? Long.MAX_VALUE : query.getLong(3);
            for (PacketBuffer message : messages) {
                long time = message.getLong(7);
                if (inSession(message, account, query.getInteger(0), query.getString(1))
                        && time >= query.getLong(2) && time <= end) {
                    found.add(message);
                }
            }
            if (query.getInteger(5) == 0) {
                Collections.reverse(found);
            }
            from.reply(request, 200, list(found.subList(0, Math.min(found.size(), query.getInteger(4)))));
        } else if (service == 7 && command == 11) {
            PacketBuffer receipt = PacketCodec.readBuffer(reader);
            String other = receipt.getString(1);
            long last = 0;
            for (PacketBuffer message : messages) {
                if (inSession(message, account, 0, other) && other.equals(message.getString(2))) {
                    last = Math.max(last, message.getLong(7));
                }
            }
            PacketBuffer answer = new PacketBuffer();
            answer.put(7, last);
            from.reply(request, 200, one(answer));
            PacketBuffer notice = new PacketBuffer();
            notice.put(2, account);
            notice.put(11, account);
            notice.put(7, receipt.getLong(7));
            server.push(other, new Packet((byte) 7, (byte) 12, (short) 0, one(notice)));
        } else if (service == 23) {
            onQuery(from, request, account, reader, command);
        } else {
            from.reply(request, 404, null);
        }
    }

    private void onQuery(ImServer.Client from, Packet request, String account, PacketReader reader, int command) {
        Packer body = new Packer();
        if (command == 1) {
            PacketBuffer root = find(PacketCodec.readBuffer(reader).getString(11));
            PacketBuffer window = PacketCodec.readBuffer(reader);
            if (root == null) {
                from.reply(request, 404, null);
                return;
            }
            List<PacketBuffer> replies = new ArrayList<>();
            for (PacketBuffer message : messages) {
                long time = message.getLong(7);
                if (root.getString(11).equals(message.getString(24)) && time >= window.getLong(1)
                        && time <= window.getLong(2)) {
                    replies.add(message);
                }
            }
            body.put(root);
            PacketBuffer count = new PacketBuffer();
            count.put(1, replies.size());
            count.put(2, System.currentTimeMillis());
            body.put(count);
            PacketCodec.encodeList(body, replies);
        } else if (command == 2 || command == 7) {
            int size = reader.readSize();
            List<PacketBuffer> found = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                PacketBuffer key = PacketCodec.readBuffer(reader);
                String uuid = key.getString(command == 2 ? 11 : 6);
                if (command == 2 && find(uuid) != null) {
                    found.add(find(uuid));
                } else if (command == 7 && comments.containsKey(uuid)) {
                    found.addAll(comments.get(uuid));
                }
            }
            PacketCodec.encodeList(body, found);
        } else if (command == 3 || command == 4) {
            PacketBuffer key = PacketCodec.readBuffer(reader);
            PacketBuffer comment = PacketCodec.readBuffer(reader);
            if (find(key.getString(11)) == null) {
                from.reply(request, 404, null);
                return;
            }
            comment.put(1, account);
            comment.put(3, System.currentTimeMillis());
            if (!comments.containsKey(key.getString(11))) {
                comments.put(key.getString(11), new ArrayList<>());
            }
            comments.get(key.getString(11)).add(comment);
            body.put(comment.getLong(3));
        } else if (command == 9) {
            int size = reader.readSize();
            int count = 0;
            for (int i = 0; i < size; i++) {
                PacketBuffer pair = PacketCodec.readBuffer(reader);
                for (PacketBuffer message : messages) {
                    long time = message.getLong(7);
                    if (time >= pair.getLong(1) && time <= pair.getLong(6) && isFor(message, account)) {
                        count++;
                    }
                }
            }
            body.put(count);
        } else if (command == 11) {
            PacketBuffer range = PacketCodec.readBuffer(reader);
            long end = range.has(2) ? range.getLong(2) : Long.MAX_VALUE;
            List<PacketBuffer> found = new ArrayList<>();
            for (PacketBuffer message : messages) {
                long time = message.getLong(7);
                if (isFor(message, account) && time >= range.getLong(1) && time <= end) {
                    found.add(message);
                }
            }
            body.put(System.currentTimeMillis());
            PacketCodec.encodeList(body, found.subList(0, Math.min(found.size(), range.getInteger(4))));
        } else if (command == 18) {
            PacketBuffer key = PacketCodec.readBuffer(reader);
            PacketBuffer pin = PacketCodec.readBuffer(reader);
            pin.put(1, account);
            pin.put(3, System.currentTimeMillis());
            pin.put(4, System.currentTimeMillis());
            pins.add(new PacketBuffer[]{key, pin});
            body.put(key);
            body.put(pin);
        } else if (command == 21) {
            String session = PacketCodec.readBuffer(reader).getString(1);
            List<PacketBuffer> found = new ArrayList<>();
            for (PacketBuffer[] pin : pins) {
                String[] parts = session.split("\\|", 2);
                if (inSession(find(pin[0].getString(11)), account, parts[0].equals("p2p") ? 0 : 1, parts[1])) {
                    PacketBuffer item = new PacketBuffer();
                    item.put(1, pin[0].getInteger(0));
                    item.put(2, pin[0].getString(1));
                    item.put(3, pin[0].getString(11));
                    item.put(4, pin[0].getLong(7));
                    item.put(5, pin[0].getLong(12));
                    item.put(6, pin[0].getString(2));
                    item.put(7, pin[1].getString(1));
                    item.put(8, pin[1].getString(2));
                    item.put(9, pin[1].getLong(3));
                    item.put(10, pin[1].getLong(4));
                    found.add(item);
                }
            }
            body.put(System.currentTimeMillis());
            body.put(!found.isEmpty());
            if (!found.isEmpty()) {
                PacketCodec.encodeList(body, found);
            }
        } else {
            from.reply(request, 404, null);
            return;
        }
        from.reply(request, 200, body);
    }

    private PacketBuffer findById(long serverId) {
        for (PacketBuffer message : messages) {
            if (message.getLong(12) == serverId) {
                return message;
            }
        }
        return null;
    }

    private PacketBuffer find(String uuid) {
        for (PacketBuffer message : messages) {
            if (message.getString(11).equals(uuid)) {
                return message;
            }
        }
        return null;
    }

    private static boolean isFor(PacketBuffer message, String account) {
        return account.equals(message.getString(1)) || account.equals(message.getString(2))
                || message.getInteger(0) != 0;
    }

    /** Whether the message is of the account's session of the type with the other side or team. */
    private static boolean inSession(PacketBuffer message, String account, int type, String other) {
        if (message == null || message.getInteger(0) != type) {
            return false;
        }
        if (type != 0) {
            return other.equals(message.getString(1));
        }
        return account.equals(message.getString(1)) && other.equals(message.getString(2))
                || other.equals(message.getString(1)) && account.equals(message.getString(2));
    }

    private static List<Long> readLongs(PacketReader reader) {
        int size = reader.readSize();
        List<Long> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(reader.readLong());
        }
        return ids;
    }

    private static PacketBuffer copy(PacketBuffer buffer) {
        PacketBuffer copy = new PacketBuffer();
        for (int i = 0; i < buffer.size(); i++) {
            copy.put(buffer.tagAt(i), buffer.valueAt(i));
        }
        return copy;
    }

    static Packer list(List<PacketBuffer> buffers) {
        Packer body = new Packer();
        PacketCodec.encodeList(body, buffers);
        return body;
    }

    private static Packer one(PacketBuffer buffer) {
        Packer body = new Packer();
        body.put(buffer);
        return body;
    }
}
