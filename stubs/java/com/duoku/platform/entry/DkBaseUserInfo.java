// Stand-in for the DuoKu platform SDK's signed-in user (the platform is not rebuilt).
package com.duoku.platform.entry;

public class DkBaseUserInfo {

	private final String userName;
	private final String uid;
	private final String sessionId;

	public DkBaseUserInfo(String userName, String uid, String sessionId) {
		this.userName = userName;
		this.uid = uid;
		this.sessionId = sessionId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUid() {
		return uid;
	}

	public String getSessionId() {
		return sessionId;
	}
}
