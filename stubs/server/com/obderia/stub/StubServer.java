// Stands in for the app's backend (the ASP.NET site at BasicString.server): the HTTP API under /Api/ and /ApiNew/,
// the picture and voice files under /content/..., and the SignalR hub under /signalr (SignalRHub), all on one port
// of 127.0.0.1, with its state in memory. No SMS gateway: the codes it would text are printed to System.out.
package com.obderia.stub;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StubServer extends NanoWSD {

	final SignalRHub hub = new SignalRHub();
	final Store store = new Store();
	private final Part[] parts;

	public StubServer(int port) {
		super("127.0.0.1", port);
		parts = new Part[] { new Accounts(this), new Deals(this), new Wallet(this) };
	}

	/** The server root the app's BasicString.server is set to. */
	public String root() {
		return "http://127.0.0.1:" + getListeningPort() + "/";
	}

	/** Starts with no socket read timeout (the hub's WebSocket stays open) on daemon threads. */
	@Override
	public void start() throws IOException {
		start(0, true);
	}

	@Override
	protected Response serveHttp(IHTTPSession session) {
		String uri = session.getUri();
		String lower = uri.toLowerCase();
		if (lower.startsWith("/signalr")) {
			return hub.serve(session);
		}
		try {
			if (lower.startsWith("/api/") || lower.startsWith("/apinew/") || lower.equals("/api")
					|| lower.equals("/apinew")) {
				String name = lower.substring(lower.indexOf('/', 1) < 0 ? lower.length() : lower.indexOf('/', 1) + 1);
				if (name.endsWith("/")) {
					name = name.substring(0, name.length() - 1);
				}
				Req req = readRequest(session);
				Map<String, Object> reply;
				synchronized (store) {
					reply = call(name, req);
				}
				return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", Json.write(reply));
			}
			if (session.getMethod() == Method.GET || session.getMethod() == Method.HEAD) {
				byte[] data;
				String file = fileName(uri);
				synchronized (store) {
					data = file == null ? null : store.files.get(file);
				}
				if (data != null) {
					return newFixedLengthResponse(Response.Status.OK, mime(file), new java.io.ByteArrayInputStream(data),
							data.length);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Map<String, Object> m = Part.fail("服务器错误: " + e);
			return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", Json.write(m));
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	@Override
	protected WebSocket openWebSocket(IHTTPSession handshake) {
		return hub.openWebSocket(handshake);
	}

	Map<String, Object> call(String name, Req req) {
		for (Part p : parts) {
			Map<String, Object> m = p.handle(name, req);
			if (m != null) {
				return m;
			}
		}
		return Part.fail("接口不存在: " + name);
	}

	/** The stored file a GET path (as NanoHTTPD decoded it) names: the name after a picture folder. */
	static String fileName(String path) {
		String lower = path.toLowerCase();
		String[] dirs = { "/content/images/banks/", "/content/images/", "/content/files/medias/", "/content/banner/" };
		for (String d : dirs) {
			if (lower.startsWith(d)) {
				return path.substring(d.length());
			}
		}
		return null;
	}

	static String mime(String file) {
		String f = file.toLowerCase();
		if (f.endsWith(".png")) {
			return "image/png";
		}
		if (f.endsWith(".jpg") || f.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (f.endsWith(".gif")) {
			return "image/gif";
		}
		if (f.endsWith(".mp3")) {
			return "audio/mpeg";
		}
		if (f.endsWith(".amr")) {
			return "audio/amr";
		}
		return "application/octet-stream";
	}

	// ---------------------------------------------------------------- request layer

	/** Query and body parameters (names matched case-insensitively) and uploaded files. */
	static class Req {
		final Map<String, String> params = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		final List<Upload> files = new ArrayList<Upload>();

		/** The parameter's value, "" when absent. */
		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		boolean has(String name) {
			return params.containsKey(name);
		}
	}

	static class Upload {
		String fileName;
		byte[] data;
	}

	/** Reads the query string and the body (form-encoded or multipart). */
	static Req readRequest(IHTTPSession session) throws IOException {
		Req req = new Req();
		decodeForm(session.getQueryParameterString(), req.params);
		Map<String, String> headers = session.getHeaders();
		byte[] body = readBody(session.getInputStream(), headers);
		if (body.length == 0) {
			return req;
		}
		String type = headers.get("content-type");
		type = type == null ? "" : type;
		if (type.toLowerCase().startsWith("multipart/")) {
			String boundary = headerParam(type, "boundary");
			if (boundary != null) {
				decodeMultipart(body, boundary, req);
			}
		} else {
			decodeForm(new String(body, "UTF-8"), req.params);
		}
		return req;
	}

	static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String len = headers.get("content-length");
		if (len != null) {
			copy(in, out, Long.parseLong(len.trim()));
		}
		return out.toByteArray();
	}

	private static void copy(InputStream in, ByteArrayOutputStream out, long n) throws IOException {
		byte[] buf = new byte[8192];
		while (n > 0) {
			int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				break;
			}
			out.write(buf, 0, r);
			n -= r;
		}
	}

	static void decodeForm(String text, Map<String, String> into) {
		if (text == null || text.length() == 0) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				k = URLDecoder.decode(k, "UTF-8");
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// a stray % is kept as it is
			}
			if (!into.containsKey(k)) {
				into.put(k, v);
			}
		}
	}

	/** A parameter of a header value, e.g. boundary of a Content-Type or name of a Content-Disposition. */
	static String headerParam(String header, String name) {
		for (String part : header.split(";")) {
			String p = part.trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(name)) {
				String v = p.substring(eq + 1).trim();
				if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
					v = v.substring(1, v.length() - 1);
				}
				return v;
			}
		}
		return null;
	}

	static void decodeMultipart(byte[] body, String boundary, Req req) throws IOException {
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			// skip the CRLF after the delimiter
			if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			if (headerEnd < 0) {
				break;
			}
			int next = indexOf(body, delim, headerEnd + 4);
			if (next < 0) {
				break;
			}
			int dataEnd = next;
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
				dataEnd -= 2;
			}
			String headers = new String(body, start, headerEnd - start, "UTF-8");
			String name = null, fileName = null, ctype = null;
			for (String h : headers.split("\r\n")) {
				int colon = h.indexOf(':');
				if (colon < 0) {
					continue;
				}
				String hn = h.substring(0, colon).trim();
				String hv = h.substring(colon + 1).trim();
				if (hn.equalsIgnoreCase("Content-Disposition")) {
					name = headerParam(hv, "name");
					fileName = headerParam(hv, "filename");
				} else if (hn.equalsIgnoreCase("Content-Type")) {
					ctype = hv;
				}
			}
			byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
			System.arraycopy(body, headerEnd + 4, data, 0, data.length);
			if (fileName != null) {
				Upload u = new Upload();
				u.fileName = fileName;
				u.data = data;
				req.files.add(u);
			} else if (name != null && !req.params.containsKey(name)) {
				String cs = ctype == null ? null : headerParam(ctype, "charset");
				req.params.put(name, new String(data, cs == null ? "UTF-8" : cs));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- test aids

	/** Adds Y coins to a user's balance (uid or numeric userid): the only way coins come in. */
	public void addGem(String anyUserId, double amount) {
		synchronized (store) {
			Store.User u = store.user(anyUserId);
			if (u == null) {
				throw new IllegalArgumentException("no user " + anyUserId);
			}
			store.money(u, amount, "充值" + Part.num(amount) + "Y币");
		}
	}

	/** Marks a top-up order made by anypay as paid: credits its coins and pushes type 3. */
	public void payOrder(String orderNum) {
		synchronized (store) {
			for (Store.PayOrder o : store.orders) {
				if (o.orderNum.equals(orderNum) && !o.paid) {
					o.paid = true;
					Store.User u = store.users.get(o.userid);
					store.money(u, o.gem, "充值" + Part.num(o.gem) + "Y币");
					parts[0].note(u, 3, "充值成功，" + Part.num(o.gem) + "Y币已到账");
					return;
				}
			}
		}
		throw new IllegalArgumentException("no unpaid order " + orderNum);
	}

	/** The number of the last top-up order anypay made for that user, or null. */
	public String lastOrderNum(String anyUserId) {
		synchronized (store) {
			Store.User u = store.user(anyUserId);
			String n = null;
			for (Store.PayOrder o : store.orders) {
				if (u != null && o.userid == u.userid) {
					n = o.orderNum;
				}
			}
			return n;
		}
	}

	/** Ends the review of what UploadDocs sent: state 2 (pushes 6) or 3 (pushes 7). */
	public void reviewDocs(String anyUserId, boolean pass) {
		synchronized (store) {
			Store.User u = store.user(anyUserId);
			u.identityState = pass ? "2" : "3";
			parts[0].note(u, pass ? 6 : 7, pass ? "恭喜你，实名认证已通过" : "很遗憾，实名认证未通过");
		}
	}

	/** The last SMS code sent to that phone, or null. */
	public String smsCode(String phone) {
		synchronized (store) {
			return store.lastSms.get(phone);
		}
	}

	/** A user's balance (uid or numeric userid). */
	public double gem(String anyUserId) {
		synchronized (store) {
			return store.user(anyUserId).gem;
		}
	}

	/** The 32-hex uid of the user with that phone, or null. */
	public String uidOf(String phone) {
		synchronized (store) {
			Store.User u = store.byPhone(phone);
			return u == null ? null : u.uid;
		}
	}

	/** The numeric userid of the user with that phone, or null. */
	public String useridOf(String phone) {
		synchronized (store) {
			Store.User u = store.byPhone(phone);
			return u == null ? null : String.valueOf(u.userid);
		}
	}

	/** Calls an endpoint in-process, as a POST with these params would (for tests that skip HTTP). */
	public Map<String, Object> call(String endpoint, Map<String, String> params) {
		Req req = new Req();
		req.params.putAll(params);
		synchronized (store) {
			return call(endpoint.toLowerCase(), req);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		StubServer s = new StubServer(port);
		// non-daemon threads keep the process running
		s.start(0, false);
		System.out.println(s.root());
	}
}
