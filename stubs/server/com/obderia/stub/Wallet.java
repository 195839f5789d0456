// The stub backend's endpoints for the shop and gifts (goods, sending, wish lists), the wallet (balance, movements,
// top-up orders that stay unpaid), banks, cash-out, real-name documents and paid chat time.
package com.obderia.stub;

import com.obderia.stub.StubServer.Req;
import com.obderia.stub.Store.Bank;
import com.obderia.stub.Store.Chat;
import com.obderia.stub.Store.Gift;
import com.obderia.stub.Store.Goods;
import com.obderia.stub.Store.Hope;
import com.obderia.stub.Store.Money;
import com.obderia.stub.Store.PayOrder;
import com.obderia.stub.Store.User;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

class Wallet extends Part {

	/** The app id the WeChat pay order names (the stub's own; BasicString.APP_ID is the app's). */
	static final String WX_APP_ID = "wxstubappid";

	Wallet(StubServer server) {
		super(server);
	}

	@Override
	Map<String, Object> handle(String name, Req req) {
		if (name.equals("getgoods")) {
			return getGoods(req);
		} else if (name.equals("sendgoods")) {
			return sendGoods(req);
		} else if (name.equals("addhopegift")) {
			return addHopeGift(req);
		} else if (name.equals("getgifts")) {
			return getGifts(req);
		} else if (name.equals("delgift")) {
			return delGift(req);
		} else if (name.equals("delhopegift")) {
			return delHopeGift(req);
		} else if (name.equals("getmoneygem")) {
			return getMoneyGem(req);
		} else if (name.equals("gethotpay")) {
			return getHotPay(req);
		} else if (name.equals("anypay")) {
			return anypay(req);
		} else if (name.equals("getcashs")) {
			return getCashs(req);
		} else if (name.equals("getpayconsume")) {
			return getPayConsume(req);
		} else if (name.equals("getsysbanks")) {
			return getSysBanks(req);
		} else if (name.equals("addbanks")) {
			return addBanks(req);
		} else if (name.equals("getbanks")) {
			return getBanks(req);
		} else if (name.equals("operbanks")) {
			return operBanks(req);
		} else if (name.equals("cashsexchange")) {
			return cashsExchange(req);
		} else if (name.equals("uploaddocs")) {
			return uploadDocs(req);
		} else if (name.equals("buyspecials")) {
			return buySpecials(req);
		} else if (name.equals("opentalk")) {
			return openTalk(req);
		}
		return null;
	}

	// ---------------------------------------------------------------- goods and gifts

	Map<String, Object> goodsItem(Goods g) {
		Map<String, Object> m = map();
		m.put("goodsId", String.valueOf(g.id));
		m.put("goodsName", g.name);
		m.put("money", String.valueOf(g.money));
		m.put("img", g.img);
		m.put("GoodCharmValue", String.valueOf(g.charm));
		m.put("goodstype", String.valueOf(g.type));
		return m;
	}

	/** The goods of a goodstype (3 gifts, 4 chat time), 20 a page. */
	Map<String, Object> getGoods(Req req) {
		String type = req.get("goodstype");
		List<Goods> l = new ArrayList<Goods>();
		for (Goods g : store.goods) {
			if (type.length() == 0 || type.equals(String.valueOf(g.type))) {
				l.add(g);
			}
		}
		List<Object> data = list();
		for (Goods g : page(l, req, 20)) {
			data.add(goodsItem(g));
		}
		return ok("data", data);
	}

	/**
	 * Sends goodsnum of goodsid to touid: the price comes off the sender's coins, the receiver gets it as cash and
	 * the gift's charm, a wish of theirs for that gift is fulfilled, and they are told (type 1).
	 */
	Map<String, Object> sendGoods(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User to = store.user(req.get("touid"));
		if (to == null) {
			return fail("用户不存在");
		}
		if (to == u) {
			return fail("不能送给自己");
		}
		Goods g = store.goods(req.get("goodsid"));
		if (g == null) {
			return fail("礼物不存在");
		}
		int num = intOf(req.get("goodsnum"), 1);
		if (num <= 0) {
			return fail("数量不正确");
		}
		int cost = g.money * num;
		if (u.gem < cost) {
			return fail(NO_YB);
		}
		to.giftCharm += g.charm * num;
		Gift gift = new Gift();
		gift.id = store.next();
		gift.goodsId = g.id;
		gift.from = u.userid;
		gift.to = to.userid;
		gift.num = num;
		gift.time = System.currentTimeMillis();
		store.gifts.add(gift);
		for (int i = 0; i < store.hopes.size(); i++) {
			Hope h = store.hopes.get(i);
			if (h.userid == to.userid && h.goodsId == g.id) {
				h.num -= num;
				if (h.num <= 0) {
					store.hopes.remove(i);
				}
				break;
			}
		}
		store.money(u, -cost, "赠送" + to.nickname + " " + g.name + "×" + num);
		store.cash(to, cost, "收到" + u.nickname + "赠送的" + g.name + "×" + num);
		note(to, 1, u.nickname + "送给你" + num + "个" + g.name);
		return ok("msg", "赠送成功");
	}

	/** Adds hopenum of goodsid to the wish list of uid (the app sends the numeric id here). */
	Map<String, Object> addHopeGift(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Goods g = store.goods(req.get("goodsid"));
		if (g == null) {
			return fail("礼物不存在");
		}
		int num = Math.max(1, intOf(req.get("hopenum"), 1));
		for (Hope h : store.hopes) {
			if (h.userid == u.userid && h.goodsId == g.id) {
				h.num += num;
				return ok();
			}
		}
		Hope h = new Hope();
		h.id = store.next();
		h.userid = u.userid;
		h.goodsId = g.id;
		h.num = num;
		h.desc = req.get("HopeDesc");
		h.time = System.currentTimeMillis();
		store.hopes.add(h);
		return ok("msg", "许愿成功");
	}

	/** Gifttype 0 received, 1 sent, 2 the wish list, of userid (default the caller); newest first, 20 a page. */
	Map<String, Object> getGifts(Req req) {
		User viewer = caller(req);
		User u = req.get("userid").length() > 0 ? store.user(req.get("userid")) : viewer;
		if (u == null) {
			return fail("用户不存在");
		}
		String type = req.get("Gifttype");
		List<Object> all = list();
		if (type.equals("2")) {
			for (Hope h : store.hopes) {
				if (h.userid == u.userid) {
					Goods g = store.goods(String.valueOf(h.goodsId));
					Map<String, Object> m = map();
					m.put("HopeGiftId", String.valueOf(h.id));
					m.put("GoodsId", String.valueOf(g.id));
					m.put("GoodPic", g.img);
					m.put("GoodName", g.name);
					m.put("GoodCharmValue", String.valueOf(g.charm));
					m.put("HopeNum", String.valueOf(h.num));
					m.put("HopeDesc", h.desc);
					m.put("HopeInsertTime", iso(h.time));
					all.add(0, m);
				}
			}
		} else {
			boolean sent = type.equals("1");
			for (Gift gift : store.gifts) {
				if (sent ? gift.from == u.userid && !gift.hiddenBySender
						: gift.to == u.userid && !gift.hiddenByReceiver) {
					Goods g = store.goods(String.valueOf(gift.goodsId));
					User other = store.users.get(sent ? gift.to : gift.from);
					Map<String, Object> m = brief(other);
					m.put("GiftId", String.valueOf(gift.id));
					m.put("GoodsId", String.valueOf(g.id));
					m.put("GoodPic", g.img);
					m.put("GoodName", g.name);
					m.put("Gift_Num", String.valueOf(gift.num));
					m.put("GoodCharmValue", String.valueOf(g.charm * gift.num));
					m.put("Gift_SendTime", iso(gift.time));
					all.add(0, m);
				}
			}
		}
		return ok("gifts", page(all, req, 20));
	}

	/** Removes a gift (recordid = GiftId) from the caller's own received or sent list. */
	Map<String, Object> delGift(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		for (Gift g : store.gifts) {
			if (String.valueOf(g.id).equals(req.get("recordid"))) {
				if (g.to == u.userid) {
					g.hiddenByReceiver = true;
				}
				if (g.from == u.userid) {
					g.hiddenBySender = true;
				}
				if (g.to == u.userid || g.from == u.userid) {
					return ok();
				}
			}
		}
		return fail("礼物不存在");
	}

	Map<String, Object> delHopeGift(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		for (Hope h : store.hopes) {
			if (String.valueOf(h.id).equals(req.get("recordid")) && h.userid == u.userid) {
				store.hopes.remove(h);
				return ok();
			}
		}
		return fail("心愿不存在");
	}

	// ---------------------------------------------------------------- wallet

	Map<String, Object> getMoneyGem(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		return ok("money_gem", num(u.gem));
	}

	/** The top-up goods (goodstype = GoodValue); the app ignores the reply. */
	Map<String, Object> getHotPay(Req req) {
		caller(req);
		List<Object> data = list();
		for (Goods g : store.goods) {
			if (String.valueOf(g.type).equals(req.get("GoodValue"))) {
				data.add(goodsItem(g));
			}
		}
		return ok("data", data);
	}

	/**
	 * A top-up order for Gem coins at Money: kept unpaid (nothing here credits it; a test may call
	 * StubServer.payOrder). alipay: the order string for the Alipay SDK; else the WeChat pay request fields.
	 */
	Map<String, Object> anypay(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		double money = dbl(req.get("Money"), 0), gem = dbl(req.get("Gem"), money);
		if (money <= 0 || gem <= 0) {
			return fail("充值金额不正确");
		}
		PayOrder o = new PayOrder();
		o.orderNum = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + store.next();
		o.userid = u.userid;
		o.money = money;
		o.gem = gem;
		o.payType = req.get("PayType");
		store.orders.add(o);
		Map<String, Object> m = ok();
		m.put("OrderNum", o.orderNum);
		if (o.payType.equals("alipay")) {
			// The Alipay order string holds only the trade number, subject, body and fee, with no
			// partner, seller, sign or sign_type, which the public Alipay SDK's order info
			// carries.
			m.put("AliPay", "out_trade_no=\"" + o.orderNum + "\"&subject=\"Y币充值\"&body=\"" + num(gem)
					+ "Y币\"&total_fee=\"" + num(money) + "\"");
		} else {
			String nonce = store.hex32();
			String ts = String.valueOf(System.currentTimeMillis() / 1000);
			String prepay = "wx" + o.orderNum;
			Map<String, Object> wx = map();
			wx.put("appid", WX_APP_ID);
			wx.put("noncestr", nonce);
			wx.put("package", "Sign=WXPay");
			wx.put("partnerid", "");
			wx.put("prepayid", prepay);
			wx.put("timestamp", ts);
			// The sign is the uppercase MD5 hex of the fields in key order, with nothing appended
			// and an empty partnerid; WeChat Pay's MD5 signing appends "&key=" and the merchant's
			// API key before hashing.
			wx.put("sign", md5("appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=&prepayid="
					+ prepay + "&timestamp=" + ts));
			m.put("WxPay", wx);
		}
		return m;
	}

	static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Coins, cash, and yesterday's earnings. */
	Map<String, Object> getCashs(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long today = c.getTimeInMillis(), yesterday = today - Deals.DAY;
		double last = 0;
		for (Money mo : store.money) {
			if (mo.userid == u.userid && mo.cash && mo.amount > 0 && mo.time >= yesterday && mo.time < today) {
				last += mo.amount;
			}
		}
		Map<String, Object> m = ok();
		m.put("gem", num(u.gem));
		m.put("cash", num(u.cash));
		m.put("last", num(last));
		m.put("identityState", u.identityState);
		return m;
	}

	static Map<String, Object> moneyItem(Money mo) {
		Map<String, Object> m = map();
		m.put("HappenTime", iso(mo.time));
		m.put("MoneyPayOrConsume", num(mo.amount));
		m.put("Remarks", mo.remarks);
		return m;
	}

	/** cashtype 0 money in, 1 money out, else all; newest first; under records and data. */
	Map<String, Object> getPayConsume(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String type = req.get("cashtype");
		List<Money> l = new ArrayList<Money>();
		for (Money mo : store.money) {
			if (mo.userid == u.userid
					&& (type.equals("0") ? mo.amount > 0 : type.equals("1") ? mo.amount < 0 : true)) {
				l.add(0, mo);
			}
		}
		List<Object> records = list();
		for (Money mo : skipLimit(l, req)) {
			records.add(moneyItem(mo));
		}
		Map<String, Object> m = ok();
		m.put("records", records);
		m.put("data", records);
		return m;
	}

	// ---------------------------------------------------------------- banks, cash-out, documents

	Map<String, Object> getSysBanks(Req req) {
		List<Object> banks = list();
		for (String[] b : store.sysBanks) {
			Map<String, Object> m = map();
			m.put("BankName", b[0]);
			m.put("BankLogo", b[1]);
			banks.add(m);
		}
		return ok("banks", banks);
	}

	List<Bank> banks(User u) {
		List<Bank> l = new ArrayList<Bank>();
		for (Bank b : store.banks) {
			if (b.userid == u.userid && !b.deleted) {
				l.add(b);
			}
		}
		return l;
	}

	/** One of the user's cards, or null. */
	Bank bank(User u, String id) {
		for (Bank b : banks(u)) {
			if (String.valueOf(b.id).equals(id)) {
				return b;
			}
		}
		return null;
	}

	Bank addBank(User u, String name, String area, String no, String holder) {
		Bank b = new Bank();
		b.id = store.next();
		b.userid = u.userid;
		b.bankName = name;
		b.bankArea = area;
		b.bankNo = no;
		b.holder = holder;
		b.on = banks(u).isEmpty();
		store.banks.add(b);
		return b;
	}

	Map<String, Object> addBanks(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.get("BankName").length() == 0 || req.get("BankNo").length() == 0) {
			return fail("银行和卡号不能为空");
		}
		for (Bank b : banks(u)) {
			if (b.bankNo.equals(req.get("BankNo"))) {
				return fail("该银行卡已添加");
			}
		}
		addBank(u, req.get("BankName"), req.get("BankArea"), req.get("BankNo"), req.get("IdentityName"));
		return ok("msg", "添加成功");
	}

	Map<String, Object> getBanks(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Object> data = list();
		for (Bank b : banks(u)) {
			Map<String, Object> m = map();
			m.put("DUserBanksId", String.valueOf(b.id));
			m.put("BankType", b.bankName);
			m.put("BankNo", b.bankNo);
			m.put("BankArea", b.bankArea);
			m.put("IsOn", String.valueOf(b.on));
			m.put("IdentityName", b.holder);
			data.add(m);
		}
		return ok("data", data);
	}

	/** operType 0 switches a card on (the others off) or off, 1 moves it to the top, 2 deletes it. */
	Map<String, Object> operBanks(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Bank bank = bank(u, req.get("RecordId"));
		if (bank == null) {
			return fail("银行卡不存在");
		}
		String op = req.get("operType");
		if (op.equals("2")) {
			bank.deleted = true;
			List<Bank> left = banks(u);
			if (bank.on && !left.isEmpty()) {
				left.get(0).on = true;
			}
		} else if (op.equals("1")) {
			store.banks.remove(bank);
			store.banks.add(0, bank);
		} else {
			boolean on = !bank.on;
			for (Bank b : banks(u)) {
				b.on = false;
			}
			bank.on = on;
		}
		return ok();
	}

	/** Cashes out Gem of the caller's cash to one of their cards (BankId). */
	Map<String, Object> cashsExchange(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (!u.identityState.equals("2")) {
			return fail("实名认证通过后才可以提现");
		}
		Bank bank = bank(u, req.get("BankId"));
		if (bank == null) {
			return fail("请添加你需要提现的银行");
		}
		double amount = dbl(req.get("Gem"), 0);
		if (amount <= 0) {
			return fail("兑换金额不正确");
		}
		if (amount > u.cash) {
			return fail("输入金额大于你当前可兑换金额");
		}
		String no = bank.bankNo;
		store.cash(u, -amount, "提现到" + bank.bankName + "（尾号" + no.substring(Math.max(0, no.length() - 4)) + "）");
		return ok("msg", "提现申请已提交");
	}

	/** Real-name documents: kept and put under review (state 1) until StubServer.reviewDocs decides. */
	Map<String, Object> uploadDocs(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.get("RealName").length() == 0 || req.get("IdNo").length() == 0) {
			return fail("姓名和身份证号不能为空");
		}
		u.realName = req.get("RealName");
		u.idNo = req.get("IdNo");
		u.identityState = "1";
		if (req.get("BankNo").length() > 0) {
			boolean known = false;
			for (Bank b : banks(u)) {
				known |= b.bankNo.equals(req.get("BankNo"));
			}
			if (!known) {
				addBank(u, req.get("BankType"), req.get("BankArea"), req.get("BankNo"), u.realName);
			}
		}
		Map<String, Object> m = ok();
		m.put("msg", "提交成功，请等待审核");
		m.put("IdentityState", u.identityState);
		return m;
	}

	// ---------------------------------------------------------------- paid chat time

	/** Buys goodsnum of the chat-time goods (Goodsid) with UserId; the reply names the chat record. */
	Map<String, Object> buySpecials(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User peer = store.user(req.get("UserId"));
		if (peer == null || peer == u) {
			return fail("用户不存在");
		}
		Goods g = store.goods(req.get("Goodsid"));
		if (g == null || g.minutes == 0) {
			return fail("商品不存在");
		}
		int num = Math.max(1, intOf(req.get("goodsnum"), 1));
		return buyTime(u, peer, g, num);
	}

	/** Buys one more chat-time goods with userid; when coins are short, needPay is what is missing. */
	Map<String, Object> openTalk(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User peer = store.user(req.get("userid"));
		if (peer == null || peer == u) {
			return fail("用户不存在");
		}
		Goods g = null;
		for (Goods x : store.goods) {
			if (x.minutes > 0 && g == null) {
				g = x;
			}
		}
		return buyTime(u, peer, g, 1);
	}

	Map<String, Object> buyTime(User u, User peer, Goods g, int num) {
		int cost = g.money * num;
		if (u.gem < cost) {
			Map<String, Object> m = fail(NO_YB);
			m.put("needPay", String.valueOf((int) Math.ceil(cost - u.gem)));
			return m;
		}
		store.money(u, -cost, "购买与" + peer.nickname + "的聊天时间" + g.minutes * num + "分钟");
		Chat c = store.chat(u, peer);
		long now = System.currentTimeMillis();
		if (c == null) {
			c = new Chat();
			c.id = store.next();
			c.from = u.userid;
			c.to = peer.userid;
			c.until = now;
			store.chats.add(c);
		}
		c.until = Math.max(c.until, now) + g.minutes * num * 60000L;
		Map<String, Object> m = ok();
		m.put("msg", "购买成功");
		m.put("recordid", String.valueOf(c.id));
		m.put("needPay", "0");
		m.put("EndTime", iso(c.until));
		return m;
	}
}
