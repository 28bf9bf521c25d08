/*
 * Immutable pairing of a numeric status code with its message; the no-argument form gives code 0
 * and an empty message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

final class ResultStatus {
	private String message;
	private int code;
	public ResultStatus() {
		this.message = "";
		this.code = 0;
	}
	public ResultStatus(int code, String message) {
		this.message = message;
		this.code = code;
	}
	public final String getMessage() {
		return message;
	}
	public final int getCode() {
		return code;
	}
}
