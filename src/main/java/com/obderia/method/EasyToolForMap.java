/*
 * Adds the signed-in user's uid to request parameters on demand, falling back to the static Uid.
 */
package com.obderia.method;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 请求参数整理: 补上当前用户的 uid
 */
public class EasyToolForMap {

	/** 当前登录用户的 uid (登录、注册、启动时设置) */
	public static String Uid = "";

	/**
	 * With addUid true, puts "uid" into params when it has none: the given uid, or the static
	 * Uid when that is empty (nothing when both are empty). Returns the same map.
	 * UnsupportedEncodingException is part of the signature the callers catch.
	 */
	public static HashMap<String, String> ConfigMap(HashMap<String, String> params,
			boolean addUid, String uid) throws UnsupportedEncodingException {
		// An existing uid key is never replaced. For example, uid "" with Uid "7" puts uid=7,
		// while addUid false returns params untouched.
		if (addUid && !params.containsKey("uid")) {
			String value = (uid == null || uid.length() == 0) ? Uid : uid;
			if (value != null && value.length() > 0) {
				params.put("uid", value);
			}
		}
		return params;
	}
}
