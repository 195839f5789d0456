/*
 * Plain holder for one contact in the letter-sorted friend lists: every field is a String with a
 * getter and a setter, and nothing is checked or derived. PinyinComparator reads only the sort
 * letters, so they must be set before a list is sorted.
 */
package com.obderia.sort;

/**
 * 按拼音首字母排序的联系人
 */
public class SortModel {
	private String userId;
	/** 拼音首字母 A-Z, 其他为 "#" */
	private String sortLetters;
	private String name;
	private String head;
	private String sex;
	private String age;
	private String signture;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getSignture() {
		return signture;
	}

	public void setSignture(String signture) {
		this.signture = signture;
	}
}
