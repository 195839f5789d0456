/*
 * Holds only the picture URL of one banner page, which CycleViewPager hands back on a tap.
 */
package com.obderia.userinfo.pic;

/**
 * One picture of a CycleViewPager banner.
 */
public class ADInfo {

	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
