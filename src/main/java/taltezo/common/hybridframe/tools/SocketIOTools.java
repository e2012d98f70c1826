/*
 * Wraps one Socket.IO client connection and reports its lifecycle, room changes and configured
 * events to a web view's JavaScript and, when built with an OpenWebSocketService context, to that
 * service. A caller constructs it with an id, URL, event-to-method map and query parameters, then
 * calls connectWebSocket, which builds the query, registers every listener and starts connecting.
 * The emit methods and disConnect use the socket created there. Each listener does its work on a
 * new thread, calling the web view with quoted arguments that begin with the event name and id,
 * then toCallback. Rooms the server confirms with "is_joined" are kept in listRoom and joined
 * again on each connect or reconnect.
 */
package taltezo.common.hybridframe.tools;

import android.content.Context;
import android.util.Log;

import taltezo.common.hybridframe.service.OpenWebSocketService;
import taltezo.common.hybridframe.view.WebviewView;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SocketIOTools {
    private final String TAG = "SocketIOTools";


    private Context context;
    /**
     * Set only by the second constructor from the context's runtime class; toCallback compares it
     * with OpenWebSocketService's class name before casting context.
     */
    private String className;
    /**
     * When null, JavaScript callbacks are skipped and events go only through toCallback.
     */
    private WebviewView listenWVV = null;
    /**
     * Sent as the second argument of every callback so the page or service can tell connections
     * apart.
     */
    private String id = "";
    private String url = "";
    /**
     * JavaScript function for lifecycle, room and exception callbacks; configured events use their
     * own methods from mapEventMethod. The second constructor does not set it.
     */
    private String callbackName;
    /**
     * Server event name to JavaScript method name; read only in connectWebSocket, so a later
     * change takes effect on the next connect.
     */
    private HashMap<String, String> mapEventMethod = new HashMap<String, String>();
    /**
     * Key/value pairs sent as the connection's query string.
     */
    private HashMap<String, String> mapParm = new HashMap<String, String>();

    public String getId() {
        return this.id;
    }

    public void setListenWVV(WebviewView listenWVV) {
        this.listenWVV = listenWVV;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallbackName(String callbackName) {
        this.callbackName = callbackName;
    }


    public void setMapEventMethod(HashMap<String, String> mapEventMethod) {
        this.mapEventMethod = mapEventMethod;
    }


    public void setMapParm(HashMap<String, String> mapParm) {
        this.mapParm = mapParm;
    }

    private Socket mSocket;

    /**
     * Set true by onConnect and onReconnect, false by onDisconnect, each from its own listener
     * thread.
     */
    private Boolean isConnected = false;

    /**
     * Room names confirmed by the server: onJoin adds a name only if it is not already listed,
     * onLeave removes it, and onConnect/onReconnect emit "join" for each.
     */
    private List<String> listRoom = new ArrayList<String>();

    /**
     * For use with a web view; className is left null.
     */
    public SocketIOTools(Context context, String id, String url, WebviewView listenWVV, HashMap<String, String> mapEventMethod, HashMap<String, String> mapParm, String callbackName) {
        this.context = context;
        this.id = id;
        this.url = url;
        this.listenWVV = listenWVV;
        this.mapEventMethod = mapEventMethod;
        this.mapParm = mapParm;
        this.callbackName = callbackName;
    }

    /**
     * For a context without a web view; storing the context's class name lets toCallback reach
     * OpenWebSocketService when that is the context.
     */
    public SocketIOTools(Context context, String id, String url, HashMap<String, String> mapEventMethod, HashMap<String, String> mapParm) {

        this.className = context.getClass().getName();
        this.context = context;
        this.id = id;
        this.url = url;
        this.mapEventMethod = mapEventMethod;
        this.mapParm = mapParm;
    }

    public Socket getmSocket() {
        return mSocket;
    }

    public void connectWebSocket() {
        Log.d(TAG, "connectWebSocket");

        IO.Options options;
        try {
            options = new IO.Options();
            // Only the WebSocket transport is allowed, so the client does not start with HTTP
            // long-polling.
            options.transports = new String[]{"websocket"};

            // Example: mapParm {token=abc, lang=en} gives "token=abc&lang=en" in HashMap iteration
            // order, keys and values joined exactly as given; an empty map leaves options.query
            // unset.
            String queryString = "";
            Set<String> query = mapParm.keySet();
            for (String key : query) {
                String val = mapParm.get(key);
                if (queryString.length() > 0) {
                    queryString = queryString + "&" + key + "=" + val;
                } else {
                    queryString = key + "=" + val;
                }
            }
            if (queryString.length() > 0) {
                options.query = queryString;
            }

            // After a drop the client retries, and each successful retry fires onReconnect, which
            // re-joins stored rooms.
            options.reconnection = true;

            // Throws URISyntaxException for a malformed url, which the catch below turns into an
            // unchecked exception for the caller.
            mSocket = IO.socket(url, options);

            Log.d(TAG, mSocket.io().toString());

            mSocket.on(Socket.EVENT_CONNECT, onConnect);
            mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            // Timeouts and reconnect errors share onConnectError, so listeners see them all as
            // "connect_error".
            mSocket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);

            mSocket.on(Socket.EVENT_RECONNECT, onReconnect);
            mSocket.on(Socket.EVENT_RECONNECT_ERROR, onConnectError);

            // Server acknowledgements of room membership; they are what fill and empty listRoom.
            mSocket.on("is_joined", onJoin);
            mSocket.on("is_leaved", onLeave);

            // Forward each configured event to its HTML callback method
            Set<String> keys = mapEventMethod.keySet();
            for (String key : keys) {
                String method = mapEventMethod.get(key);
                Log.d(TAG, "監聽key:" + key);
                // Final copy of the key so the listener below can capture it.
                final String event = key;
                mSocket.on(event, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // escaped so the payload stays a JavaScript string literal
                        final String message = args[0].toString();
                        final String escaped = StringTools.escapeJs(message);
                        // The web view gets the escaped text, while toCallback gets the raw
                        // message.
                        new Thread() {
                            @Override
                            public void run() {
                                Log.i(TAG + "123", method + " - " + event + " - " + message);
                                if (listenWVV != null) {
                                    // Example: event "chat", id "s1", payload hi gives
                                    // callBackToHTML(method, "'chat','s1','hi'").
                                    listenWVV.callBackToHTML(method, "'" + event + "','" + id + "','" + escaped + "'");
                                }
                                toCallback(id, event, message);
                            }
                        }.start();

                    }
                });

            }

            // Connecting is asynchronous; the outcome arrives through onConnect or onConnectError.
            mSocket.connect();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Sends room then obj as two arguments of the event. Any exception, including a null socket
     * before connectWebSocket, is reported as an "exception" callback with its message instead of
     * being thrown.
     */
    public void emitMessage(String event, String room, String obj) {
        try {
            Object[] objs = new Object[]{room, obj};
            mSocket.emit(event, objs);
        } catch (Exception error) {
            if (listenWVV != null) {
                listenWVV.callBackToHTML(callbackName, "'exception','" + id + "','" + error.getMessage() + "'");
            }
            toCallback(id, "exception", error.getMessage());
        }
    }

    /**
     * Sends a single string argument; failures are reported the same way as above.
     */
    public void emitMessage(String event, String obj) {
        try {
            mSocket.emit(event, obj);
        } catch (Exception error) {
            if (listenWVV != null) {
                listenWVV.callBackToHTML(callbackName, "'exception','" + id + "','" + error.getMessage() + "'");
            }
            toCallback(id, "exception", error.getMessage());
        }
    }

    /**
     * Each array element is sent as its own event argument; failures are reported as above.
     */
    public void emitMessage(String event, Object[] obj) {
        try {
            mSocket.emit(event, obj);
        } catch (Exception error) {
            if (listenWVV != null) {
                listenWVV.callBackToHTML(callbackName, "'exception','" + id + "','" + error.getMessage() + "'");
            }
            toCallback(id, "exception", error.getMessage());
        }
    }

    /**
     * Failures, including a null socket, become an "exception" callback rather than a thrown
     * error.
     */
    public void disConnect() {
        try {
            mSocket.disconnect();
        } catch (Exception error) {
            if (listenWVV != null) {
                listenWVV.callBackToHTML(callbackName, "'exception','" + id + "','" + error.getMessage() + "'");
            }
            toCallback(id, "exception", error.getMessage());
        }
    }

    /**
     * Tells the page and service "connect", then asks the server to join each stored room again,
     * using the room name as the "join" payload.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG, "onConnect");
                    if (!isConnected) {
                        isConnected = true;
                    }
                    if (listenWVV != null) {
                        listenWVV.callBackToHTML(callbackName, "'connect','" + id + "'");
                    }
                    toCallback(id, "connect", "");
                    if (listRoom != null && listRoom.size() > 0) {
                        for (String room : listRoom) {
                            emitMessage("join", room);
                        }
                    }
                }
            }.start();
        }
    };

    /**
     * Same as onConnect but reports "reconnect", so rooms joined before the drop are requested
     * again.
     */
    private Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG, "onReconnect");
                    if (!isConnected) {
                        isConnected = true;
                    }
                    if (listenWVV != null) {
                        listenWVV.callBackToHTML(callbackName, "'reconnect','" + id + "'");
                    }
                    toCallback(id, "reconnect", "");
                    if (listRoom != null && listRoom.size() > 0) {
                        for (String room : listRoom) {
                            emitMessage("join", room);
                        }
                    }
                }
            }.start();
        }
    };

    /**
     * The web view is told 'disconnect' while the service receives "disconnected"; stored rooms
     * are kept for the next connect.
     */
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.i(TAG, "disconnect");
                    isConnected = false;
                    if (listenWVV != null) {
                        listenWVV.callBackToHTML(callbackName, "'disconnect','" + id + "'");
                    }
                    toCallback(id, "disconnected", "");
                }
            }.start();

        }
    };

    /**
     * Shared by four connection events; no details from args are passed on.
     */
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.e(TAG, "Error connect");
                    if (listenWVV != null) {
                        listenWVV.callBackToHTML(callbackName, "'connect_error','" + id + "'");
                    }
                    toCallback(id, "connect_error", "");
                }
            }.start();
        }
    };
    /**
     * If the room is already in listRoom, it returns early with no callback, so a repeated
     * acknowledgement is ignored. Any exception is only logged.
     */
    private Emitter.Listener onJoin = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "Join " + args[0].toString());
                    try {
                        if (listRoom != null && listRoom.size() > 0) {
                            for (String room : listRoom) {
                                if (room.equals(args[0].toString())) return;
                            }
                        }
                        listRoom.add(args[0].toString());
                        if (listenWVV != null) {
                            listenWVV.callBackToHTML(callbackName, "'is_joined','" + id + "','" + StringTools.escapeJs(args[0].toString()) + "'");
                        }
                        toCallback(id, "is_joined", args[0].toString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.e("SocketIOToolsexception", ex.getMessage());
                    }
                }
            }.start();
        }
    };

    /**
     * List.remove(Object) drops the first matching name; a name not in the list is still reported
     * to the page and service.
     */
    private Emitter.Listener onLeave = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            new Thread() {
                @Override
                public void run() {
                    Log.d(TAG, "Leave" + args[0].toString());
                    listRoom.remove(args[0].toString());
                    if (listenWVV != null) {
                        listenWVV.callBackToHTML(callbackName, "'is_leaved','" + id + "','" + StringTools.escapeJs(args[0].toString()) + "'");
                    }
                    toCallback(id, "is_leaved", args[0].toString());
                }
            }.start();
        }
    };

    /**
     * Forwards only when className is exactly OpenWebSocketService's class name, so the cast of
     * context matches; otherwise nothing happens.
     */
    private void toCallback(String id, String event, String data) {

        if (StringTools.replaceNullToEmpty(className).equals(OpenWebSocketService.class.getName())) {
            OpenWebSocketService openWebSocketService = (OpenWebSocketService) context;
            if (openWebSocketService != null) {
                openWebSocketService.callbackForWebSocket(id, event, data);
            }
        }
    }
}
