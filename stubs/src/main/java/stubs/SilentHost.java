package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a host that silently drops packets: a listener on this machine whose backlog is
 * full, so every further connection attempt goes unanswered until it times out.
 */
public class SilentHost implements AutoCloseable {
    private final ServerSocket listener;
    private final List<Socket> waiting = new ArrayList<Socket>();

    public SilentHost() throws IOException {
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            while (true) {
                Socket socket = new Socket();
                waiting.add(socket);
                socket.connect(listener.getLocalSocketAddress(), 1000);
            }
        } catch (SocketTimeoutException backlogFull) {
        }
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        for (Socket socket : waiting) {
            socket.close();
        }
        listener.close();
    }
}
