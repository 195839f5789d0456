// Stands in for ShareSDK's PlatformDb (cn.sharesdk.framework.PlatformDb), the stored sign-in of a
// platform. Nobody is ever signed in by the stand-in, so it holds nothing.
package cn.sharesdk.framework;

public class PlatformDb {

	public String getUserId() {
		return null;
	}

	public String getUserGender() {
		return null;
	}

	public String getUserIcon() {
		return null;
	}

	public String getUserName() {
		return null;
	}
}
