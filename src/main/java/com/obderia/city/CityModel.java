/*
 * Holds one area as CityList reads it: the display name and the area code, both kept as strings,
 * and the code is what callers receive as "cityId".
 */
package com.obderia.city;

/**
 * 城市
 */
public class CityModel {
	private String cityName;
	private String cityId;
	/** 排序用的字母 */
	private String nameSort;

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public void setNameSort(String nameSort) {
		this.nameSort = nameSort;
	}
}
