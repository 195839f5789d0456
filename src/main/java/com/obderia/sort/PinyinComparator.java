/*
 * Sorts SortModel entries by their sort letters; both must be non-null, since equals is called on
 * them.
 */
package com.obderia.sort;

import java.util.Comparator;

/**
 * 按拼音首字母排序: "@" 最前, "#" 最后, 其余按字母
 */
public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel o1, SortModel o2) {
		String s1 = o1.getSortLetters();
		String s2 = o2.getSortLetters();
		if (s1.equals(s2)) {
			return 0;
		}
		// The checks run in this order, so "@" against "#" gives -1 and "#" against "@" gives 1.
		if (s1.equals("@") || s2.equals("#")) {
			return -1;
		}
		if (s1.equals("#") || s2.equals("@")) {
			return 1;
		}
		return s1.compareTo(s2);
	}
}
