// Stands in for Baidu's LocationClient (com.baidu.location.LocationClient), which is not on Maven
// Central. Location device stand-in: start() and requestLocation() report to the registered
// listeners (posted to the main looper, after the call returns) the newest last-known location
// that Android's LocationManager holds (GPS or network), with the city from Geocoder when it has
// one. With no location it reports the no-fix value (Double.MIN_VALUE). While started, reports
// repeat every scan span (if 1000 ms or more) until stop().
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	private final Context context;
	private final Geocoder geocoder;
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final Runnable report = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			BDLocation location = locate();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(report, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		reportNow();
	}

	public boolean isStarted() {
		return started;
	}

	/** Asks for a report now; 0 when asked, 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		reportNow();
		return 0;
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(report);
	}

	/** One pending report at a time: a request replaces the one already waiting. */
	private void reportNow() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	/**
	 * Reads only the device's last-known fixes and asks for no new one, where the real client
	 * locates through Baidu's own service.
	 */
	private BDLocation locate() {
		Location best = null;
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER,
					LocationManager.NETWORK_PROVIDER }) {
				try {
					Location l = lm.getLastKnownLocation(provider);
					if (l != null && (best == null || l.getTime() > best.getTime())) {
						best = l;
					}
				} catch (RuntimeException e) {
					// no permission, or no such provider on this device
				}
			}
		}
		if (best == null) {
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null);
		}
		String city = option.needAddress ? cityOf(best) : null;
		return new BDLocation(best.getLatitude(), best.getLongitude(), city);
	}

	private String cityOf(Location location) {
		try {
			if (!Geocoder.isPresent()) {
				return null;
			}
			List<Address> addresses = geocoder.getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0).getLocality();
			}
		} catch (Exception e) {
			// no geocoder service or no answer: no city
		}
		return null;
	}
}
