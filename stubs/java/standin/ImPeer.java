package standin;

import com.netease.nimlib.push.packet.Packet;
import com.netease.nimlib.push.packet.marshal.PacketBuffer;
import com.netease.nimlib.push.packet.pack.Packer;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * A second IM client for tests, beside the app's own SDK client: its own link connection to the
 * IM server stand-in, speaking the same frames, one blocking call at a time.
 */
public class ImPeer implements Closeable {

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private short serial;

    public ImPeer(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    /** Logs in as the client id, of the given client type; returns the reply. */
    public Packet login(String account, String token, String clientId, int clientType) throws IOException {
        PacketBuffer info = new PacketBuffer();
        info.put(2, account);
        info.put(3, token);
        info.put(4, clientId);
        info.put(5, clientType);
        Packer body = new Packer();
        body.put(info);
        send(2, 2, body);
        return receive(2, 2, 5000);
    }

    /** Sends a request under the next serial. */
    public void send(int serviceId, int commandId, Packer body) throws IOException {
        Packet packet = new Packet((byte) serviceId, (byte) commandId, ++serial, body);
        ByteBuffer frame = packet.encode();
        out.write(frame.array(), 0, frame.remaining());
        out.flush();
    }

    /** The next packet with the ids, skipping others; null when none comes in time or the link ends. */
    public Packet receive(int serviceId, int commandId, int timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                Packet packet = ImServer.readFrame(in);
                if (packet.getServiceId() == serviceId && packet.getCommandId() == commandId) {
                    return packet;
                }
            }
        } catch (SocketTimeoutException | java.io.EOFException e) {
            return null;
        }
        return null;
    }

    /** True once the server has closed the link (read within the timeout). */
    public boolean isClosedByServer(int timeoutMillis) throws IOException {
        socket.setSoTimeout(timeoutMillis);
        try {
            while (in.read() >= 0) {
                // skips what is still coming
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
