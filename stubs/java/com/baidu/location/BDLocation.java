// Stands in for Baidu's BDLocation (com.baidu.location.BDLocation): one location report. Without
// a fix, latitude and longitude are Double.MIN_VALUE (4.9E-324), the value the app tests for.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String city;

	BDLocation(double latitude, double longitude, String city) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.city = city;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** The city of the fix, or null when none is known. */
	public String getCity() {
		return city;
	}
}
