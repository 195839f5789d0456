/*
 * Holds app-wide filter and location state as mutable statics that any screen reads and
 * overwrites, next to per-item fields that make one row of an album or gift list.
 */
package com.obderia.variable;

/**
 * 全局变量 (筛选条件、位置等) 以及列表项 (相册图片、商城礼物)
 */
public class GftVariable {

	/** 筛选: 城市名称 */
	public static String city = "";
	/** 筛选: 城市编号, "0" 为不限 */
	public static String cityId = "0";
	/** 筛选: 性别 0 全部 1 女 2 男 */
	public static String isSex = "0";
	/** 筛选: 1 只看在线 0 不限 */
	public static String isLine = "0";
	/** 搜索内容或标签, "" 为无 */
	public static String marks = "";
	/** 礼物列表: "1" 收到的礼物 (显示赠送按钮), "0" 其他 */
	public static String goSend = "0";
	/** 当前位置, 0 为未知 */
	public static double lat = 0;
	/**
	 * Longitude, paired with lat under the same zero-means-unknown rule.
	 */
	public static double lng = 0;

	/** 图片 (相对 PicUrl) */
	public String img;
	/** 图片编号 */
	public String imgId;
	/** 是否选中 (相册管理) */
	public boolean isChecked;
	/** 礼物编号 */
	public String goodsId;
	/** 礼物名称 */
	public String goodsName;
	/** 礼物价格 */
	public String money;
	/** 礼物魅力值 */
	public String GoodCharmValue;
}
