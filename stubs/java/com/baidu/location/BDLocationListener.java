// Stands in for Baidu's BDLocationListener (com.baidu.location.BDLocationListener): receives the
// location reports of a LocationClient on the main thread.
package com.baidu.location;

public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
