/*
 * Plain holder of a username and a session id; MainActivity fills both after a successful login,
 * and no setter checks its value.
 */
package com.seltevo.portalclient2.model;

/**
 * The logged-in user, as SucessActivity.userInfo holds it.
 */
public class RequestModel {
	private String username;
	private String sessionId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
}
