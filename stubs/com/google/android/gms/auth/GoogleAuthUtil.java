package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Play services' sign-in: tokens come from the device's own AccountManager
 * for the "com.google" account. With no token the user is asked to confirm the account, through a
 * UserRecoverableAuthException, so the caller's authorization path runs.
 */
public final class GoogleAuthUtil {
	private static final String ACCOUNT_TYPE = "com.google";

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		Account account = new Account(accountName, ACCOUNT_TYPE);
		String token;
		try {
			token = AccountManager.get(context).blockingGetAuthToken(account, scope, true);
		} catch (OperationCanceledException e) {
			throw new GoogleAuthException("Authorization cancelled");
		} catch (AuthenticatorException e) {
			throw new GoogleAuthException(e.getMessage());
		}
		if (token == null) {
			@SuppressWarnings("deprecation")
			Intent confirm = AccountManager.newChooseAccountIntent(account, null, new String[] { ACCOUNT_TYPE }, true, null, null, null, null);
			throw new UserRecoverableAuthException("NeedPermission", confirm);
		}
		return token;
	}

	public static void invalidateToken(Context context, String token) {
		AccountManager.get(context).invalidateAuthToken(ACCOUNT_TYPE, token);
	}
}
