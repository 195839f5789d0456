/*
 * Plain holder of connection settings and login choices, with no logic of its own;
 * ReConnectService fills only host, port, service name, username and password before passing it to
 * XmppConnectionManager.init, which reads just the first three.
 */
package im.model;

/**
 * 登录配置: the chat server address and the account the login screens fill in from the
 * "eim_login_set" preferences (and the app resources) before XmppConnectionManager.init.
 */
public class LoginConfig {

	private String xmppHost;
	/**
	 * Stays 0 until set; getLoginConfig always sets it, from preferences or from the xmpp_port
	 * resource.
	 */
	private int xmppPort;
	private String xmppServiceName;
	/**
	 * init does not read these two; ReConnectService.login passes the same values to
	 * connection.login directly.
	 */
	private String username;
	private String password;
	/**
	 * Each of the boolean flags starts false until a screen sets it.
	 */
	private boolean isAutoLogin;
	private boolean isNovisible;
	private boolean isRemember;
	private boolean isOnline;
	private boolean isFirstStart;

	public String getXmppHost() {
		return xmppHost;
	}

	public void setXmppHost(String xmppHost) {
		this.xmppHost = xmppHost;
	}

	public int getXmppPort() {
		return xmppPort;
	}

	public void setXmppPort(int xmppPort) {
		this.xmppPort = xmppPort;
	}

	public String getXmppServiceName() {
		return xmppServiceName;
	}

	public void setXmppServiceName(String xmppServiceName) {
		this.xmppServiceName = xmppServiceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoLogin() {
		return isAutoLogin;
	}

	public void setAutoLogin(boolean isAutoLogin) {
		this.isAutoLogin = isAutoLogin;
	}

	public boolean isNovisible() {
		return isNovisible;
	}

	public void setNovisible(boolean isNovisible) {
		this.isNovisible = isNovisible;
	}

	public boolean isRemember() {
		return isRemember;
	}

	public void setRemember(boolean isRemember) {
		this.isRemember = isRemember;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isFirstStart() {
		return isFirstStart;
	}

	public void setFirstStart(boolean isFirstStart) {
		this.isFirstStart = isFirstStart;
	}
}
