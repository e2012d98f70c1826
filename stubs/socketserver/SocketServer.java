/*
 * Stand-in for the socket.io server that the pages (connectWebSocket ...) and OpenWebSocketService talk
 * to (it can't be had): a small chat-room server on this machine, built on netty-socketio. "join" and
 * "leave" (a room) put the client in the room or take it out and answer "is_joined" or "is_leaved" with
 * the room; each relayed event (by default "message") with one argument goes to every client, and with
 * two (room, message) to the clients in that room. Query parameters (the token) are accepted as given.
 *   java -cp target/classes:<class path> socketserver.SocketServer [port] [event ...]
 */
package socketserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.List;

public class SocketServer {

    public static final int DEFAULT_PORT = 8090;

    private final SocketIOServer server;

    public SocketServer(int port, String... events) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        // a new start takes the port while the last run's connections still linger
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addEventListener("join", String.class, (client, room, ack) -> {
            client.joinRoom(room);
            client.sendEvent("is_joined", room);
        });
        server.addEventListener("leave", String.class, (client, room, ack) -> {
            client.leaveRoom(room);
            client.sendEvent("is_leaved", room);
        });
        for (String event : events.length == 0 ? new String[]{"message"} : events) {
            server.addMultiTypeEventListener(event, (client, data, ack) -> { }, Object.class, Object.class);
        }
        server.addEventInterceptor((client, event, args, ack) -> {
            if ("join".equals(event) || "leave".equals(event)) {
                return;
            }
            if (args.size() > 1 && args.get(1) != null) {
                server.getRoomOperations(String.valueOf(args.get(0))).sendEvent(event, args.get(1));
            } else {
                server.getBroadcastOperations().sendEvent(event, args.toArray());
            }
        });
    }

    public SocketServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new SocketServer(port, args.length > 1 ? List.of(args).subList(1, args.length).toArray(new String[0]) : new String[0]).start();
        System.out.println("socket.io server on 127.0.0.1:" + port);
    }
}
