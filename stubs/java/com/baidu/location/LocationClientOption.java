// Stands in for Baidu's LocationClientOption (com.baidu.location.LocationClientOption): the
// settings of a LocationClient. The stand-in uses the scan span and whether an address is wanted.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	int scanSpan;
	boolean needAddress;

	/** The stand-in has one way to locate: the device's last-known location. */
	public void setLocationMode(LocationMode mode) {
	}

	/** The coordinate system asked for; the stand-in reports the device's coordinates as they are. */
	public void setCoorType(String coorType) {
	}

	/** Milliseconds between reports while started; below 1000 there is one report per request. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** The stand-in reports no direction. */
	public void setNeedDeviceDirect(boolean needDeviceDirect) {
	}
}
