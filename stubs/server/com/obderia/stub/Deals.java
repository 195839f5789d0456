// The stub backend's endpoints for meet orders (booking a skill, accept/refuse, confirming, remarks), hire settings
// (price, phone, time ranges), needs (publish, grab, pick) and skills (publish, switch, delete).
package com.obderia.stub;

import com.obderia.stub.StubServer.Req;
import com.obderia.stub.Store.Grab;
import com.obderia.stub.Store.Meet;
import com.obderia.stub.Store.Need;
import com.obderia.stub.Store.Remark;
import com.obderia.stub.Store.Skill;
import com.obderia.stub.Store.Slot;
import com.obderia.stub.Store.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class Deals extends Part {

	static final long DAY = 24L * 3600 * 1000;

	Deals(StubServer server) {
		super(server);
	}

	@Override
	Map<String, Object> handle(String name, Req req) {
		if (name.equals("cbskills")) {
			return cbSkills(req);
		} else if (name.equals("meet") || name.equals("configmask")) {
			return meet(req);
		} else if (name.equals("meetorders")) {
			return meetOrders(req);
		} else if (name.equals("meetorderdetail")) {
			return meetOrderDetail(req);
		} else if (name.equals("meetoper")) {
			return meetOper(req);
		} else if (name.equals("meetsure")) {
			return meetSure(req);
		} else if (name.equals("meetremarks")) {
			return meetRemarks(req);
		} else if (name.equals("gethires") || name.equals("getmasks")) {
			return getHires(req);
		} else if (name.equals("configprize")) {
			return configPrize(req);
		} else if (name.equals("configtime")) {
			return configTime(req);
		} else if (name.equals("getneeds")) {
			return getNeeds(req);
		} else if (name.equals("publishneeds")) {
			return publishNeeds(req);
		} else if (name.equals("getneedsdetail")) {
			return getNeedsDetail(req);
		} else if (name.equals("delneeds")) {
			return delNeeds(req);
		} else if (name.equals("cbneeds")) {
			return cbNeeds(req);
		} else if (name.equals("recneeds")) {
			return recNeeds(req);
		} else if (name.equals("getspeneeds")) {
			return getSpeNeeds(req);
		} else if (name.equals("getskills")) {
			return getSkills(req);
		} else if (name.equals("publishskills")) {
			return publishSkills(req);
		} else if (name.equals("getskilldetail")) {
			return getSkillDetail(req);
		} else if (name.equals("delskills")) {
			return delSkills(req);
		}
		return null;
	}

	// ---------------------------------------------------------------- meet orders

	/** Books a skill (Recordid) from StartTime to EndTime: the price is held from the caller's coins. */
	Map<String, Object> cbSkills(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Skill s = store.skill(req.get("Recordid"));
		if (s == null || !"0".equals(s.isUsed)) {
			return fail("该技能不存在或已关闭");
		}
		return order(u, store.users.get(s.owner), req, s.payType.equals("1"), dbl(s.payMoney, 0), s.skills, s.orderArea,
				req.get("Content"), "");
	}

	/** The older booking call (Meet, ConfigMask): UserId at their hire price per hour, with address, needs, cipher. */
	Map<String, Object> meet(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		User invitee = store.user(req.get("UserId"));
		if (invitee == null) {
			return fail("用户不存在");
		}
		return order(u, invitee, req, true, invitee.hirePrize, req.get("MNeeds"), req.get("MAddress"), "",
				req.get("MCipher"));
	}

	/** u books invitee from StartTime to EndTime at price (per hour, or for the whole time): the cost is held. */
	Map<String, Object> order(User u, User invitee, Req req, boolean perHour, double price, String needs,
			String address, String content, String cipher) {
		if (invitee == u) {
			return fail("不能预约自己");
		}
		long start = parseTime(req.get("StartTime")), end = parseTime(req.get("EndTime"));
		if (start == 0 || end == 0 || end <= start) {
			return fail("预约时间不正确");
		}
		double cost = perHour ? (end - start) / 3600000f * price : price;
		cost = Math.round(cost * 100) / 100.0;
		if (u.gem < cost) {
			return fail(NO_YB);
		}
		Meet m = new Meet();
		m.id = store.next();
		m.initiator = u.userid;
		m.invitee = invitee.userid;
		m.start = start;
		m.end = end;
		m.needs = needs;
		m.address = address;
		m.content = content;
		m.meetCipher = cipher;
		m.cost = cost;
		m.price = price;
		store.meets.add(m);
		store.money(u, -cost, "预约" + invitee.nickname + "（" + needs + "）");
		pushOrder(m, invitee, 8);
		Map<String, Object> r = ok();
		r.put("msg", "预约成功");
		r.put("RecordId", String.valueOf(m.id));
		return r;
	}

	/** A meet order of the caller's (as either side), or null. */
	Meet ownMeet(User u, String id) {
		Meet m = store.meet(id);
		return m != null && (m.initiator == u.userid || m.invitee == u.userid) ? m : null;
	}

	Map<String, Object> meetItem(Meet m, User viewer) {
		User a = store.users.get(m.initiator), b = store.users.get(m.invitee);
		User other = viewer.userid == m.initiator ? b : a;
		Map<String, Object> r = map();
		r.put("DUserMeetId", String.valueOf(m.id));
		r.put("Meet_UserId", String.valueOf(a.userid));
		r.put("BeMeeted_UserId", String.valueOf(b.userid));
		r.put("Oname", other.nickname);
		r.put("Opic", other.headpic);
		r.put("Nickname", a.nickname);
		r.put("Head_pic", a.headpic);
		r.put("BeName", b.nickname);
		r.put("BeHeadpic", b.headpic);
		r.put("StartTime", iso(m.start));
		r.put("EndTime", iso(m.end));
		r.put("MeetStats", String.valueOf(m.state));
		r.put("MeetRemarkState", String.valueOf(remarkState(m)));
		r.put("MeetCipher", m.meetCipher);
		r.put("Chiper", m.beCipher);
		r.put("Needs", m.needs);
		r.put("MeetCost", num(m.cost));
		List<Object> remarks = list();
		for (Remark x : store.remarks) {
			if (x.meetId == m.id) {
				Map<String, Object> rm = map();
				rm.put("ParentId", String.valueOf(x.parent));
				rm.put("Remarks", x.content);
				rm.put("TotalStars", String.format(java.util.Locale.US, "%.1f", x.total()));
				rm.put("RemarkTime", iso(x.time));
				remarks.add(rm);
			}
		}
		r.put("Remarks", remarks);
		return r;
	}

	/** 0 none, 1 the initiator has remarked, 2 both, 3 only the invitee. */
	int remarkState(Meet m) {
		boolean byInitiator = remarked(m, m.initiator), byInvitee = remarked(m, m.invitee);
		return byInitiator ? (byInvitee ? 2 : 1) : (byInvitee ? 3 : 0);
	}

	boolean remarked(Meet m, int userid) {
		for (Remark x : store.remarks) {
			if (x.meetId == m.id && x.from == userid) {
				return true;
			}
		}
		return false;
	}

	/** type 0 those I made, 1 those made to me, else all; newest first. */
	Map<String, Object> meetOrders(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String type = req.get("type");
		List<Meet> l = new ArrayList<Meet>();
		for (Meet m : store.meets) {
			boolean mine = m.initiator == u.userid, toMe = m.invitee == u.userid;
			if (type.equals("0") ? mine : type.equals("1") ? toMe : mine || toMe) {
				l.add(0, m);
			}
		}
		List<Object> data = list();
		for (Meet m : skipLimit(l, req)) {
			data.add(meetItem(m, u));
		}
		return ok("data", data);
	}

	Map<String, Object> meetOrderDetail(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Meet m = ownMeet(u, req.get("RecordId"));
		if (m == null) {
			return fail("订单不存在");
		}
		User other = store.users.get(u.userid == m.initiator ? m.invitee : m.initiator);
		Map<String, Object> d = meetItem(m, u);
		d.put("BeMeetedCipher", m.beCipher);
		d.put("Phone", u.userid == m.initiator ? other.hirePhone : other.phone);
		d.put("Address", m.address);
		d.put("price", num(m.price));
		d.put("Content", m.content);
		return ok("data", d);
	}

	/** The invitee answers: OperType 0 accepts (Desc = their cipher), 1 refuses (Desc = reason; refunded). */
	Map<String, Object> meetOper(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Meet m = ownMeet(u, req.get("RecordId"));
		if (m == null || m.invitee != u.userid) {
			return fail("订单不存在");
		}
		if (m.state != 0) {
			return fail("该订单已处理");
		}
		User initiator = store.users.get(m.initiator);
		m.beCipher = req.get("Desc");
		if (req.get("OperType").equals("1")) {
			m.state = 11;
			store.money(initiator, m.cost, "预约被拒绝，退还" + num(m.cost) + "Y币");
			pushOrder(m, initiator, 11);
		} else {
			m.state = 1;
			pushOrder(m, initiator, 9);
		}
		return ok();
	}

	/**
	 * Confirms the meeting: 1 -> 2 (initiator) or 3 (invitee), then 4 when the other side confirms too (the held
	 * price goes to the invitee). opertype 2: "not met yet", only tells the other side (push 16).
	 */
	Map<String, Object> meetSure(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Meet m = ownMeet(u, req.get("RecordId"));
		if (m == null) {
			return fail("订单不存在");
		}
		boolean initiator = m.initiator == u.userid;
		User other = store.users.get(initiator ? m.invitee : m.initiator);
		if (req.get("opertype").equals("2")) {
			pushOrder(m, other, 16);
			return ok();
		}
		int next;
		if (m.state == 1) {
			next = initiator ? 2 : 3;
		} else if (m.state == (initiator ? 3 : 2)) {
			next = 4;
		} else if (m.state == 4 || m.state == (initiator ? 2 : 3)) {
			return fail("你已确认见面");
		} else {
			return fail("该订单不能确认见面");
		}
		m.state = next;
		if (next == 4) {
			User invitee = store.users.get(m.invitee);
			store.cash(invitee, m.cost, "约会收入（" + m.needs + "）");
		}
		pushOrder(m, other, 12);
		return ok();
	}

	Map<String, Object> meetRemarks(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Meet m = ownMeet(u, req.get("MeetId"));
		if (m == null) {
			return fail("订单不存在");
		}
		if (m.state != 4) {
			return fail("约会完成后才能评论");
		}
		boolean initiator = m.initiator == u.userid;
		if (remarked(m, u.userid)) {
			return fail("你已评论过");
		}
		String content = req.get("content");
		if (content.length() == 0) {
			return fail("评论内容不能为空");
		}
		Remark r = new Remark();
		r.id = store.next();
		r.meetId = m.id;
		r.from = u.userid;
		r.to = initiator ? m.invitee : m.initiator;
		r.parent = initiator ? 1 : 0;
		r.content = content;
		r.timeStar = Math.max(0, Math.min(5, intOf(req.get("TimeStar"), 0)));
		r.feelStar = Math.max(0, Math.min(5, intOf(req.get("FeelStar"), 0)));
		r.mixStar = Math.max(0, Math.min(5, intOf(req.get("MixStar"), 0)));
		r.hide = req.get("NameHide").equals("0");
		r.time = System.currentTimeMillis();
		store.remarks.add(r);
		return ok();
	}

	// ---------------------------------------------------------------- hire settings

	/** UID (the caller) or userId (someone else's): phone, price per hour, labels, time ranges. */
	Map<String, Object> getHires(Req req) {
		User u = req.get("userId").length() > 0 ? store.user(req.get("userId")) : caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Object> times = list();
		for (Slot s : store.slots) {
			if (s.userid == u.userid) {
				Map<String, Object> t = map();
				t.put("DUserTimeId", String.valueOf(s.id));
				t.put("StartTime", s.start);
				t.put("EndTime", s.end);
				t.put("IsOn", String.valueOf(s.on));
				times.add(t);
			}
		}
		Map<String, Object> r = ok();
		r.put("phone", u.hirePhone);
		r.put("prize", num(u.hirePrize));
		r.put("marks", marks(u));
		r.put("times", times);
		return r;
	}

	Map<String, Object> configPrize(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		if (req.get("prize").length() > 0) {
			double p = dbl(req.get("prize"), -1);
			if (p < 0) {
				return fail("价格格式不正确");
			}
			u.hirePrize = p;
		}
		if (req.get("phone").length() > 0) {
			u.hirePhone = req.get("phone");
		}
		return ok();
	}

	/** RecordId 0 adds a range; else timeState 0 off, 1 on (with new times), 2 delete. */
	Map<String, Object> configTime(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		String id = req.get("RecordId"), state = req.get("timeState");
		Slot slot = null;
		if (id.length() == 0 || id.equals("0")) {
			if (req.get("startTime").length() == 0 || req.get("endTime").length() == 0) {
				return fail("时间段未设置");
			}
			slot = new Slot();
			slot.id = store.next();
			slot.userid = u.userid;
			store.slots.add(slot);
		} else {
			for (Slot s : store.slots) {
				if (String.valueOf(s.id).equals(id) && s.userid == u.userid) {
					slot = s;
				}
			}
			if (slot == null) {
				return fail("时间段不存在");
			}
			if (state.equals("2")) {
				store.slots.remove(slot);
				return ok();
			}
		}
		if (req.get("startTime").length() > 0) {
			slot.start = req.get("startTime");
		}
		if (req.get("endTime").length() > 0) {
			slot.end = req.get("endTime");
		}
		slot.on = !state.equals("0");
		return ok("RecordId", String.valueOf(slot.id));
	}

	// ---------------------------------------------------------------- needs

	/** A need whose time has passed with nobody picked becomes invalid (4), and its held coins go back. */
	void refresh(Need n) {
		if (n.status != 0 || n.end == 0) {
			return;
		}
		long endsAt = n.timeType.equals("0") ? n.end + DAY : n.end;
		if (endsAt < System.currentTimeMillis()) {
			n.status = 4;
			if (n.held > 0) {
				User owner = store.users.get(n.owner);
				store.money(owner, n.held, "需求过期，退还" + num(n.held) + "Y币");
				n.held = 0;
			}
		}
	}

	Map<String, Object> getNeeds(Req req) {
		User u = req.get("userid").length() > 0 ? store.user(req.get("userid")) : caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Need> l = new ArrayList<Need>();
		for (Need n : store.needs) {
			if (n.owner == u.userid && !n.deleted) {
				refresh(n);
				l.add(0, n);
			}
		}
		List<Object> data = list();
		for (Need n : skipLimit(l, req)) {
			data.add(needItem(n));
		}
		return ok("data", data);
	}

	/** Publishes a need (or edits it, recordid): the offered PayMoney is held from the caller's coins. */
	Map<String, Object> publishNeeds(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Need n;
		if (req.get("recordid").length() > 0) {
			n = store.need(req.get("recordid"));
			if (n == null || n.owner != u.userid) {
				return fail("需求不存在");
			}
			if (!n.grabs.isEmpty()) {
				return fail("已有人抢单，不能修改");
			}
		} else {
			n = null;
		}
		if (req.get("Needs").length() == 0) {
			return fail("需求项目未设置");
		}
		double pay = dbl(req.get("PayMoney"), -1);
		if (pay < 0) {
			return fail("意愿支付不正确");
		}
		long start = parseTime(req.get("StartTime")), end = parseTime(req.get("EndTime"));
		String timeType = req.get("TimeType").equals("1") ? "1" : "0";
		if (end == 0 || timeType.equals("1") && (start == 0 || end <= start)) {
			return fail("时间设置不正确");
		}
		double more = pay - (n == null ? 0 : n.held);
		if (u.gem < more) {
			return fail(NO_YB);
		}
		if (n == null) {
			n = new Need();
			n.id = store.next();
			n.owner = u.userid;
			store.needs.add(n);
		}
		if (more != 0) {
			store.money(u, -more, (more > 0 ? "发布需求（" : "修改需求（") + req.get("Needs") + "）");
		}
		n.held = pay;
		n.needs = req.get("Needs");
		n.orderWay = req.get("OrderWay");
		n.orderArea = req.get("OrderArea");
		n.timeType = timeType;
		n.start = timeType.equals("1") ? start : 0;
		n.end = end;
		n.orderSex = req.get("OrderSex");
		n.startAge = req.get("StartAge");
		n.endAge = req.get("EndAge");
		n.payType = req.get("PayType");
		n.payMoney = req.get("PayMoney");
		n.selfNeeds = req.get("SelfNeeds");
		return ok("recordid", String.valueOf(n.id));
	}

	Map<String, Object> getNeedsDetail(Req req) {
		caller(req);
		Need n = store.need(req.get("Recordid"));
		if (n == null) {
			return fail("需求不存在");
		}
		refresh(n);
		Map<String, Object> r = ok();
		r.put("OrderArea", n.orderArea);
		r.put("data", needItem(n));
		return r;
	}

	Map<String, Object> delNeeds(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Need n = store.need(req.get("Recordid"));
		if (n == null || n.owner != u.userid) {
			return fail("需求不存在");
		}
		if (n.status == 1) {
			return fail("交易已开始，不能删除");
		}
		n.deleted = true;
		if (n.held > 0) {
			store.money(u, n.held, "删除需求，退还" + num(n.held) + "Y币");
			n.held = 0;
		}
		return ok();
	}

	/** Grabs someone's need (RecordId = DUserNeedsId). */
	Map<String, Object> cbNeeds(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Need n = store.need(req.get("RecordId"));
		if (n == null) {
			return fail("需求不存在");
		}
		refresh(n);
		if (n.owner == u.userid) {
			return fail("不能抢自己的需求");
		}
		if (n.status != 0) {
			return fail("该需求已结束抢单");
		}
		for (Grab g : n.grabs) {
			if (g.userid == u.userid) {
				return fail("你已抢过此单");
			}
		}
		Grab g = new Grab();
		g.id = store.next();
		g.userid = u.userid;
		g.content = req.get("Content");
		g.time = System.currentTimeMillis();
		n.grabs.add(g);
		return ok("msg", "抢单成功");
	}

	/** The owner picks a grabber (RecordId = DUserNeedsMeetId): the trade starts (status 1). */
	Map<String, Object> recNeeds(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		for (Need n : store.needs) {
			for (Grab g : n.grabs) {
				if (String.valueOf(g.id).equals(req.get("RecordId")) && !n.deleted) {
					if (n.owner != u.userid) {
						return fail("需求不存在");
					}
					if (n.status != 0) {
						return fail("该需求已选定");
					}
					n.status = 1;
					return ok();
				}
			}
		}
		return fail("抢单记录不存在");
	}

	/** Others' open needs: OrderType 1 by price, 3 from men, 4 from women, else newest first. */
	Map<String, Object> getSpeNeeds(Req req) {
		User u = caller(req);
		String type = req.get("OrderType");
		List<Need> l = new ArrayList<Need>();
		for (Need n : store.needs) {
			refresh(n);
			User owner = store.users.get(n.owner);
			if (n.deleted || n.status != 0 || owner == u) {
				continue;
			}
			if (type.equals("3") && !owner.sex.equals("1") || type.equals("4") && !owner.sex.equals("0")) {
				continue;
			}
			l.add(0, n);
		}
		if (type.equals("1")) {
			Collections.sort(l, new Comparator<Need>() {
				public int compare(Need a, Need b) {
					return Double.compare(dbl(b.payMoney, 0), dbl(a.payMoney, 0));
				}
			});
		}
		List<Object> needs = list();
		for (Need n : skipLimit(l, req)) {
			User owner = store.users.get(n.owner);
			Map<String, Object> r = brief(owner);
			r.putAll(needItem(n));
			r.put("Lat", owner.lat.length() > 0 ? owner.lat : "0");
			r.put("Lng", owner.lng.length() > 0 ? owner.lng : "0");
			needs.add(r);
		}
		return ok("needs", needs);
	}

	// ---------------------------------------------------------------- skills

	static Map<String, Object> skillItem(Skill s) {
		Map<String, Object> r = map();
		r.put("DUserSkillsId", String.valueOf(s.id));
		r.put("Userid", String.valueOf(s.owner));
		r.put("Skills", s.skills);
		r.put("SelfDesc", s.selfDesc);
		r.put("TimeType", s.timeType);
		r.put("OrderWay", s.orderWay);
		r.put("OrderArea", s.orderArea);
		r.put("PayMoney", s.payMoney);
		r.put("PayType", s.payType);
		r.put("IsUsed", s.isUsed);
		return r;
	}

	Map<String, Object> getSkills(Req req) {
		User u = req.get("usrId").length() > 0 ? store.user(req.get("usrId")) : caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		List<Skill> l = new ArrayList<Skill>();
		for (Skill s : store.skills) {
			if (s.owner == u.userid && !s.deleted) {
				l.add(0, s);
			}
		}
		List<Object> data = list();
		for (Skill s : skipLimit(l, req)) {
			data.add(skillItem(s));
		}
		return ok("data", data);
	}

	/** Publishes or edits (recordid) a skill; with only IsUsed, switches it on (0) or off (1). */
	Map<String, Object> publishSkills(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Skill s = null;
		if (req.get("recordid").length() > 0) {
			s = store.skill(req.get("recordid"));
			if (s == null || s.owner != u.userid) {
				return fail("技能不存在");
			}
		}
		if (!req.has("Skills") && req.has("IsUsed")) {
			if (s == null) {
				return fail("技能不存在");
			}
			s.isUsed = req.get("IsUsed").equals("1") ? "1" : "0";
			return ok();
		}
		if (req.get("Skills").length() == 0) {
			return fail("技能名称未设置");
		}
		if (dbl(req.get("payMoney"), -1) < 0) {
			return fail("价格不正确");
		}
		if (s == null) {
			s = new Skill();
			s.id = store.next();
			s.owner = u.userid;
			store.skills.add(s);
		}
		s.skills = req.get("Skills");
		s.timeType = req.get("TimeType");
		s.orderWay = req.get("OrderWay");
		s.orderArea = req.get("OrderArea");
		s.payMoney = req.get("payMoney");
		s.payType = req.get("PayType");
		s.selfDesc = req.get("SelfDesc");
		if (req.has("IsUsed")) {
			s.isUsed = req.get("IsUsed").equals("1") ? "1" : "0";
		}
		return ok("recordid", String.valueOf(s.id));
	}

	Map<String, Object> getSkillDetail(Req req) {
		caller(req);
		Skill s = store.skill(req.get("Recordid"));
		if (s == null) {
			return fail("技能不存在");
		}
		Map<String, Object> r = ok();
		r.put("OrderArea", s.orderArea);
		r.put("data", skillItem(s));
		return r;
	}

	Map<String, Object> delSkills(Req req) {
		User u = caller(req);
		if (u == null) {
			return fail(NO_USER);
		}
		Skill s = store.skill(req.get("recordId"));
		if (s == null || s.owner != u.userid) {
			return fail("技能不存在");
		}
		s.deleted = true;
		return ok();
	}
}
