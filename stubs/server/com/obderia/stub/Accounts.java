// The stub backend's endpoints for accounts (register, login, passwords, location), profiles and albums, remarks,
// nearby users and search, follows and contact lists, mood posts and replies, own messages, invites, rankings,
// bug reports and user reports.
package com.obderia.stub;

import com.obderia.stub.StubServer.Req;
import com.obderia.stub.StubServer.Upload;
import com.obderia.stub.Store.Chat;
import com.obderia.stub.Store.Comment;
import com.obderia.stub.Store.Money;
import com.obderia.stub.Store.Msg;
import com.obderia.stub.Store.Need;
import com.obderia.stub.Store.Pic;
import com.obderia.stub.Store.Post;
import com.obderia.stub.Store.Remark;
import com.obderia.stub.Store.Skill;
import com.obderia.stub.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

class Accounts extends Part {

	/** Seen within this time counts as online for GetArounds' online filter. */
	static final long ONLINE_MS = 10 * 60 * 1000;

	Accounts(StubServer server) {
		super(server);
	}

	@Override
	Map<String, Object> handle(String name, Req req) {
		if (name.equals("sendregistercode")) {
			return sendRegisterCode(req);
		} else if (name.equals("register")) {
			return register(req);
		} else if (name.equals("login")) {
			return login(req);
		} else if (name.equals("sendpwdcode")) {
			return sendPwdCode(req);
		} else if (name.equals("findpwd")) {
			return findPwd(req);
		} else if (name.equals("updatelocation")) {
			return updateLocation(req);
		} else if (name.equals("getuserdetail")) {
			return getUserDetail(req);
		} else if (name.equals("saveuserheadpic")) {
			return saveUserHeadPic(req);
		} else if (name.equals("saveuserinfo")) {
			return saveUserInfo(req);
		} else if (name.equals("getuserpic")) {
			return getUserPic(req);
		} else if (name.equals("saveuserpics")) {
			return saveUserPics(req);
		} else if (name.equals("deluserpics")) {
			return delUserPics(req);
		} else if (name.equals("getuserremarks")) {
			return getUserRemarks(req);
		} else if (name.equals("getarounds")) {
			return getArounds(req);
		} else if (name.equals("search")) {
			return search(req);
		} else if (name.equals("qrscan")) {
			return qrScan(req);
		} else if (name.equals("getbannerpics")) {
			return getBannerPics(req);
		} else if (name.equals("attention")) {
			return attention(req);
		} else if (name.equals("getcontact")) {
			return getContact(req);
		} else if (name.equals("delorderfrend")) {
			return delOrderFrend(req);
		} else if (name.equals("getnews")) {
			return getNews(req);
		} else if (name.equals("publishsay")) {
			return publishSay(req);
		} else if (name.equals("getsaydetails")) {
			return getSayDetails(req);
		} else if (name.equals("resay")) {
			return reSay(req);
		} else if (name.equals("getlastnews")) {
			return getLastNews(req);
		} else if (name.equals("getlastfrends")) {
			return getLastFrends(req);
		} else if (name.equals("getownmsgs")) {
			return getOwnMsgs(req);
		} else if (name.equals("readownmsg")) {
			return readOwnMsg(req);
		} else if (name.equals("delownmsg")) {
			return delOwnMsg(req);
		} else if (name.equals("getcharmrange")) {
			return range(req, "charm");
		} else if (name.equals("getwealthrange")) {
			return range(req, "wealth");
		} else if (name.equals("savebugs")) {
			return saveBugs(req);
		} else if (name.equals("report")) {
			return report(req);
		} else if (name.equals("getinvitecode")) {
			return getInviteCode(req);
		} else if (name.equals("getmyivcode")) {
			return getMyIvCode(req);
		} else if (name.equals("haveinvitecode")) {
			return haveInviteCode(req);
		} else if (name.equals("getshareprizedetails")) {
			return getSharePrizeDetails(req);
		} else if (name.equals("share")) {
			return share(req);
		} else if (name.equals("configmarks")) {
			return configMarks(req);
		}
		return null;
	}

	// ---------------------------------------------------------------- register, login, password, location

	Map<String, Object> sendRegisterCode(Req req) {
		String phone = req.get("phone");
		if (phone.length() == 0) {
			return fail("手机号不能为空");
		}
		if (store.byPhone(phone) != null) {
			return fail("该手机号已注册");
		}
		store.sendCode("reg", phone);
		return ok("msg", "验证码已发送");
	}

	Map<String, Object> register(Req req) {
		String phone = req.get("phone"), pwd = req.get("pwd");
		if (phone.length() == 0 || pwd.length() == 0) {
			return fail("手机号和密码不能为空");
		}
		if (store.byPhone(phone) != null) {
			return fail("该手机号已注册");
		}
		if (!store.checkCode("reg", phone, req.get("VerifyCode"))) {
			return fail("验证码错误");
		}
		User u = store.newUser(phone, pwd);
		u.sex = req.get("sex").equals("1") ? "1" : "0";
		User inviter = store.byInviteCode(req.get("InviteCode"));
		if (inviter != null) {
			invited(u, inviter);
		}
		u.lastSeen = System.currentTimeMillis();
		Map<String, Object> m = ok();
		m.put("msg", "注册成功");
		m.put("uid", u.uid);
		m.put("userid", String.valueOf(u.userid));
		return m;
	}

	Map<String, Object> login(Req req) {
		String unm = req.get("unm");
		User u;
		if (req.get("bindway").length() > 0) {
			// QQ / WeChat: the account bound to that open id, made on first use
			String way = req.get("bindway"), openid = req.get("bindopenid");
			if (openid.length() == 0) {
				return fail("登录失败");
			}
			u = null;
			for (User x : store.users.values()) {
				if (way.equals(x.bindway) && openid.equals(x.openid)) {
					u = x;
				}
			}
			if (u == null) {
				u = store.newUser("", "");
				u.bindway = way;
				u.openid = openid;
				if (unm.length() > 0) {
					u.nickname = unm;
				}
				u.sex = req.get("bindsex").equals("1") ? "1" : "0";
			}
		} else {
			u = store.byPhone(unm);
			if (u == null || unm.length() == 0 || !u.pwd.equals(req.get("pwd"))) {
				return fail("用户名或密码错误");
			}
		}
		u.lastSeen = System.currentTimeMillis();
		Map<String, Object> m = ok();
		m.put("msg", "登录成功");
		m.put("uid", u.uid);
		m.put("userid", String.valueOf(u.userid));
		m.put("headpic", u.headpic);
		return m;
	}

	Map<String, Object> sendPwdCode(Req req) {
		String phone = req.get("phone");
		if (store.byPhone(phone) == null || phone.length() == 0) {
			return fail("该手机号未注册");
		}
		store.sendCode("pwd", phone);
		return ok("msg", "验证码已发送");
	}

	Map<String, Object> findPwd(Req req) {
		String phone = req.get("phone"), pwd = req.get("NewPwd");
		User u = store.byPhone(phone);
		if (u == null || phone.length() == 0) {
			return fail("该手机号未注册");
		}
		if (pwd.length() == 0) {
			return fail("新密码不能为空");
		}
		if (!store.checkCode("pwd", phone, req.get("Code"))) {
			return fail("验证码错误");
		}
		chatPassword(phone, u.pwd, pwd);
		u.pwd = pwd;
		return ok("msg", "密码已重置");
	}

	/**
	 * The app's chat account is the phone with the account's password (it logs in to the chat with login_pw and
	 * registers it on a 401), so a new password is set on the chat server too (XEP-0077, as the user). No chat
	 * account yet: nothing to change; the next chat login registers it with the new password.
	 */
	static void chatPassword(String phone, String oldPwd, String newPwd) {
		// the chat server the app's resources name: xmpp_host, xmpp_port, xmpp_service_name
		ConnectionConfiguration c = new ConnectionConfiguration("127.0.0.1", 5222, "bars.local");
		c.setSASLAuthenticationEnabled(false);
		XMPPConnection x = new XMPPConnection(c);
		try {
			x.connect();
			x.login(phone, oldPwd);
			x.getAccountManager().changePassword(newPwd);
		} catch (XMPPException e) {
			System.out.println("chat password of " + phone + " not changed: " + e);
		} finally {
			x.disconnect();
		}
	}

	Map<String, Object> updateLocation(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.has("Lat") && req.has("Lng")) {
			u.lat = req.get("Lat");
			u.lng = req.get("Lng");
		}
		String city = req.get("CityId");
		if (city.length() > 0 && !city.equals("0")) {
			u.cityId = city;
		}
		if (req.get("CityName").length() > 0 && !req.get("CityName").equals("null")) {
			u.area = req.get("CityName");
		}
		return ok();
	}

	// ---------------------------------------------------------------- profile

	Map<String, Object> getUserDetail(Req req) {
		User viewer = caller(req);
		User u = req.get("userid").length() > 0 ? store.user(req.get("userid")) : viewer;
		if (u == null) {
			return fail(viewer == null ? NO_USER : "用户不存在");
		}
		Map<String, Object> i = map();
		i.put("userid", String.valueOf(u.userid));
		i.put("nickname", u.nickname);
		i.put("headpic", u.headpic);
		i.put("sex", u.sex);
		i.put("birthday", birthday(u));
		i.put("Special_NickName", String.valueOf(u.userid));
		i.put("UserTalkContent", u.talk);
		i.put("Phone", u.phone);
		i.put("gem", num(u.gem));
		i.put("IdentityState", u.identityState);
		i.put("charming", String.valueOf(store.charm(u)));
		int received = 0, sent = 0;
		for (Store.Gift g : store.gifts) {
			if (g.to == u.userid) {
				received += g.num;
			}
			if (g.from == u.userid) {
				sent += g.num;
			}
		}
		i.put("giftCount", String.valueOf(received));
		i.put("MySends", String.valueOf(sent));
		int friends = 0;
		for (User x : store.users.values()) {
			if (x != u && store.friends(u, x)) {
				friends++;
			}
		}
		i.put("frendscount", String.valueOf(friends));
		i.put("isinterest", store.follows(viewer, u) ? "1" : "0");
		i.put("star", u.star);
		i.put("Current_area", u.area);
		i.put("cityId", u.cityId);
		Chat chat = viewer == null ? null : store.chat(viewer, u);
		i.put("recordid", chat == null ? "" : String.valueOf(chat.id));
		i.put("Apperance", u.apperance);
		double stars = 0;
		int total = 0;
		for (Remark r : store.remarks) {
			if (r.to == u.userid) {
				stars += r.total();
				total++;
			}
		}
		i.put("averageStars", total == 0 ? "0" : String.format(java.util.Locale.US, "%.1f", stars / total));
		i.put("total", String.valueOf(total));
		i.put("hirePrize", num(u.hirePrize));
		i.put("Occupation", u.occupation);
		i.put("Interset_num", String.valueOf(store.followerCount(u)));
		i.put("concernnum", String.valueOf(store.followingCount(u)));
		i.put("SelfMp3", u.selfMp3);
		StringBuilder words = new StringBuilder();
		for (String mk : u.marks) {
			words.append(words.length() > 0 ? "," : "").append(mk);
		}
		i.put("Interest_words", words.toString());
		List<Object> skills = list();
		for (Skill s : store.skills) {
			if (s.owner == u.userid && !s.deleted) {
				skills.add(Deals.skillItem(s));
			}
		}
		i.put("skills", skills);
		List<Object> needs = list();
		for (Need n : store.needs) {
			if (n.owner == u.userid && !n.deleted) {
				needs.add(needItem(n));
			}
		}
		i.put("needs", needs);
		List<Object> talks = list();
		for (Post p : newestPosts(u)) {
			talks.add(postItem(p));
		}
		i.put("privateTalk", talks);
		List<Object> pics = list();
		for (Pic p : album(u)) {
			Map<String, Object> pm = map();
			pm.put("Pic_url", p.file);
			pics.add(pm);
		}
		i.put("pics", pics);
		return ok("userinfo", i);
	}

	Map<String, Object> saveUserHeadPic(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.files.isEmpty()) {
			return fail("没有收到图片");
		}
		Upload f = req.files.get(0);
		u.headpic = store.saveFile("h", u, f.fileName, f.data, "jpg");
		return ok("headpic", u.headpic);
	}

	Map<String, Object> saveUserInfo(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.has("NickName")) {
			if (req.get("NickName").length() == 0) {
				return fail("昵称不能为空");
			}
			u.nickname = req.get("NickName");
		}
		if (req.has("Birthday")) {
			u.birthday = day(req.get("Birthday"));
		}
		if (req.has("Sex") && (req.get("Sex").equals("0") || req.get("Sex").equals("1"))) {
			u.sex = req.get("Sex");
		}
		if (req.has("Apperance")) {
			u.apperance = req.get("Apperance");
		}
		if (req.has("cityid")) {
			u.cityId = req.get("cityid");
		}
		if (req.has("Current_area")) {
			u.area = req.get("Current_area");
		}
		if (req.has("Star")) {
			u.star = req.get("Star");
		}
		if (req.has("Occupation")) {
			u.occupation = req.get("Occupation");
		}
		if (req.has("TalkContent")) {
			u.talk = req.get("TalkContent");
		}
		if (!req.files.isEmpty()) {
			Upload f = req.files.get(0);
			u.selfMp3 = store.saveFile("v", u, f.fileName, f.data, "mp3");
		}
		return ok("msg", "保存成功");
	}

	/** A user's album, newest first. */
	List<Pic> album(User u) {
		List<Pic> l = new ArrayList<Pic>();
		for (Pic p : store.pics) {
			if (p.userid == u.userid) {
				l.add(0, p);
			}
		}
		return l;
	}

	static Map<String, Object> picItem(Pic p) {
		Map<String, Object> pm = map();
		pm.put("img", p.file);
		pm.put("imgId", String.valueOf(p.id));
		return pm;
	}

	Map<String, Object> getUserPic(Req req) {
		User u = store.user(req.get("userid"));
		if (u == null) {
			u = caller(req);
		}
		if (u == null) {
			return fail("用户不存在");
		}
		List<Object> data = list();
		for (Pic p : page(album(u), req, 20)) {
			data.add(picItem(p));
		}
		return ok("data", data);
	}

	/** Album upload: every file part becomes a picture of the caller's album. */
	Map<String, Object> saveUserPics(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.files.isEmpty()) {
			return fail("没有收到图片");
		}
		List<Object> data = list();
		for (Upload f : req.files) {
			Pic p = new Pic();
			p.id = store.next();
			p.userid = u.userid;
			p.file = store.saveFile("p", u, f.fileName, f.data, "jpg");
			store.pics.add(p);
			data.add(picItem(p));
		}
		return ok("data", data);
	}

	Map<String, Object> delUserPics(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Set<String> ids = ids(req.get("PicIds"));
		int n = 0;
		for (int i = store.pics.size() - 1; i >= 0; i--) {
			Pic p = store.pics.get(i);
			if (p.userid == u.userid && ids.contains(String.valueOf(p.id))) {
				store.pics.remove(i);
				store.files.remove(p.file);
				n++;
			}
		}
		if (n == 0) {
			return fail("没有可删除的图片");
		}
		return ok();
	}

	// ---------------------------------------------------------------- remarks

	Map<String, Object> getUserRemarks(Req req) {
		User u = store.user(req.get("userid"));
		if (u == null) {
			return fail("用户不存在");
		}
		String rst = req.get("rst");
		int ts = 0, fs = 0, ms = 0, os = 0;
		List<Remark> chosen = new ArrayList<Remark>();
		for (Remark r : store.remarks) {
			if (r.to != u.userid) {
				continue;
			}
			boolean t = r.timeStar >= 4, f = r.feelStar >= 4, x = r.mixStar >= 4, o = !t && !f && !x;
			ts += t ? 1 : 0;
			fs += f ? 1 : 0;
			ms += x ? 1 : 0;
			os += o ? 1 : 0;
			if (rst.equals("1") ? t : rst.equals("2") ? f : rst.equals("3") ? x : rst.equals("4") ? o : true) {
				chosen.add(0, r);
			}
		}
		List<Object> data = list();
		for (Remark r : skipLimit(chosen, req)) {
			User from = store.users.get(r.from);
			Map<String, Object> rm = map();
			rm.put("RemarkTime", iso(r.time));
			rm.put("Remarks", r.content);
			rm.put("Nickname", from.nickname);
			rm.put("Head_pic", from.headpic);
			rm.put("IsHideName", String.valueOf(r.hide));
			rm.put("TotalStars", String.format(java.util.Locale.US, "%.1f", r.total()));
			data.add(rm);
		}
		Map<String, Object> m = ok();
		m.put("ts", String.valueOf(ts));
		m.put("fs", String.valueOf(fs));
		m.put("ms", String.valueOf(ms));
		m.put("os", String.valueOf(os));
		m.put("data", data);
		return m;
	}

	// ---------------------------------------------------------------- nearby, search, QR, banners

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double r = 6371.0;
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * r * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	/** Distance in km from the given point to the user's last location, or -1 when either is unknown. */
	static double distance(User u, String lat, String lng) {
		double la = dbl(lat, Double.NaN), lo = dbl(lng, Double.NaN);
		double ula = dbl(u.lat, Double.NaN), ulo = dbl(u.lng, Double.NaN);
		if (Double.isNaN(la) || Double.isNaN(lo) || Double.isNaN(ula) || Double.isNaN(ulo)) {
			return -1;
		}
		return distanceKm(la, lo, ula, ulo);
	}

	/** Does the search text or label match the user (nickname, signature, a label or a skill)? */
	boolean matches(User u, String marks) {
		if (marks.length() == 0) {
			return true;
		}
		if (u.nickname.contains(marks) || u.talk.contains(marks) || String.valueOf(u.userid).equals(marks)) {
			return true;
		}
		for (String mk : u.marks) {
			if (mk.contains(marks)) {
				return true;
			}
		}
		for (Skill s : store.skills) {
			if (s.owner == u.userid && !s.deleted && s.skills.contains(marks)) {
				return true;
			}
		}
		return false;
	}

	Map<String, Object> getArounds(Req req) {
		final User viewer = caller(req);
		final String lat = req.get("lat"), lng = req.get("lng");
		String sexType = req.get("sexType"), city = req.get("CityId"), marks = req.get("marks");
		boolean onlineOnly = req.get("online").equals("1");
		long now = System.currentTimeMillis();
		List<User> found = new ArrayList<User>();
		for (User u : store.users.values()) {
			if (u == viewer) {
				continue;
			}
			if (sexType.equals("1") && !u.sex.equals("0") || sexType.equals("2") && !u.sex.equals("1")) {
				continue;
			}
			if (onlineOnly && now - u.lastSeen > ONLINE_MS) {
				continue;
			}
			if (city.length() > 0 && !city.equals("0") && !city.equals(u.cityId)) {
				continue;
			}
			if (!matches(u, marks)) {
				continue;
			}
			found.add(u);
		}
		// nearest first; users with no known location after those with one
		Collections.sort(found, new Comparator<User>() {
			public int compare(User a, User b) {
				double da = distance(a, lat, lng), db = distance(b, lat, lng);
				if (da < 0 || db < 0) {
					return da < 0 && db < 0 ? 0 : da < 0 ? 1 : -1;
				}
				return Double.compare(da, db);
			}
		});
		int limit = intOf(req.get("Limit"), 20);
		List<Object> users = list();
		for (User u : slice(found, Math.max(0, intOf(req.get("Page"), 0)) * Math.max(1, limit), Math.max(1, limit))) {
			Map<String, Object> m = brief(u);
			double d = distance(u, lat, lng);
			m.put("Distance", d < 0 ? "" : String.format(java.util.Locale.US, "%.2f", d));
			String love = String.valueOf(store.follows(viewer, u));
			m.put("IsLove", love);
			m.put("isLove", love);
			m.put("Charming", String.valueOf(store.charm(u)));
			Chat chat = viewer == null ? null : store.chat(viewer, u);
			m.put("recordId", chat == null ? "" : String.valueOf(chat.id));
			Skill s = store.activeSkill(u);
			if (s != null) {
				m.put("Skills", skillBrief(s));
			}
			m.put("MySelfMarks", marks(u));
			users.add(m);
		}
		return ok("users", users);
	}

	Map<String, Object> search(Req req) {
		User viewer = caller(req);
		String text = req.get("nickname");
		List<Object> data = list();
		if (text.length() > 0) {
			for (User u : store.users.values()) {
				if (u != viewer && (u.nickname.contains(text) || text.equals(String.valueOf(u.userid))
						|| text.equals(u.phone))) {
					data.add(brief(u));
				}
			}
		}
		return ok("data", data);
	}

	Map<String, Object> qrScan(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User owner = store.user(req.get("QROwner"));
		if (owner == null) {
			return fail("二维码无效");
		}
		if (owner == u) {
			return fail("不能添加自己");
		}
		store.link(u, owner);
		return ok("msg", "添加成功");
	}

	Map<String, Object> getBannerPics(Req req) {
		StringBuilder pics = new StringBuilder();
		for (String b : store.banners) {
			pics.append(pics.length() > 0 ? "," : "").append(b);
		}
		return ok("pics", pics.toString());
	}

	// ---------------------------------------------------------------- follows, contacts

	/** IsBlack 0/false follows, 1/true unfollows. */
	Map<String, Object> attention(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User target = store.user(req.get("touid"));
		if (target == null) {
			return fail("用户不存在");
		}
		if (target == u) {
			return fail("不能关注自己");
		}
		String key = u.userid + ">" + target.userid;
		if (truthy(req.get("IsBlack"))) {
			store.follows.remove(key);
			return ok("msg", "已取消关注");
		}
		if (store.follows.add(key)) {
			note(target, 5, u.nickname + "关注了你");
		}
		return ok("msg", "关注成功");
	}

	Map<String, Object> getContact(Req req) {
		User u = store.user(req.get("userid"));
		if (u == null) {
			u = caller(req);
		}
		if (u == null) {
			return fail(NO_USER);
		}
		u.lastSeen = System.currentTimeMillis();
		String type = req.get("type");
		List<User> people = new ArrayList<User>();
		if (type.equals("11")) {
			for (Store.Meet mt : store.meets) {
				int other = mt.initiator == u.userid ? mt.invitee : mt.invitee == u.userid ? mt.initiator : 0;
				User o = store.users.get(other);
				if (o != null && !people.contains(o) && !u.hiddenOrderFriends.contains(other)) {
					people.add(o);
				}
			}
		} else {
			for (User o : store.users.values()) {
				if (o == u) {
					continue;
				}
				if (type.equals("0") ? store.follows(u, o) : type.equals("1") ? store.follows(o, u)
						: type.equals("2") && store.friends(u, o)) {
					people.add(o);
				}
			}
		}
		List<Object> items = list();
		for (User o : page(people, req, 20)) {
			items.add(brief(o));
		}
		return ok(type.equals("11") ? "data" : "interests", items);
	}

	Map<String, Object> delOrderFrend(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User o = store.user(req.get("Userid"));
		if (o == null) {
			return fail("用户不存在");
		}
		u.hiddenOrderFriends.add(o.userid);
		return ok();
	}

	// ---------------------------------------------------------------- mood posts and replies

	/** A user's posts, newest first. */
	List<Post> newestPosts(User u) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : store.posts) {
			if (p.userid == u.userid) {
				l.add(0, p);
			}
		}
		return l;
	}

	Map<String, Object> postItem(Post p) {
		User u = store.users.get(p.userid);
		Map<String, Object> m = map();
		m.put("TalkID", String.valueOf(p.id));
		m.put("TalkTime", iso(p.time));
		m.put("TalkContent", p.content);
		m.put("SayFile", p.files);
		m.put("Userid", String.valueOf(u.userid));
		m.put("Nickname", u.nickname);
		m.put("Head_pic", u.headpic);
		return m;
	}

	/** Whose posts are in a user's friends circle: their own, those they follow and their friends. */
	boolean inCircle(User u, User author) {
		return author == u || store.follows(u, author) || store.friends(u, author);
	}

	Map<String, Object> getNews(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Post> l = new ArrayList<Post>();
		for (Post p : store.posts) {
			if (inCircle(u, store.users.get(p.userid))) {
				l.add(0, p);
			}
		}
		u.friendsReadAt = System.currentTimeMillis();
		List<Object> data = list();
		for (Post p : skipLimit(l, req)) {
			data.add(postItem(p));
		}
		return ok("data", data);
	}

	/** A mood post: its text and the pictures / voice sent with it (multipart). */
	Map<String, Object> publishSay(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String content = req.get("SayContent").length() > 0 ? req.get("SayContent") : req.get("TalkContent");
		if (content.length() == 0 && req.files.isEmpty()) {
			return fail("内容不能为空");
		}
		StringBuilder files = new StringBuilder();
		for (Upload f : req.files) {
			files.append(files.length() > 0 ? "," : "").append(store.saveFile("s", u, f.fileName, f.data, "jpg"));
		}
		Post p = new Post();
		p.id = store.next();
		p.userid = u.userid;
		p.content = content;
		p.files = files.toString();
		p.time = System.currentTimeMillis();
		store.posts.add(p);
		Map<String, Object> m = ok();
		m.put("msg", "发布成功");
		m.put("TalkID", String.valueOf(p.id));
		return m;
	}

	Map<String, Object> getSayDetails(Req req) {
		User u = caller(req);
		String sayId = req.get("sayId");
		List<Object> data = list();
		if (sayId.length() == 0 || sayId.equals("0")) {
			if (u == null) {
				return fail(NO_USER);
			}
			for (Post p : skipLimit(newestPosts(u), req)) {
				data.add(postItem(p));
			}
		} else {
			List<Comment> l = new ArrayList<Comment>();
			for (Comment c : store.comments) {
				if (String.valueOf(c.postId).equals(sayId)) {
					l.add(c);
				}
			}
			for (Comment c : skipLimit(l, req)) {
				Map<String, Object> cm = map();
				cm.put("DPTalkDetailCRId", String.valueOf(c.id));
				cm.put("SayerName", store.users.get(c.sayer).nickname);
				cm.put("BeSayedName", c.beSayed == 0 ? "0" : store.users.get(c.beSayed).nickname);
				cm.put("SayContent", c.content);
				cm.put("SayTime", iso(c.time));
				data.add(cm);
			}
		}
		return ok("data", data);
	}

	/** A reply: SayLevel 0 to a post (SayRecordId = TalkID), 1 to a reply (its DPTalkDetailCRId). */
	Map<String, Object> reSay(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String text = req.get("SayContent");
		if (text.length() == 0) {
			return fail("回复内容不能为空");
		}
		String rid = req.get("SayRecordId");
		Post post = null;
		Comment parent = null;
		if (req.get("SayLevel").equals("1")) {
			for (Comment c : store.comments) {
				if (String.valueOf(c.id).equals(rid)) {
					parent = c;
				}
			}
			if (parent == null) {
				return fail("回复不存在");
			}
			rid = String.valueOf(parent.postId);
		}
		for (Post p : store.posts) {
			if (String.valueOf(p.id).equals(rid)) {
				post = p;
			}
		}
		if (post == null) {
			return fail("心情不存在");
		}
		Comment c = new Comment();
		c.id = store.next();
		c.postId = post.id;
		c.sayer = u.userid;
		c.beSayed = parent == null ? 0 : parent.sayer;
		c.content = text;
		c.time = System.currentTimeMillis();
		store.comments.add(c);
		User owner = store.users.get(post.userid);
		if (owner != u) {
			note(owner, 4, u.nickname + "回复了你的心情：" + text);
		}
		if (parent != null && parent.sayer != u.userid && parent.sayer != owner.userid) {
			note(store.users.get(parent.sayer), 4, u.nickname + "回复了你：" + text);
		}
		return ok();
	}

	// ---------------------------------------------------------------- unread counts, own messages

	Map<String, Object> getLastNews(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		int n = 0;
		for (Msg msg : store.msgs) {
			if (msg.userid == u.userid && !msg.read) {
				n++;
			}
		}
		return ok("unread", String.valueOf(n));
	}

	Map<String, Object> getLastFrends(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		int n = 0;
		for (Post p : store.posts) {
			User a = store.users.get(p.userid);
			if (a != u && inCircle(u, a) && p.time > u.friendsReadAt) {
				n++;
			}
		}
		return ok("unread", String.valueOf(n));
	}

	/** state 0 unread, 1 read, anything else all; newest first. */
	Map<String, Object> getOwnMsgs(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String state = req.get("state");
		List<Msg> l = new ArrayList<Msg>();
		for (Msg msg : store.msgs) {
			if (msg.userid == u.userid
					&& (state.equals("0") ? !msg.read : state.equals("1") ? msg.read : true)) {
				l.add(0, msg);
			}
		}
		List<Object> news = list();
		for (Msg msg : skipLimit(l, req)) {
			Map<String, Object> mm = map();
			mm.put("SmsgId", String.valueOf(msg.id));
			mm.put("SmsgState", String.valueOf(msg.type));
			mm.put("Smsg", msg.text);
			mm.put("SmsgSendTime", iso(msg.time));
			news.add(mm);
		}
		return ok("news", news);
	}

	/** The ids of a comma-separated list. */
	static Set<String> ids(String list) {
		Set<String> ids = new HashSet<String>();
		for (String id : list.split(",")) {
			ids.add(id.trim());
		}
		return ids;
	}

	List<Msg> ownMsgs(User u, String ids) {
		Set<String> set = ids(ids);
		List<Msg> l = new ArrayList<Msg>();
		for (Msg msg : store.msgs) {
			if (msg.userid == u.userid && set.contains(String.valueOf(msg.id))) {
				l.add(msg);
			}
		}
		return l;
	}

	Map<String, Object> readOwnMsg(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		for (Msg msg : ownMsgs(u, req.get("msgids"))) {
			msg.read = true;
		}
		return ok();
	}

	Map<String, Object> delOwnMsg(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Msg> l = ownMsgs(u, req.get("msgids"));
		if (l.isEmpty()) {
			return fail("消息不存在");
		}
		store.msgs.removeAll(l);
		return ok();
	}

	// ---------------------------------------------------------------- rankings

	/** What a user spent on gifts: the wealth ranking's value. */
	int wealth(User u) {
		int w = 0;
		for (Store.Gift g : store.gifts) {
			if (g.from == u.userid) {
				Store.Goods goods = store.goods(String.valueOf(g.goodsId));
				w += goods == null ? 0 : goods.money * g.num;
			}
		}
		return w;
	}

	/** The value a ranking of that kind ("charm" or "wealth") orders users by. */
	int rankValue(User u, String kind) {
		return kind.equals("charm") ? store.charm(u) : wealth(u);
	}

	/**
	 * Charm (or wealth) ranking: sex 2 all / 1 male / 0 female, provincid a city or province code (0 any).
	 * RangeState is the change of rank since that user was last ranked in the same list (positive = up).
	 */
	Map<String, Object> range(Req req, final String kind) {
		User viewer = caller(req);
		String sex = req.get("sex"), prov = req.get("provincid");
		List<User> all = new ArrayList<User>(store.users.values());
		Collections.sort(all, new Comparator<User>() {
			public int compare(User a, User b) {
				int va = rankValue(a, kind), vb = rankValue(b, kind);
				return va != vb ? vb - va : a.userid - b.userid;
			}
		});
		List<User> ranked = new ArrayList<User>();
		for (User u : all) {
			if ((sex.equals("0") || sex.equals("1")) && !sex.equals(u.sex)) {
				continue;
			}
			if (prov.length() > 0 && !prov.equals("0") && !prov.equals(u.cityId)
					&& !(prov.endsWith("0000") && u.cityId.startsWith(prov.substring(0, 2)))) {
				continue;
			}
			ranked.add(u);
		}
		String listKey = kind + "|" + sex + "|" + prov + "|";
		List<Object> data = list();
		List<User> shown = req.has("skip") ? skipLimit(ranked, req) : page(ranked, req, 20);
		for (User u : shown) {
			int rank = ranked.indexOf(u) + 1;
			Integer before = store.lastRanks.put(listKey + u.userid, rank);
			Map<String, Object> m = brief(u);
			m.put("Charming", String.valueOf(rankValue(u, kind)));
			m.put("RangeState", String.valueOf(before == null ? 0 : before - rank));
			data.add(m);
		}
		Map<String, Object> m = ok();
		if (viewer != null) {
			int rank = ranked.indexOf(viewer) + 1;
			m.put("myrange", rank == 0 ? "未上榜" : String.valueOf(rank));
			m.put("nickname", viewer.nickname);
			m.put("headpic", viewer.headpic);
			m.put("sex", viewer.sex);
			m.put("charming", rankValue(viewer, kind) + ".0");
		}
		m.put("data", data);
		return m;
	}

	// ---------------------------------------------------------------- bugs, reports

	Map<String, Object> saveBugs(Req req) {
		User u = caller(req);
		if (req.get("Bugs").length() == 0) {
			return fail("内容不能为空");
		}
		store.bugs.add(new String[] { u == null ? "" : String.valueOf(u.userid), req.get("Bugs"),
				iso(System.currentTimeMillis()) });
		return ok("msg", "提交成功");
	}

	Map<String, Object> report(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User target = store.user(req.get("userid"));
		if (target == null) {
			return fail("用户不存在");
		}
		store.reports.add(new String[] { String.valueOf(u.userid), String.valueOf(target.userid), req.get("type"),
				req.get("content"), iso(System.currentTimeMillis()) });
		return ok();
	}

	// ---------------------------------------------------------------- labels

	/**
	 * Sets the labels the caller uses: marks, label names comma-separated; a name that is neither a hot label nor
	 * one of theirs becomes a label of theirs. Their labels left out stay theirs, unused.
	 */
	Map<String, Object> configMarks(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		u.marks.clear();
		for (String name : req.get("marks").split(",")) {
			name = name.trim();
			if (name.length() == 0) {
				continue;
			}
			boolean known = false;
			for (Store.Mark mk : store.marks) {
				known |= mk.name.equals(name) && (mk.owner == 0 || mk.owner == u.userid);
			}
			if (!known) {
				Store.Mark mk = new Store.Mark();
				mk.id = store.next();
				mk.owner = u.userid;
				mk.name = name;
				store.marks.add(mk);
			}
			u.marks.add(name);
		}
		return ok("marks", marks(u));
	}

	// ---------------------------------------------------------------- invites, share

	/** An invite code asked for a phone: made and texted (to the log). */
	Map<String, Object> getInviteCode(Req req) {
		String phone = req.get("Key");
		if (phone.length() == 0) {
			return fail("手机号不能为空");
		}
		String code = store.randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
		store.lastSms.put(phone, code);
		System.out.println("SMS invite code for " + phone + ": " + code);
		return ok("code", code);
	}

	Map<String, Object> getMyIvCode(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		double prize = 0;
		for (Money p : store.sharePrizes) {
			if (p.userid == u.userid) {
				prize += p.amount;
			}
		}
		Map<String, Object> m = ok();
		m.put("code", u.inviteCode);
		m.put("prize", num(prize));
		return m;
	}

	Map<String, Object> haveInviteCode(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User inviter = store.byInviteCode(req.get("invitecode"));
		if (inviter == null) {
			return fail("邀请码无效");
		}
		if (inviter == u) {
			return fail("不能使用自己的邀请码");
		}
		if (u.inviter != 0) {
			return fail("你已经兑换过邀请码");
		}
		invited(u, inviter);
		return ok();
	}

	/**
	 * Links u to the owner of the invite code used and rewards the owner with what the app's share text says the
	 * code is worth (InviteWthdrawal: ￥30): GetMyIvCode's prize and a GetSharePrizeDetails row, whose Remarks
	 * end with the 6-character code (RewardDetailsAdapter cuts the last 6 characters off).
	 */
	void invited(User u, User inviter) {
		u.inviter = inviter.userid;
		Money p = new Money();
		p.id = store.next();
		p.userid = inviter.userid;
		p.amount = 30;
		p.remarks = "邀请" + u.nickname + "注册奖励" + inviter.inviteCode;
		p.time = System.currentTimeMillis();
		store.sharePrizes.add(p);
	}

	Map<String, Object> getSharePrizeDetails(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Money> l = new ArrayList<Money>();
		for (Money p : store.sharePrizes) {
			if (p.userid == u.userid) {
				l.add(0, p);
			}
		}
		List<Object> prizes = list();
		for (Money p : skipLimit(l, req)) {
			prizes.add(Wallet.moneyItem(p));
		}
		return ok("prizes", prizes);
	}

	/** Recommends the caller to a friend: the friend gets a message (type 2). */
	Map<String, Object> share(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User to = store.user(req.get("userId"));
		if (to == null) {
			return fail("用户不存在");
		}
		if (to == u) {
			return fail("不能推荐给自己");
		}
		note(to, 2, u.nickname + "向你推荐了TA的主页");
		return ok();
	}
}
