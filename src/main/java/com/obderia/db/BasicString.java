/*
 * Holds process-wide mutable static values that screens share: the screen size, the current user's
 * identity and coordinates, the search sex filter, and the server address prefixes. Any class can
 * read or overwrite them directly.
 */
package com.obderia.db;

public class BasicString {
    public static int swidth = 720;//宽度
    public static int sheight = 1024;//高度

    public static String uid = "2f35b0b5572a42719139390640f7c03f";//用户ID
    public static String user_id = "275";//用户编号
    public static String lat = "30.568899";//纬度
    public static String lng = "104.192873";//经度
    public static String sex = "1";//搜索 性别
    public static String ownSex = "";//自己的性别
    public static String head = "";//头像
    public static String nikeName = "";//昵称

    /**
     * baseUrl  管理网站接口
     * baseUrl2 手机端接口
     * PicUrl   头像地址
     * SayUrl   朋友圈图片音频等
     * server   服务器根地址 (系统属性 obderia.server)
     */
    public static String server = System.getProperty("obderia.server", "http://203.0.113.10:8089/");
    /**
     * These prefixes are concatenated once, when the class loads. Reassigning server afterwards
     * leaves baseUrl, baseUrl2, PicUrl, SayUrl, bannerUrl and bankUrl pointing at the old root.
     */
    public static String baseUrl = server + "Api/";
    public static String baseUrl2 = server + "ApiNew/";
    public static String PicUrl = server + "content/images/";
    public static String SayUrl = server + "content/files/medias/";
    public static String bannerUrl = server + "content/banner/";
    public static String bankUrl = server + "content/images/banks/";
    public static String APP_ID = "YOUR_WECHAT_APP_ID";//微信APPID

    /**
     * register_id 注册ID
     * glIMLogin 是否登陆
     */
    public static String register_id = "";
    public static Boolean glIMLogin = false;
    /**
     * 好友与不是好友标示符
     */

    public static String isFriend = "";
    public static String isMySkillAndNeed = "";


}
