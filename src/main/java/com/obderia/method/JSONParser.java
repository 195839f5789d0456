/*
 * Turns the "data" array of a server reply into GftVariable items: getData extracts the objects,
 * and getMyPic and getGoods copy only the fields their screens use.
 */
package com.obderia.method;

import com.obderia.variable.GftVariable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 把服务器返回的列表 ("data" 数组) 解析为 GftVariable 列表
 */
public class JSONParser {

	/**
	 * 相册图片: data 中每项 {img, imgId}. Items from index start on; an empty list when the text
	 * has no such array.
	 */
	public static ArrayList<GftVariable> getMyPic(String json, int start) {
		ArrayList<GftVariable> list = new ArrayList<GftVariable>();
		for (JSONObject item : getData(json, start)) {
			GftVariable gv = new GftVariable();
			// optString yields "" for a missing key, so absent fields come out empty instead of
			// throwing.
			gv.img = item.optString("img");
			gv.imgId = item.optString("imgId");
			list.add(gv);
		}
		return list;
	}

	/**
	 * 商城礼物: data 中每项 {goodsId, goodsName, money, img, GoodCharmValue}. Items from index
	 * start on; an empty list when the text has no such array.
	 */
	public static ArrayList<GftVariable> getGoods(String json, int start) {
		ArrayList<GftVariable> list = new ArrayList<GftVariable>();
		for (JSONObject item : getData(json, start)) {
			GftVariable gv = new GftVariable();
			gv.goodsId = item.optString("goodsId");
			gv.goodsName = item.optString("goodsName");
			gv.money = item.optString("money");
			gv.img = item.optString("img");
			gv.GoodCharmValue = item.optString("GoodCharmValue");
			list.add(gv);
		}
		return list;
	}

	/** The objects of the "data" array from index start on; none when the text has no such array. */
	private static ArrayList<JSONObject> getData(String json, int start) {
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray data;
		try {
			data = new JSONObject(json).optJSONArray("data");
		} catch (Exception e) {
			// Malformed or empty text yields the empty list instead of an exception.
			return items;
		}
		// start skips entries already shown; for example, start 20 over 25 entries yields 5.
		// Non-object entries are dropped but still count toward the index.
		for (int i = start; data != null && i < data.length(); i++) {
			JSONObject item = data.optJSONObject(i);
			if (item != null) {
				items.add(item);
			}
		}
		return items;
	}
}
