/*
 * Immutable outcome of LoginClient.login, built by four factory methods, one per Status. Fields a
 * status doesn't use hold defaults: rights 0, flagged false and no image. success always records
 * code 2, and error always records -1.
 */
package com.valnenia.mobile.net;

public final class LoginResult {

	/**
	 * SUCCESS leaves an active GameSession, CAPTCHA carries an image, FAILED carries a server
	 * code, and ERROR a local exception message.
	 */
	public enum Status {
		SUCCESS,
		CAPTCHA,
		FAILED,
		ERROR
	}

	public final Status status;
	/** Raw server response code; -1 for local errors. */
	public final int responseCode;
	public final String message;
	public final int rights;
	public final boolean flagged;
	/**
	 * Set only by captcha(); null for every other status.
	 */
	public final byte[] captchaImage;

	private LoginResult(Status status, int responseCode, String message, int rights, boolean flagged, byte[] captchaImage) {
		this.status = status;
		this.responseCode = responseCode;
		this.message = message;
		this.rights = rights;
		this.flagged = flagged;
		this.captchaImage = captchaImage;
	}

	public static LoginResult success(int rights, boolean flagged) {
		return new LoginResult(Status.SUCCESS, 2, "Login accepted (rights=" + rights + ")",
				rights, flagged, null);
	}

	public static LoginResult captcha(int code, byte[] image) {
		// Code 28 gets the retry hint; any other captcha code gets the first-time hint.
		String hint = code == 28
				? "Incorrect captcha — enter the new one (case sensitive)."
				: "Enter the captcha below (case sensitive).";
		return new LoginResult(Status.CAPTCHA, code, hint, 0, false, image);
	}

	public static LoginResult failed(int code, String message) {
		return new LoginResult(Status.FAILED, code, message, 0, false, null);
	}

	public static LoginResult error(String message) {
		return new LoginResult(Status.ERROR, -1, message, 0, false, null);
	}
}
