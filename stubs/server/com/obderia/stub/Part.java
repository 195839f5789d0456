// A group of the stub backend's endpoints, with what they share: replies, caller lookup, formats, paging, the
// user, skill and need fields lists carry, and the pushes (SignalR TalkToMe) with their stored copies.
package com.obderia.stub;

import com.obderia.stub.StubServer.Req;
import com.obderia.stub.Store.Grab;
import com.obderia.stub.Store.Meet;
import com.obderia.stub.Store.Msg;
import com.obderia.stub.Store.Need;
import com.obderia.stub.Store.Skill;
import com.obderia.stub.Store.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class Part {

	static final String NO_USER = "用户不存在，请重新登录";
	static final String NO_YB = "YB不足";

	final StubServer server;
	final Store store;

	Part(StubServer server) {
		this.server = server;
		this.store = server.store;
	}

	/** The reply of endpoint name (lower case), or null when this part has no such endpoint. */
	abstract Map<String, Object> handle(String name, Req req);

	// ---------------------------------------------------------------- replies

	static Map<String, Object> map() {
		return new LinkedHashMap<String, Object>();
	}

	static Map<String, Object> ok() {
		Map<String, Object> m = map();
		m.put("status", "1");
		m.put("msg", "成功");
		return m;
	}

	/** ok() with one field more (a msg given replaces the default text). */
	static Map<String, Object> ok(String key, Object value) {
		Map<String, Object> m = ok();
		m.put(key, value);
		return m;
	}

	/** A refusal: status 0 with the text under msg and error (callers read either). */
	static Map<String, Object> fail(String msg) {
		Map<String, Object> m = map();
		m.put("status", "0");
		m.put("msg", msg);
		m.put("error", msg);
		return m;
	}

	static List<Object> list() {
		return new ArrayList<Object>();
	}

	/** The calling user (param uid, either id form); marks them as seen now. */
	User caller(Req req) {
		User u = store.user(req.get("uid"));
		if (u != null) {
			u.lastSeen = System.currentTimeMillis();
		}
		return u;
	}

	// ---------------------------------------------------------------- formats

	/** A number as text: "12" when whole, else at most two decimals ("12.5"). */
	static String num(double d) {
		if (d == Math.rint(d) && Math.abs(d) < 1e15) {
			return String.valueOf((long) d);
		}
		String s = String.format(java.util.Locale.US, "%.2f", d);
		while (s.endsWith("0")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/** yyyy-MM-ddTHH:mm:ss, "" for no time. */
	static String iso(long t) {
		if (t == 0) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date(t));
	}

	/** Reads yyyy-MM-dd[ HH:mm[:ss]] (a T between is fine); 0 when it is none of those. */
	static long parseTime(String s) {
		if (s == null) {
			return 0;
		}
		String t = s.trim().replace('T', ' ');
		String[] formats = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		for (String f : formats) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(f);
				sdf.setLenient(false);
				java.text.ParsePosition pos = new java.text.ParsePosition(0);
				java.util.Date d = sdf.parse(t, pos);
				if (d != null && pos.getIndex() == t.length()) {
					return d.getTime();
				}
			} catch (Exception e) {
				// next format
			}
		}
		return 0;
	}

	/** yyyy-MM-dd of a date text, "" when it is not one. */
	static String day(String s) {
		long t = parseTime(s);
		return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(t));
	}

	static int intOf(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static boolean truthy(String s) {
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	// ---------------------------------------------------------------- paging

	/** skip/limit paging; a limit of 0 or less means 20. */
	static <T> List<T> skipLimit(List<T> all, Req req) {
		int skip = Math.max(0, intOf(req.get("skip"), 0));
		int limit = intOf(req.get("limit"), 20);
		if (limit <= 0) {
			limit = 20;
		}
		return slice(all, skip, limit);
	}

	/** page paging (0-based) with the page size given, or the request's limit when it has one. */
	static <T> List<T> page(List<T> all, Req req, int size) {
		int limit = intOf(req.get("limit"), size);
		if (limit <= 0) {
			limit = size;
		}
		int page = Math.max(0, intOf(req.get("page"), 0));
		return slice(all, page * limit, limit);
	}

	static <T> List<T> slice(List<T> all, int from, int count) {
		List<T> out = new ArrayList<T>();
		for (int i = from; i < all.size() && out.size() < count; i++) {
			out.add(all.get(i));
		}
		return out;
	}

	// ---------------------------------------------------------------- user fields

	static String birthday(User u) {
		return u.birthday.length() >= 10 ? u.birthday + "T00:00:00" : "";
	}

	/** The user fields list items carry (names as the list readers spell them). */
	Map<String, Object> brief(User u) {
		Map<String, Object> m = map();
		m.put("Userid", String.valueOf(u.userid));
		m.put("Nickname", u.nickname);
		m.put("Head_pic", u.headpic);
		m.put("Sex", u.sex);
		m.put("Birthday", birthday(u));
		m.put("Birtyday", birthday(u));
		m.put("Phone", u.phone);
		m.put("UserTalkContent", u.talk);
		m.put("Current_area", u.area);
		m.put("IsIdentified", u.identityState);
		m.put("Star", u.star);
		m.put("SelfMp3", u.selfMp3);
		return m;
	}

	Map<String, Object> skillBrief(Skill s) {
		Map<String, Object> m = map();
		m.put("DUserSkillsId", String.valueOf(s.id));
		m.put("Skills", s.skills);
		m.put("PayMoney", s.payMoney);
		m.put("PayType", s.payType);
		m.put("OrderWay", s.orderWay);
		return m;
	}

	/** A need with its grabs (Orders), as Deals' need calls and GetUserDetail show it. */
	Map<String, Object> needItem(Need n) {
		Map<String, Object> r = map();
		r.put("DUserNeedsId", String.valueOf(n.id));
		r.put("Userid", String.valueOf(n.owner));
		r.put("Needs", n.needs);
		r.put("SelfNeeds", n.selfNeeds);
		r.put("SelfDesc", n.selfNeeds);
		r.put("OrderWay", n.orderWay);
		r.put("OrderArea", n.orderArea);
		r.put("TimeType", n.timeType);
		r.put("StartTime", iso(n.start));
		r.put("EndTime", iso(n.end));
		r.put("OrderSex", n.orderSex);
		r.put("StartAge", n.startAge);
		r.put("EndAge", n.endAge);
		r.put("PayMoney", n.payMoney);
		r.put("PayType", n.payType);
		r.put("OrderStatus", String.valueOf(n.status));
		List<Object> orders = list();
		for (Grab g : n.grabs) {
			User u = store.users.get(g.userid);
			Map<String, Object> o = brief(u);
			o.put("DUserNeedsMeetId", String.valueOf(g.id));
			o.put("GrabTime", iso(g.time));
			o.put("Current_lat", u.lat.length() > 0 ? u.lat : "0");
			o.put("Current_lng", u.lng.length() > 0 ? u.lng : "0");
			Skill s = store.activeSkill(u);
			if (s != null) {
				o.put("Skills", skillBrief(s));
			}
			orders.add(o);
		}
		r.put("Orders", orders);
		return r;
	}

	/** A user's label list: the hot labels and the ones they made, IsUsed "true" for those they use. */
	List<Object> marks(User u) {
		List<Object> l = list();
		for (Store.Mark mk : store.marks) {
			if (mk.owner == 0 || mk.owner == u.userid) {
				Map<String, Object> m = map();
				m.put("DUserMarksId", String.valueOf(mk.id));
				m.put("MarkName", mk.name);
				m.put("IsUsed", String.valueOf(u.marks.contains(mk.name)));
				m.put("IsHot", String.valueOf(mk.owner == 0));
				l.add(m);
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- pushes

	/** A message of type 1-7: kept for GetOwnMsgs and pushed to the user's connections. */
	void note(User to, int type, String text) {
		Msg m = new Msg();
		m.id = store.next();
		m.userid = to.userid;
		m.type = type;
		// the app keeps a pushed message as "type*text"
		m.text = text.replace('*', '\uff0a');
		m.time = System.currentTimeMillis();
		store.msgs.add(m);
		try {
			server.hub.push(String.valueOf(to.userid), String.valueOf(type), m.text);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/** An order push (types 8, 9, 11, 12, 16) to one side; BeMeeter* name the other side. */
	void pushOrder(Meet m, User to, int type) {
		User other = store.users.get(to.userid == m.initiator ? m.invitee : m.initiator);
		Map<String, String> msg = new LinkedHashMap<String, String>();
		msg.put("RecordId", String.valueOf(m.id));
		msg.put("BeMeeterName", other.nickname);
		msg.put("BeMeeterPic", other.headpic);
		msg.put("Chiper", m.meetCipher);
		msg.put("BeChiper", m.beCipher);
		msg.put("OrderState", String.valueOf(m.state));
		msg.put("StartTime", iso(m.start));
		msg.put("EndTime", iso(m.end));
		msg.put("Needs", m.needs);
		msg.put("MeetState", String.valueOf(m.state));
		try {
			server.hub.push(String.valueOf(to.userid), String.valueOf(type), msg);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
}
