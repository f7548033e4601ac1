package com.seltevo.portalclient2.util;

/**
 * Whether SucessActivity has OnlineHeartService bound, shared by the whole app.
 */
public class PortalServiceHolder {
	private static final PortalServiceHolder instance = new PortalServiceHolder();
	private boolean serviceBindStatus;

	public static PortalServiceHolder getInstance() {
		return instance;
	}

	public boolean getServiceBindStatus() {
		return serviceBindStatus;
	}

	public void setServiceBindStatus(boolean serviceBindStatus) {
		this.serviceBindStatus = serviceBindStatus;
	}
}
