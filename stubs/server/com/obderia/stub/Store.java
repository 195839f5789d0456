// The stub backend's state, in memory: users and their links, pictures, orders, needs, skills, gifts, money,
// banks, posts, messages, and the files it serves (uploads plus the few pictures it makes at start).
package com.obderia.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Store {

	static class User {
		int userid;
		String uid, phone, pwd, sex = "0";
		String nickname = "", birthday = "", apperance = "", star = "", occupation = "", talk = "";
		String cityId = "", area = "", headpic = "", selfMp3 = "", lat = "", lng = "";
		String bindway = "", openid = "";
		String inviteCode;
		int inviter;
		String identityState = "", realName = "", idNo = "";
		String hirePhone;
		double hirePrize;
		double gem, cash;
		int giftCharm;
		long lastSeen, friendsReadAt;
		/** names of the labels in use (hot ones or their own) */
		final Set<String> marks = new LinkedHashSet<String>();
		final Set<Integer> hiddenOrderFriends = new HashSet<Integer>();
	}

	static class Pic {
		int id, userid;
		String file;
	}

	/** A label: owner 0 for the hot labels everyone sees, else one a user made for themselves. */
	static class Mark {
		int id, owner;
		String name;
	}

	static class Slot {
		int id, userid;
		String start, end;
		boolean on = true;
	}

	static class Meet {
		int id, initiator, invitee;
		long start, end;
		String needs = "", address = "", content = "", meetCipher = "", beCipher = "";
		double cost, price;
		int state;
	}

	static class Remark {
		int id, meetId, from, to, parent;
		int timeStar, feelStar, mixStar;
		String content;
		boolean hide;
		long time;

		double total() {
			return (timeStar + feelStar + mixStar) / 3.0;
		}
	}

	static class Need {
		int id, owner;
		String needs = "", selfNeeds = "", orderWay = "", orderArea = "", timeType = "0";
		long start, end;
		String orderSex = "2", startAge = "0", endAge = "0", payType = "0", payMoney = "0";
		double held;
		int status;
		boolean deleted;
		final List<Grab> grabs = new ArrayList<Grab>();
	}

	static class Grab {
		int id, userid;
		String content;
		long time;
	}

	static class Skill {
		int id, owner;
		String skills = "", selfDesc = "", timeType = "0", orderWay = "0", orderArea = "", payMoney = "0",
				payType = "0", isUsed = "0";
		boolean deleted;
	}

	static class Goods {
		int id, type, money, charm, minutes;
		String name, img;
	}

	static class Gift {
		int id, goodsId, from, to, num;
		long time;
		boolean hiddenBySender, hiddenByReceiver;
	}

	static class Hope {
		int id, userid, goodsId, num;
		String desc;
		long time;
	}

	/** A movement of coins (gem) or of cash (earnings, cash-out). */
	static class Money {
		int id, userid;
		double amount;
		String remarks;
		long time;
		boolean cash;
	}

	static class PayOrder {
		String orderNum, payType;
		int userid;
		double money, gem;
		boolean paid;
	}

	static class Bank {
		int id, userid;
		String bankName, bankArea, bankNo, holder;
		boolean on;
		boolean deleted;
	}

	static class Post {
		int id, userid;
		String content, files;
		long time;
	}

	static class Comment {
		int id, postId, sayer, beSayed;
		String content;
		long time;
	}

	static class Msg {
		int id, userid, type;
		String text;
		boolean read;
		long time;
	}

	static class Chat {
		int id, from, to;
		long until;
	}

	final Random random = new Random();
	private int seq = 0;
	private int userSeq = 1000;

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** "purpose:phone" -> code; lastSms: phone -> last code texted. */
	final Map<String, String> codes = new HashMap<String, String>();
	final Map<String, String> lastSms = new HashMap<String, String>();
	/** follower>target pairs, and friend links (QRScan) as low-high pairs */
	final Set<String> follows = new LinkedHashSet<String>();
	final Set<String> friendLinks = new LinkedHashSet<String>();
	final Map<String, Integer> lastRanks = new HashMap<String, Integer>();

	final List<Goods> goods = new ArrayList<Goods>();
	final List<String[]> sysBanks = new ArrayList<String[]>();
	final List<Mark> marks = new ArrayList<Mark>();
	final List<String> banners = new ArrayList<String>();

	final List<Pic> pics = new ArrayList<Pic>();
	final List<Slot> slots = new ArrayList<Slot>();
	final List<Meet> meets = new ArrayList<Meet>();
	final List<Remark> remarks = new ArrayList<Remark>();
	final List<Need> needs = new ArrayList<Need>();
	final List<Skill> skills = new ArrayList<Skill>();
	final List<Gift> gifts = new ArrayList<Gift>();
	final List<Hope> hopes = new ArrayList<Hope>();
	final List<Money> money = new ArrayList<Money>();
	final List<Money> sharePrizes = new ArrayList<Money>();
	final List<PayOrder> orders = new ArrayList<PayOrder>();
	final List<Bank> banks = new ArrayList<Bank>();
	final List<Post> posts = new ArrayList<Post>();
	final List<Comment> comments = new ArrayList<Comment>();
	final List<Msg> msgs = new ArrayList<Msg>();
	final List<Chat> chats = new ArrayList<Chat>();
	/** {userid, text, time} of SaveBugs, {uid, userid, type, content, time} of Report */
	final List<String[]> bugs = new ArrayList<String[]>();
	final List<String[]> reports = new ArrayList<String[]>();

	Store() {
		String[][] gifts = { { "玫瑰", "1", "1" }, { "棒棒糖", "2", "2" }, { "巧克力", "5", "5" }, { "啤酒", "10", "10" },
				{ "香水", "20", "22" }, { "钻戒", "99", "120" }, { "跑车", "520", "666" }, { "游艇", "1314", "1888" } };
		for (int i = 0; i < gifts.length; i++) {
			addGoods(i + 1, 3, gifts[i][0], Integer.parseInt(gifts[i][1]), Integer.parseInt(gifts[i][2]), 0,
					0xff3366 + i * 0x101010);
		}
		// the 20-minute chat BuyTime buys (goods 41); OpenTalk buys the same again
		addGoods(41, 4, "畅聊20分钟", 20, 0, 20, 0x33aaff);
		String[][] banks = { { "中国工商银行", "icbc.png" }, { "中国建设银行", "ccb.png" }, { "中国农业银行", "abc.png" },
				{ "中国银行", "boc.png" }, { "招商银行", "cmb.png" } };
		for (int i = 0; i < banks.length; i++) {
			sysBanks.add(banks[i]);
			files.put(banks[i][1], png(48, 48, 0xcc2222 + i * 0x2244));
		}
		String[] labels = { "唱歌", "跳舞", "喝酒", "电影", "旅行", "健身", "美食", "游戏" };
		for (int i = 0; i < labels.length; i++) {
			Mark m = new Mark();
			m.id = next();
			m.name = labels[i];
			marks.add(m);
		}
		int[] colors = { 0xe94e77, 0x4e9de9, 0x8ee94e };
		for (int i = 0; i < colors.length; i++) {
			String name = "banner" + (i + 1) + ".png";
			banners.add(name);
			files.put(name, png(64, 24, colors[i]));
		}
	}

	private void addGoods(int id, int type, String name, int money, int charm, int minutes, int color) {
		Goods g = new Goods();
		g.id = id;
		g.type = type;
		g.name = name;
		g.money = money;
		g.charm = charm;
		g.minutes = minutes;
		g.img = "goods" + id + ".png";
		goods.add(g);
		files.put(g.img, png(32, 32, color & 0xffffff));
	}

	int next() {
		return ++seq;
	}

	User newUser(String phone, String pwd) {
		User u = new User();
		u.userid = ++userSeq;
		u.uid = hex32();
		u.phone = phone;
		u.pwd = pwd;
		u.hirePhone = phone;
		u.nickname = "用户" + u.userid;
		do {
			u.inviteCode = randomCode("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6);
		} while (byInviteCode(u.inviteCode) != null);
		users.put(u.userid, u);
		return u;
	}

	String hex32() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append("0123456789abcdef".charAt(random.nextInt(16)));
		}
		return sb.toString();
	}

	String randomCode(String alphabet, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return sb.toString();
	}

	/** Makes a code for that phone and purpose, keeps it and "texts" it (to the log). */
	String sendCode(String purpose, String phone) {
		String code = randomCode("0123456789", 6);
		codes.put(purpose + ":" + phone, code);
		lastSms.put(phone, code);
		System.out.println("SMS code for " + phone + ": " + code);
		return code;
	}

	/** Checks a code sent for that purpose, and uses it up when it matches. */
	boolean checkCode(String purpose, String phone, String code) {
		String key = purpose + ":" + phone;
		String sent = codes.get(key);
		if (sent != null && sent.equals(code)) {
			codes.remove(key);
			return true;
		}
		return false;
	}

	/** A user by either id: the 32-hex uid or the numeric userid. */
	User user(String anyId) {
		if (anyId == null) {
			return null;
		}
		String id = anyId.trim();
		if (id.length() == 0) {
			return null;
		}
		if (id.matches("\\d{1,9}")) {
			return users.get(Integer.parseInt(id));
		}
		for (User u : users.values()) {
			if (u.uid.equalsIgnoreCase(id)) {
				return u;
			}
		}
		return null;
	}

	User byPhone(String phone) {
		for (User u : users.values()) {
			if (phone != null && phone.equals(u.phone)) {
				return u;
			}
		}
		return null;
	}

	User byInviteCode(String code) {
		for (User u : users.values()) {
			if (code != null && code.equalsIgnoreCase(u.inviteCode)) {
				return u;
			}
		}
		return null;
	}

	boolean follows(User a, User b) {
		return a != null && b != null && follows.contains(a.userid + ">" + b.userid);
	}

	boolean friends(User a, User b) {
		if (a == null || b == null) {
			return false;
		}
		int lo = Math.min(a.userid, b.userid), hi = Math.max(a.userid, b.userid);
		return friendLinks.contains(lo + "-" + hi) || (follows(a, b) && follows(b, a));
	}

	void link(User a, User b) {
		int lo = Math.min(a.userid, b.userid), hi = Math.max(a.userid, b.userid);
		friendLinks.add(lo + "-" + hi);
	}

	int followerCount(User u) {
		int n = 0;
		for (String f : follows) {
			if (f.endsWith(">" + u.userid)) {
				n++;
			}
		}
		return n;
	}

	int followingCount(User u) {
		int n = 0;
		for (String f : follows) {
			if (f.startsWith(u.userid + ">")) {
				n++;
			}
		}
		return n;
	}

	/** Charm: what received gifts brought plus one per follower. */
	int charm(User u) {
		return u.giftCharm + followerCount(u);
	}

	/** Moves coins (positive in, negative out) and records it for GetPayConsume. */
	void money(User u, double amount, String remarks) {
		u.gem += amount;
		record(u, amount, remarks, false);
	}

	/** Moves cash (earnings in, cash-out out) and records it. */
	void cash(User u, double amount, String remarks) {
		u.cash += amount;
		record(u, amount, remarks, true);
	}

	private void record(User u, double amount, String remarks, boolean cash) {
		Money m = new Money();
		m.id = next();
		m.userid = u.userid;
		m.amount = amount;
		m.remarks = remarks;
		m.time = System.currentTimeMillis();
		m.cash = cash;
		money.add(m);
	}

	Goods goods(String id) {
		for (Goods g : goods) {
			if (String.valueOf(g.id).equals(id)) {
				return g;
			}
		}
		return null;
	}

	Skill skill(String id) {
		for (Skill s : skills) {
			if (String.valueOf(s.id).equals(id) && !s.deleted) {
				return s;
			}
		}
		return null;
	}

	Need need(String id) {
		for (Need n : needs) {
			if (String.valueOf(n.id).equals(id) && !n.deleted) {
				return n;
			}
		}
		return null;
	}

	Meet meet(String id) {
		for (Meet m : meets) {
			if (String.valueOf(m.id).equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** A user's first skill that is switched on, or null. */
	Skill activeSkill(User u) {
		for (Skill s : skills) {
			if (s.owner == u.userid && !s.deleted && "0".equals(s.isUsed)) {
				return s;
			}
		}
		return null;
	}

	/** The chat time bought between the two (either way) that has not run out, or null. */
	Chat chat(User a, User b) {
		Chat found = null;
		for (Chat c : chats) {
			if ((c.from == a.userid && c.to == b.userid) || (c.from == b.userid && c.to == a.userid)) {
				if (c.until > System.currentTimeMillis()) {
					found = c;
				}
			}
		}
		return found;
	}

	/** Keeps an uploaded file under a new name (prefix, user, sequence, the upload's extension). */
	String saveFile(String prefix, User u, String originalName, byte[] data, String defaultExt) {
		String ext = defaultExt;
		if (originalName != null) {
			int dot = originalName.lastIndexOf('.');
			if (dot >= 0 && dot < originalName.length() - 1 && originalName.length() - dot <= 6) {
				ext = originalName.substring(dot + 1).toLowerCase();
			}
		}
		String name = prefix + u.userid + "_" + next() + "." + ext;
		files.put(name, data);
		return name;
	}

	/** A w x h PNG of one colour (0xRRGGBB). */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					raw.write((rgb >> 16) & 0xff);
					raw.write((rgb >> 8) & 0xff);
					raw.write(rgb & 0xff);
				}
			}
			Deflater d = new Deflater();
			d.setInput(raw.toByteArray());
			d.finish();
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!d.finished()) {
				z.write(buf, 0, d.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			DataOutputStream dh = new DataOutputStream(ihdr);
			dh.writeInt(w);
			dh.writeInt(h);
			dh.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		byte[] t = type.getBytes("ISO-8859-1");
		d.write(t);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt((int) crc.getValue());
	}
}
