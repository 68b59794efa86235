package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Stand-in for Google Play services' "services missing or out of date" failure, which the API
 * client catches; the sign-in stand-in never needs Play services, so it never throws it.
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
	private final int connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		this.connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return connectionStatusCode;
	}
}
