package standin;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.codec.PacketCodec;
import com.netease.nimlib.push.packet.codec.PacketReader;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IM server: a loopback TCP server that speaks the frames of the project's own
 * packet classes (push.packet.Packet). It knows accounts and tokens from its settings and answers
 * from its in-memory state: login (2/2), heartbeat (2/1), removing another client of the account
 * (2/3, the removed client is told with 2/5), and it tells a client when another client of its
 * account comes or goes (2/6). The message services (7, 8, 23) answer from the messages it keeps
 * ({@link MessageStore}), and a login's sync (between 4/1 and 4/2) brings the account's
 * undelivered messages and its sessions. The call service (9) answers from the calls and rooms it
 * keeps ({@link CallService}), and the sync brings the account's missed calls. Other services
 * answer through {@link #setService};
 * {@link #push} sends a given packet to the clients of an account, which is also how a service
 * forwards what one client sends to another.
 */
public class ImServer implements Closeable {

    /** Answers the requests of one service id. */
    public interface Service {
        void onRequest(ImServer server, Client from, Packet request);
    }

    /** One connected client. */
    public final class Client {
        private final Socket socket;
        private final OutputStream out;
        private String account;
        private String clientId;
        private int clientType;
        private long loginTime;
        private int heartbeats;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        public String getAccount() {
            return account;
        }

        public int getClientType() {
            return clientType;
        }

        /** Sends the packet to this client. */
        public void send(Packet packet) {
            ByteBuffer frame = packet.encode();
            try {
                synchronized (out) {
                    out.write(frame.array(), frame.arrayOffset(), frame.remaining());
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        /** Answers the request with the code and body. */
        public void reply(Packet request, int code, Packer body) {
            Packet reply = new Packet(request.getServiceId(), request.getCommandId(), request.getSerialId(), body);
            reply.setResponseCode((short) code);
            send(reply);
        }

        PacketBuffer info() {
            PacketBuffer buffer = new PacketBuffer();
            buffer.put(1, clientId);
            buffer.put(2, clientType);
            buffer.put(3, loginTime);
            return buffer;
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final ServerSocket serverSocket;
    private final Map<String, String> tokens;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final Map<Byte, Service> services = new ConcurrentHashMap<>();
    private final MessageStore messages = new MessageStore();
    private final CallService calls = new CallService();
    private volatile boolean paused;
    private volatile PrintStream log;

    public ImServer(int port, Map<String, String> tokens) throws IOException {
        this.tokens = new HashMap<>(tokens);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setService(7, messages::onRequest);
        setService(8, messages::onRequest);
        setService(23, messages::onRequest);
        setService(9, calls::onRequest);
        Thread accept = new Thread(this::acceptLoop, "im-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** The server of stubs/im-server.properties: its port and accounts. */
    public static ImServer fromSettings() throws IOException {
        Properties settings = settings();
        Map<String, String> tokens = new HashMap<>();
        for (String name : settings.stringPropertyNames()) {
            if (name.startsWith("account.")) {
                tokens.put(name.substring("account.".length()), settings.getProperty(name));
            }
        }
        return new ImServer(Integer.parseInt(settings.getProperty("port")), tokens);
    }

    static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("stubs/im-server.properties")) {
            settings.load(in);
        }
        return settings;
    }

    /** The calls and rooms the server keeps, and answers the call service (9) from. */
    public CallService calls() {
        return calls;
    }

    /** The messages the server keeps, and answers the message services from. */
    public MessageStore messages() {
        return messages;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Where the server writes a line per login and removal; null for none. */
    public ImServer setLog(PrintStream log) {
        this.log = log;
        return this;
    }

    /** While paused the server reads what comes and answers nothing. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setService(int serviceId, Service service) {
        services.put((byte) serviceId, service);
    }

    /** The logged-in clients of the account. */
    public List<Client> clientsOf(String account) {
        List<Client> found = new ArrayList<>();
        for (Client client : clients) {
            if (account.equals(client.account)) {
                found.add(client);
            }
        }
        return found;
    }

    /** Sends the packet, as a push, to every logged-in client of the account; returns how many. */
    public int push(String account, Packet packet) {
        List<Client> targets = clientsOf(account);
        for (Client client : targets) {
            client.send(packet);
        }
        return targets.size();
    }

    /** Heartbeats the account's clients have sent. */
    public int heartbeatsOf(String account) {
        int count = 0;
        for (Client client : clientsOf(account)) {
            count += client.heartbeats;
        }
        return count;
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Client client : clients) {
            client.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                final Client client = new Client(socket);
                clients.add(client);
                Thread reader = new Thread(() -> readLoop(client), "im-server-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readLoop(Client client) {
        try (DataInputStream in = new DataInputStream(client.socket.getInputStream())) {
            while (true) {
                Packet packet = readFrame(in);
                if (!paused) {
                    onPacket(client, packet);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what is not a frame
        } finally {
            clients.remove(client);
            client.close();
            if (client.account != null) {
                tellOthers(client, false);
            }
        }
    }

    /** The next frame of the stream, as a packet. */
    static Packet readFrame(DataInputStream in) throws IOException {
        byte[] head = new byte[4];
        in.readFully(head);
        int length = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] frame = new byte[length];
        System.arraycopy(head, 0, frame, 0, 4);
        in.readFully(frame, 4, length - 4);
        return Packet.decode(ByteBuffer.wrap(frame));
    }

    private void onPacket(Client client, Packet packet) {
        if (packet.getServiceId() == 2 && packet.getCommandId() == 2) {
            login(client, packet);
        } else if (client.account == null) {
            client.reply(packet, 403, null);
        } else if (packet.getServiceId() == 2 && packet.getCommandId() == 1) {
            client.heartbeats++;
            Packer body = new Packer();
            body.put(client.heartbeats);
            client.reply(packet, 200, body);
        } else if (packet.getServiceId() == 2 && packet.getCommandId() == 3) {
            kick(client, packet);
        } else if (services.containsKey(packet.getServiceId())) {
            services.get(packet.getServiceId()).onRequest(this, client, packet);
        } else {
            client.reply(packet, 404, null);
        }
    }

    private void login(Client client, Packet request) {
        PacketBuffer info = PacketCodec.readBuffer(new PacketReader(request.getBody()));
        String account = info.getString(2);
        if (account == null || tokens.get(account) == null || !tokens.get(account).equals(info.getString(3))) {
            print("login " + account + ": refused");
            client.reply(request, 302, null);
            return;
        }
        client.clientId = info.getString(4);
        client.clientType = info.getInteger(5);
        client.loginTime = System.currentTimeMillis();
        List<Client> others = clientsOf(account);
        client.account = account;
        Packer body = new Packer();
        body.putSize(others.size());
        for (Client other : others) {
            body.put(other.info());
        }
        client.reply(request, 200, body);
        print("login " + account + " (client " + client.clientId + "): ok");
        tellOthers(client, true);
        client.send(new Packet((byte) 4, (byte) 1, (short) 0, null));
        for (Packet packet : messages.syncPackets(account)) {
            client.send(packet);
        }
        for (Packet packet : calls.syncPackets(account)) {
            client.send(packet);
        }
        client.send(new Packet((byte) 4, (byte) 2, (short) 0, null));
    }

    private void kick(Client client, Packet request) {
        List<String> ids = PacketCodec.readList(new PacketReader(request.getBody()));
        List<Client> removed = new ArrayList<>();
        for (Client other : clientsOf(client.account)) {
            if (other != client && ids.contains(other.clientId)) {
                Packer notice = new Packer();
                notice.put(1);
                notice.put(client.clientType);
                notice.put("removed by another client of the account");
                other.send(new Packet((byte) 2, (byte) 5, (short) 0, notice));
                removed.add(other);
                clients.remove(other);
                other.close();
                print("client " + other.clientId + " of " + other.account + " removed");
            }
        }
        client.reply(request, 200, clientList(false, removed));
    }

    private void tellOthers(Client client, boolean online) {
        List<Client> changed = new ArrayList<>();
        changed.add(client);
        for (Client other : clientsOf(client.account)) {
            if (other != client) {
                other.send(new Packet((byte) 2, (byte) 6, (short) 0, clientList(online, changed)));
            }
        }
    }

    private static Packer clientList(boolean online, List<Client> list) {
        Packer body = new Packer();
        body.put(online);
        body.putSize(list.size());
        for (Client client : list) {
            body.put(client.info());
        }
        return body;
    }

    private void print(String line) {
        PrintStream out = log;
        if (out != null) {
            out.println("[im-server] " + line);
        }
    }
}
