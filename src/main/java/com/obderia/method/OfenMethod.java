/*
 * Groups unrelated static helpers: a shared hint-clearing focus listener, hour differences parsed
 * from several text formats, distance between coordinates, phone and card number checks, lazy
 * image loading, and sizing list and grid views to their full content. Only parseTime and display
 * hold shared logic; the other time and image methods delegate to them.
 */
package com.obderia.method;

import android.content.Context;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 常用方法
 */
public class OfenMethod {

	/** 时间格式, 依次尝试 */
	private static final String[] TIME_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
			"yyyy-MM-dd HH", "yyyy-MM-dd" };

	/**
	 * 获得焦点时清除提示文字, 失去焦点时恢复 (原提示存在 tag 中)
	 */
	public static OnFocusChangeListener onFocusAutoClearHintListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!(v instanceof EditText)) {
				return;
			}
			EditText et = (EditText) v;
			if (hasFocus) {
				CharSequence hint = et.getHint();
				if (hint != null) {
					// The hint is kept in the view's tag, so an EditText using this listener must
					// not use its tag for anything else.
					et.setTag(hint.toString());
				}
				et.setHint("");
			} else if (et.getTag() instanceof String) {
				et.setHint((String) et.getTag());
			}
		}
	};

	/**
	 * 以逗号分隔的字符串转为数组 ("" -> {""})
	 */
	public static String[] convertStrToArray(String str) {
		// split drops trailing empty strings, so "a,b," gives {"a","b"}; null throws.
		return str.split(",");
	}

	/**
	 * 给定时间 (yyyy-MM-dd HH:mm:ss 等) 与当前时间的差, 单位小时; 正数表示还未到
	 */
	public static float getNewTimeCz(String time) {
		Date date = parseTime(time);
		if (date == null) {
			// Unparseable text gives 0, the same result as a time equal to now.
			return 0;
		}
		return (date.getTime() - System.currentTimeMillis()) / 3600000f;
	}

	/**
	 * 两个时间相差的小时数 (end - start, 取整)
	 */
	public static int twoTimeHour(String start, String end) {
		return (int) twoTimeHourFloat(start, end);
	}

	/**
	 * 两个时间相差的小时数 (end - start), 例如 10:00 到 12:30 为 2.5
	 */
	public static float twoTimeHourFloat(String start, String end) {
		Date s = parseTime(start);
		Date e = parseTime(end);
		if (s == null || e == null) {
			return 0;
		}
		return (e.getTime() - s.getTime()) / 3600000f;
	}

	/**
	 * 两个时间相差的小时数 (end - start, 取整), 负数表示结束时间早于开始时间
	 */
	public static int twoTimeVal(String start, String end) {
		return twoTimeHour(start, end);
	}

	private static Date parseTime(String time) {
		if (time == null) {
			return null;
		}
		// A "T" separator becomes a space, so text with T between the date and the time also
		// matches.
		String t = time.trim().replace("T", " ");
		// Trying the longest pattern first matters: parse(String) need not consume the whole text,
		// so trying yyyy-MM-dd first would silently drop the time part.
		for (String pattern : TIME_PATTERNS) {
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern);
				// Non-lenient, so out-of-range fields such as month 13 are rejected instead of
				// rolled over.
				format.setLenient(false);
				return format.parse(t);
			} catch (ParseException e) {
			}
		}
		return null;
	}

	/**
	 * 两个经纬度之间的距离 (公里, 保留两位小数)
	 */
	public static double gps2km(double lat1, double lng1, double lat2, double lng2) {
		double radLat1 = Math.toRadians(lat1);
		double radLat2 = Math.toRadians(lat2);
		double a = radLat1 - radLat2;
		double b = Math.toRadians(lng1) - Math.toRadians(lng2);
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		// Multiplies the haversine central angle by 6378.137 km. The rounding keeps two decimals,
		// so 12.3456 becomes 1235 / 100.0 = 12.35.
		s = s * 6378.137;
		return Math.round(s * 100) / 100.0;
	}

	/**
	 * 手机号码: 1 开头的 11 位数字
	 */
	public static boolean isMobileNO(String mobiles) {
		// The second digit must be 3 to 9, followed by nine more digits, for 11 digits in all.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	/**
	 * 电话号码: 手机号码或固定电话 (区号可带 "-")
	 */
	public static boolean isPhone(String phone) {
		return phone != null
				&& (isMobileNO(phone) || Pattern.matches("^(0\\d{2,3}-?)?\\d{7,8}$", phone));
	}

	/**
	 * 字符串是否符合给定的正则
	 */
	public static boolean isModleStr(String str, String regex) {
		return str != null && Pattern.matches(regex, str);
	}

	/**
	 * 银行卡号: 15-19 位数字, 通过 Luhn 校验
	 */
	public static boolean isBankCardNumber(String cardNo) {
		if (cardNo == null || !cardNo.matches("\\d{15,19}")) {
			return false;
		}
		int sum = 0;
		boolean doubleIt = false;
		// Luhn walks from the rightmost digit, doubling every second one and subtracting 9 when
		// the result passes 9, so 8 becomes 16 and then 7. The total must end in 0.
		for (int i = cardNo.length() - 1; i >= 0; i--) {
			int n = cardNo.charAt(i) - '0';
			if (doubleIt) {
				n *= 2;
				if (n > 9) {
					n -= 9;
				}
			}
			sum += n;
			doubleIt = !doubleIt;
		}
		return sum % 10 == 0;
	}

	/**
	 * 加载网络图片
	 */
	public static void loadImage(Context context, String url, ImageView imageView) {
		display(context, url, imageView);
	}

	/**
	 * 加载头像
	 */
	public static void loadHeadImage(Context context, String url, ImageView imageView) {
		display(context, url, imageView);
	}

	/**
	 * 加载礼物图片
	 */
	public static void loadGiftImage(Context context, String url, ImageView imageView) {
		display(context, url, imageView);
	}

	private static void display(Context context, String url, ImageView imageView) {
		ImageLoader loader = ImageLoader.getInstance();
		// The global ImageLoader is configured once, on first use, with memory and disk caching,
		// and later calls reuse it. Using the application context avoids keeping the first
		// caller's activity.
		if (!loader.isInited()) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(true).build();
			loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
					.defaultDisplayImageOptions(options).build());
		}
		loader.displayImage(url, imageView);
	}

	/**
	 * 按子项高度设置 ListView 的高度 (放在 ScrollView 中时显示全部行)
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers between them.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * 按子项高度设置 GridView 的高度 (每行取该行第一项的高度)
	 */
	public static void setGridViewHeightBasedOnChildren(GridView gridView) {
		ListAdapter adapter = gridView.getAdapter();
		if (adapter == null) {
			return;
		}
		int columns = gridView.getNumColumns();
		if (columns < 1) {
			columns = 1;
		}
		int totalHeight = 0;
		int rows = 0;
		// Steps one row at a time; for example, 7 items in 3 columns measure items 0, 3 and 6,
		// giving 3 rows and 2 spacings.
		for (int i = 0; i < adapter.getCount(); i += columns) {
			View item = adapter.getView(i, null, gridView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
			rows++;
		}
		ViewGroup.LayoutParams params = gridView.getLayoutParams();
		params.height = totalHeight + (rows > 0 ? gridView.getVerticalSpacing() * (rows - 1) : 0);
		gridView.setLayoutParams(params);
	}
}
