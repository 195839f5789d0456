// Stands in for the push server's SignalR hub "chat" (ASP.NET SignalR, protocol 1.3) that push.model.EasySignlar
// connects to with signalr4j: negotiate over HTTP, the webSockets transport on the same port (NanoWSD), the server
// method bind and the client methods ReBind and TalkToMe. StubServer hands it the requests under /signalr.
package com.obderia.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SignalRHub {

	static final String HUB = "chat";
	// the client reconnects when nothing arrives for KeepAliveTimeout (s); the tick sends something every second
	static final double KEEP_ALIVE_TIMEOUT = 10.0;
	static final long REBIND_DELAY_MS = 300;   // the client subscribes ReBind some 10-40 ms after it is connected
	static final long TICK_MS = 1000;

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final AtomicLong ids = new AtomicLong();
	private final AtomicLong messageIds = new AtomicLong();
	// connection token -> connection
	private final Map<String, Connection> connections = new ConcurrentHashMap<String, Connection>();
	// user id -> TalkToMe arguments pushed while no connection of that user was bound; sent when it binds
	private final Map<String, List<String>> held = new HashMap<String, List<String>>();
	private final ScheduledExecutorService timer;

	/** One SignalR connection (one token, across reconnects): the user it is bound to and its current socket. */
	class Connection {
		final String token;
		volatile String userId = "";
		volatile Socket socket;

		Connection(String token) {
			this.token = token;
		}
	}

	public SignalRHub() {
		timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "signalr-hub");
				t.setDaemon(true);
				return t;
			}
		});
		timer.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				tick();
			}
		}, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	/** HTTP requests under /signalr/ (the webSockets upgrade goes to openWebSocket). */
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
		String uri = session.getUri();
		String action = uri.substring(uri.lastIndexOf('/') + 1).toLowerCase();
		if (action.equals("negotiate")) {
			String id = String.valueOf(ids.incrementAndGet());
			connections.put(id, new Connection(id));
			JsonObject o = new JsonObject();
			o.addProperty("Url", "/signalr");
			// The token handed out equals the connection id, a plain counter value, whereas
			// ASP.NET SignalR sends a protected token that differs from the id and checks it on
			// every later request.
			o.addProperty("ConnectionToken", id);
			o.addProperty("ConnectionId", id);
			o.addProperty("KeepAliveTimeout", KEEP_ALIVE_TIMEOUT);
			o.addProperty("DisconnectTimeout", 30.0);
			o.addProperty("ConnectionTimeout", 110.0);
			o.addProperty("TryWebSockets", true);
			o.addProperty("ProtocolVersion", "1.3");
			o.addProperty("TransportConnectTimeout", 5.0);
			o.addProperty("LongPollDelay", 0.0);
			return json(gson.toJson(o));
		}
		// ASP.NET SignalR ends the connection on an abort request, but this stub removes nothing
		// and replies with an empty body.
		if (action.equals("abort")) {
			// the client reconnects with the same token straight after: keep the connection
			return json("");
		}
		// connect / reconnect / poll / send over serverSentEvents or longPolling: signalr4j's start() uses webSockets
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT,
				"only the webSockets transport is served");
	}

	/** The /signalr/connect (or /signalr/reconnect) upgrade of the webSockets transport. */
	public NanoWSD.WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
		return new Socket(handshake, connection(param(handshake, "connectionToken")));
	}

	/** Calls the client method TalkToMe on every connection bound to userId (held until one binds if none is). */
	public void push(String userId, String msgtype, Object msg) {
		Map<String, Object> inner = new LinkedHashMap<String, Object>();
		inner.put("msg", msg);
		inner.put("tag", "");
		inner.put("msgid", "m" + System.currentTimeMillis() + "-" + ids.incrementAndGet());
		inner.put("msgtype", msgtype);
		inner.put("isSys", "0");
		Map<String, Object> outer = new LinkedHashMap<String, Object>();
		outer.put("Msg", inner);
		String arg = gson.toJson(outer);
		int sent = 0;
		synchronized (held) {
			for (Connection c : connections.values()) {
				if (userId.equals(c.userId) && c.socket != null && c.socket.isOpen()) {
					if (c.socket.call("TalkToMe", arg)) {
						sent++;
					}
				}
			}
			if (sent == 0) {
				List<String> list = held.get(userId);
				if (list == null) {
					list = new ArrayList<String>();
					held.put(userId, list);
				}
				list.add(arg);
			}
		}
		log("push to " + userId + " (" + (sent == 0 ? "held, not bound" : sent + " connection(s)") + "): " + arg);
	}

	/** Runs one client-to-server invocation {"I","H","M","A"}; returns the answer, or null if it is not one. */
	String invoke(Connection c, String data) {
		JsonObject call;
		try {
			call = new JsonParser().parse(data).getAsJsonObject();
		} catch (Exception e) {
			return null;
		}
		JsonElement i = call.get("I");
		String hub = call.has("H") ? call.get("H").getAsString() : "";
		String method = call.has("M") ? call.get("M").getAsString() : "";
		JsonArray args = call.has("A") && call.get("A").isJsonArray() ? call.get("A").getAsJsonArray() : new JsonArray();
		if (hub.equalsIgnoreCase(HUB) && method.equalsIgnoreCase("bind") && args.size() > 0) {
			bind(c, args.get(0).isJsonNull() ? "" : args.get(0).getAsString());
		}
		JsonObject answer = new JsonObject();
		if (i != null) {
			answer.add("I", i);
		}
		return gson.toJson(answer);
	}

	void bind(Connection c, String userId) {
		List<String> waiting;
		synchronized (held) {
			c.userId = userId;
			waiting = userId.length() > 0 ? held.remove(userId) : null;
		}
		log("bind " + (userId.length() > 0 ? userId : "(empty id)") + " on connection " + c.token);
		if (waiting != null && c.socket != null) {
			for (String arg : waiting) {
				c.socket.call("TalkToMe", arg);
			}
		}
	}

	/**
	 * Every second: a ping (the client's pong keeps NanoHTTPD's socket read alive) and, to the client,
	 * ReBind while the connection is bound to no user id yet (the user may sign in later), else a keep-alive.
	 */
	void tick() {
		long now = System.currentTimeMillis();
		for (Connection c : connections.values()) {
			Socket s = c.socket;
			if (s == null || !s.isOpen()) {
				continue;
			}
			try {
				s.ping(new byte[0]);
			} catch (IOException e) {
				continue;
			}
			if (c.userId.length() == 0 && now - s.opened >= REBIND_DELAY_MS) {
				s.call("ReBind");
			} else {
				s.write("{}");
			}
		}
	}

	Connection connection(String token) {
		if (token == null) {
			token = "";
		}
		// ASP.NET SignalR rejects a connection token it cannot unprotect, but here any token gets
		// a connection, and a missing token counts as the empty one.
		Connection c = connections.get(token);
		if (c == null) {   // reconnects may bring tokens this hub did not give out (e.g. after a restart)
			c = new Connection(token);
			connections.put(token, c);
		}
		return c;
	}

	/** The webSockets transport of one connection. */
	class Socket extends NanoWSD.WebSocket {
		final Connection connection;
		volatile long opened;

		Socket(NanoHTTPD.IHTTPSession handshake, Connection connection) {
			super(handshake);
			this.connection = connection;
		}

		@Override
		protected void onOpen() {
			opened = System.currentTimeMillis();
			connection.socket = this;
			connection.userId = "";
			write("{\"S\":1,\"M\":[]}");
			log("connected " + connection.token + " (" + getHandshakeRequest().getUri() + ")");
			// the bind the client makes right after start() is dropped by the client: ask for it again
			timer.schedule(new Runnable() {
				public void run() {
					if (isOpen()) {
						call("ReBind");
					}
				}
			}, REBIND_DELAY_MS, TimeUnit.MILLISECONDS);
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			if (connection.socket == this) {
				connection.socket = null;
			}
			log("closed " + connection.token + " (" + code + ", " + reason + ")");
		}

		@Override
		protected void onMessage(WebSocketFrame message) {
			String answer = invoke(connection, message.getTextPayload());
			if (answer != null) {
				write(answer);
			}
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
		}

		@Override
		protected void onException(IOException exception) {
			log("socket " + connection.token + ": " + exception);
		}

		/** Sends {"C":..,"M":[{"H":"chat","M":method,"A":[args]}]}; false if the socket failed. */
		boolean call(String method, String... args) {
			JsonObject invocation = new JsonObject();
			invocation.addProperty("H", HUB);
			invocation.addProperty("M", method);
			JsonArray a = new JsonArray();
			for (String arg : args) {
				a.add(gson.toJsonTree(arg));
			}
			invocation.add("A", a);
			JsonArray m = new JsonArray();
			m.add(invocation);
			JsonObject frame = new JsonObject();
			frame.addProperty("C", String.valueOf(messageIds.incrementAndGet()));
			frame.add("M", m);
			return write(gson.toJson(frame));
		}

		boolean write(String text) {
			try {
				send(text);
				return true;
			} catch (IOException e) {
				log("send failed on " + connection.token + ": " + e);
				return false;
			}
		}
	}

	static String param(NanoHTTPD.IHTTPSession session, String name) {
		List<String> values = session.getParameters().get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	static NanoHTTPD.Response json(String body) {
		return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", body);
	}

	static void log(String line) {
		System.out.println("[signalr] " + line);
	}
}
